package unnamed;

import android.window.OnBackInvokedDispatcher;

/** Static wrapper for the system-back registration API (API 33). */
public abstract class BackCompat {
    public static void registerBackCallback(OnBackInvokedDispatcher d, BackCallback c) {
        // At default priority, this handles back only when no higher-priority callback is
        // registered.
        d.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, c);
    }
}
