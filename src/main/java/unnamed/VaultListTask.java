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
		LauncherActivity activity = this.activity;
		VaultStore vault = this.vault;
		String label = this.label;
		// 1 means the refresh succeeded. retry is passed through unchanged.
		int statusCode = vault.refreshManifest(this.retry) !=
			false ? 1 : 0;
		Log.i("YG", "list " + label + (statusCode != 0 ? " ok " + vault.currentRelease() : " failed"));
		if (statusCode == 0) return;
		// A null reporter prefetches without progress UI.
		vault.prefetch((ProgressReporter) null);
		// The prompt is posted only once a release is loaded, no main frame is loading, and the
		// vault's release differs.
		int c = activity.loadedRelease != null &&
			!activity.mainFrameLoading &&
			activity.isReleaseChanged(vault) ? 1 : 0;
		if (c == 0) return;
		activity.mainHandler.post(new LauncherTask2(activity, label, 1));
	}
}
