/*
 * Turns prefetch counts into "current/total" text and posts it to the main handler, passing total
 * before current to ProgressUpdater.
 */
package unnamed;

import com.gallatra.play.LauncherActivity;

public final class ProgressReporter {
	public final LauncherActivity activity;
	public ProgressReporter(LauncherActivity activity) { this.activity = activity; }
	public final void reportProgress(int current, int total) {
		String msg = "\u0e01\u0e33\u0e25\u0e31\u0e07\u0e2d\u0e31\u0e1b\u0e40\u0e14\u0e15\u0e40\u0e01\u0e21 " + current + "/" + total;
		activity.mainHandler.post(new ProgressUpdater(activity, msg, total, current));
	}
}
