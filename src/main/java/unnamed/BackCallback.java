/*
 * Sends the system back gesture to the activity's exit dialog instead of the default back
 * handling.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.gallatra.play.LauncherActivity;

public final class BackCallback implements OnBackInvokedCallback {
	public final LauncherActivity activity;
	public BackCallback(LauncherActivity activity) { this.activity = activity; }
	@Override public final void onBackInvoked() { this.activity.showExitDialog(); }
}
