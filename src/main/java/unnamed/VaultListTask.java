package unnamed;

import android.util.Log;

import com.gallatra.play.LauncherActivity;

public final class VaultListTask implements Runnable {
	public final LauncherActivity activity;
	public final VaultStore vault;
	public final boolean retry;
	public final String label;
	public VaultListTask(LauncherActivity activity, VaultStore vault, boolean retry, String label) {
		this.activity = activity; this.vault = vault; this.retry = retry; this.label = label;
	}

	@Override public final void run() {
		// retry is passed through unchanged.
		boolean refreshed = vault.refreshManifest(retry);
		Log.i("YG", "list " + label + (refreshed ? " ok " + vault.currentRelease() : " failed"));
		if (!refreshed) return;
		// A null reporter prefetches without progress UI.
		vault.prefetch(null);
		// The prompt is posted only once a release is loaded, no main frame is loading, and the
		// vault's release differs.
		if (activity.loadedRelease == null
			|| activity.mainFrameLoading
			|| !activity.isReleaseChanged(vault)) return;
		activity.mainHandler.post(new LauncherTask2(activity, label, 1));
	}
}
