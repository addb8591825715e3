/*
 * Promotes the KeepAlive service to the foreground with notification id 7 and the special-use
 * service type.
 */
package unnamed;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.gallatra.play.KeepAlive;

public abstract class ForegroundCompat {
    public static void startForeground(KeepAlive svc, Notification n) {
        svc.startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
