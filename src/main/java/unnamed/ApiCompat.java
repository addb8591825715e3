/*
 * Holds one-call wrappers around platform methods, each taking the object to act on and passing
 * fixed arguments. The builder and the channel share the id "background", so notifications built
 * here post to the channel created here.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.gallatra.play.KeepAlive;
import com.gallatra.play.LauncherActivity;

/** Static wrappers for platform calls that need a newer API level. */
public abstract class ApiCompat {
    public static Notification.Builder createNotificationBuilder(KeepAlive svc) {
        // The builder is bound to the "background" channel id, which must exist before a
        // notification is posted.
        return new Notification.Builder(svc, "background");
    }

    public static NotificationChannel createNotificationChannel() {
        // IMPORTANCE_LOW makes the channel's notifications silent.
        return new NotificationChannel("background", "\u0e40\u0e25\u0e48\u0e19\u0e40\u0e1a\u0e37\u0e49\u0e2d\u0e07\u0e2b\u0e25\u0e31\u0e07", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getNotificationChannel(NotificationManager nm) {
        return nm.getNotificationChannel("background");
    }

    public static void disableBadge(NotificationChannel nch) {
        nch.setShowBadge(false);
    }

    public static void registerReceiver(Context ctx, InstallStatusReceiver recv, IntentFilter f) {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, such as its own
        // installer pending intents, and the system.
        ctx.registerReceiver(recv, f, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void disableSafeBrowsing(WebSettings ws) {
        ws.setSafeBrowsingEnabled(false);
    }

    public static void setRendererPriority(WebView wv) {
        // Passing false keeps the important priority even while the WebView is not visible.
        wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
    }

    public static void startForegroundService(LauncherActivity activity, Intent svcIntent) {
        // The started service must call startForeground soon after, as ForegroundCompat does.
        activity.startForegroundService(svcIntent);
    }
}
