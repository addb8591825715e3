/*
 * Ends an update attempt by dismissing the dialog first. The toast text is fixed, so message only
 * decides whether it appears. onDone runs whether or not the toast is shown.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

/** Dismisses the dialog, shows a failure toast when an error message is set, then runs onDone. */
public final class UpdateFailureHandler implements Runnable {
	public final AlertDialog dialog;
	public final String message;
	public final Activity activity;
	public final LauncherTask onDone;

	public UpdateFailureHandler(AlertDialog dialog, String message, Activity activity, LauncherTask onDone) {
		this.dialog = dialog;
		this.message = message;
		this.activity = activity;
		this.onDone = onDone;
	}

	@Override public final void run() {
		dialog.dismiss();
		if (message != null)
			Toast.makeText(activity, "\u0e2d\u0e31\u0e1b\u0e40\u0e14\u0e15\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08 \u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e20\u0e32\u0e22\u0e2b\u0e25\u0e31\u0e07", Toast.LENGTH_LONG).show();
		// Runs in every case, so the caller's follow-up step happens after both success and
		// failure.
		onDone.run();
	}
}
