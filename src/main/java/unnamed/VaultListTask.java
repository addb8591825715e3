/*
 * Refreshes the vault manifest, logs the outcome, and on success prefetches without progress
 * reporting. It posts LauncherStepTask action 1 with the label only when a page was loaded, no
 * main frame load is running, and the release has changed.
 */
package unnamed;

import android.util.Log;

import com.gallatra.play.LauncherActivity;

public final class VaultListTask implements Runnable {
	public final LauncherActivity activity;
	public final VaultStore vault;
	public final boolean failFast;
	public final String label;
	public VaultListTask(LauncherActivity activity, VaultStore vault, boolean failFast, String label) {
		this.activity = activity; this.vault = vault; this.failFast = failFast; this.label = label;
	}

	@Override public final void run() {
		// failFast is passed through unchanged.
		boolean refreshed = vault.refreshManifest(failFast);
		Log.i("YG", "list " + label + (refreshed ? " ok " + vault.currentRelease() : " failed"));
		if (!refreshed) return;
		vault.prefetch(null);
		// A null loadedRelease means no page has loaded, so there is nothing to update yet.
		if (activity.loadedRelease == null
			|| activity.mainFrameLoading
			|| !activity.isReleaseChanged(vault)) return;
		activity.mainHandler.post(new LauncherStepTask(activity, label, 1));
	}
}
