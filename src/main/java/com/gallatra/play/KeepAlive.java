/*
 * Runs as a started foreground service that keeps the app's process in the foreground while the
 * game activity is in the background. Each start command makes sure a notification channel exists
 * on API 26 and later, then builds an ongoing notification whose tap brings LauncherActivity back
 * to the front, and promotes the service to the foreground with it. LauncherActivity starts it
 * from onPause when keepAlive is set and stops it again in onResume and onDestroy. The service
 * also stops itself when the user removes the app's task.
 */
package com.gallatra.play;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import unnamed.ApiCompat;
import unnamed.ForegroundCompat;

public class KeepAlive extends Service {

    public static final int DEFAULT_FLAGS = 0;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when ApiCompat reports none, so repeated start commands do
        // not create it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && ApiCompat.getNotificationChannel(nm) == null) {
            NotificationChannel ch = ApiCompat.createNotificationChannel();
            ApiCompat.disableBadge(ch);
            nm.createNotificationChannel(ch);
        }
        // FLAG_IMMUTABLE is required for pending intents on recent API levels; SINGLE_TOP with
        // REORDER_TO_FRONT reuses the running activity instead of stacking a new one on top.
        PendingIntent contentTap = PendingIntent.getActivity(
                this, 0,
                new Intent(this, LauncherActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ApiCompat.createNotificationBuilder(this)
                : new Notification.Builder(this);
        Notification notif = b
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("Game Portal \u0e2d\u0e2d\u0e19\u0e44\u0e25\u0e19\u0e4c\u0e2d\u0e22\u0e39\u0e48")
                .setContentText(
                        "\u0e15\u0e31\u0e27\u0e25\u0e30\u0e04\u0e23\u0e22\u0e31\u0e07\u0e2d\u0e22\u0e39\u0e48\u0e43\u0e19\u0e40\u0e01\u0e21 \u00b7 \u0e40\u0e1b\u0e34\u0e14\u0e1a\u0e2d\u0e17\u0e44\u0e27\u0e49 \u0e40\u0e0b\u0e34\u0e23\u0e4c\u0e1f\u0e40\u0e27\u0e2d\u0e23\u0e4c\u0e25\u0e48\u0e32\u0e15\u0e48\u0e2d\u0e43\u0e2b\u0e49 \u00b7 \u0e41\u0e15\u0e30\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e01\u0e25\u0e31\u0e1a\u0e40\u0e02\u0e49\u0e32\u0e40\u0e01\u0e21")
                .setContentIntent(contentTap)
                .setOngoing(true)
                .build();
        // From API 34 the foreground call goes through ForegroundCompat; below it the platform
        // two-argument call is used with notification id 7.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundCompat.startForeground(this, notif);
        } else {
            startForeground(7, notif);
        }
        // NOT_STICKY means the system does not recreate the service after killing it, unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Stops the service when the app is swiped away from recents, so the notification does not
        // outlive the task.
        stopSelf();
    }
}
