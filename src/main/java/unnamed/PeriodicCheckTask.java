/*
 * Re-posts itself every 60 seconds on the main handler for as long as release info exists and the
 * activity is not finishing. Before the release is ready, each tick uses up one of pollsLeft on a
 * "poll" fetch. After that, an unpaused activity refetches once the last refresh is 300,000 ms
 * (five minutes) old.
 */
package unnamed;

import android.os.SystemClock;

import com.gallatra.play.LauncherActivity;

public final class PeriodicCheckTask implements Runnable { public final LauncherActivity activity;
    public PeriodicCheckTask(LauncherActivity activity) {
    this.activity = activity;
  }
@Override public final void run(){
final VaultStore release = activity.releaseInfo;
  if (release != null && !activity.isFinishing()) {
            if (!release.ready) { if (activity.pollsLeft-- > 0) activity.startManifestFetch("poll", false); }
            else if (!activity.paused && SystemClock.elapsedRealtime() - release.lastRefresh >= 300_000)
                activity.startManifestFetch("foreground", true);
            activity.mainHandler.postDelayed(this, 60_000);
        }
}}
