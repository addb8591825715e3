package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

/** Window/insets calls gated behind API 30 (R) that LauncherActivity needs. */
public abstract class WindowCompat {
    public static void disableDecorFit(Window w) {
        // Content then draws behind the system bars.
        w.setDecorFitsSystemWindows(false);
    }

    public static void setBarsBehavior(WindowInsetsController c) {
        // Hidden bars reappear briefly on swipe and then hide again.
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
