/*
 * Handles the package installer's status broadcasts. When user confirmation is needed, it starts
 * the confirm intent the installer supplies. Any other status that is not success shows a long
 * toast, and success does nothing.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** Relays the installer's pending-user-action intent and reports install failures. */
public final class InstallStatusReceiver extends BroadcastReceiver {
	public final Activity activity;

	public InstallStatusReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override public final void onReceive(Context context, Intent intent) {
		// A missing status extra defaults to STATUS_FAILURE, so it shows the failure toast.
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			// A missing confirm intent is ignored without a message.
			if (confirm != null) activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (status != PackageInstaller.STATUS_SUCCESS)
			Toast.makeText(context, "\u0e15\u0e34\u0e14\u0e15\u0e31\u0e49\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08", Toast.LENGTH_LONG).show();
	}
}
