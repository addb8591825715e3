/*
 * Shows a status message on the launcher. A max of zero or less makes the bar indeterminate and
 * leaves its max and progress as they were, as with the 0, 0 passed when entering the game.
 */
package unnamed;

import com.gallatra.play.LauncherActivity;

public final class ProgressUpdater implements Runnable {
    public final LauncherActivity activity;
    public final String text;
    public final int max;
    public final int progress;

    public ProgressUpdater(LauncherActivity activity, String text, int max, int progress) {
    this.activity = activity; this.text = text; this.max = max; this.progress = progress;
  }
@Override public final void run(){
                  activity.statusText.setText(text);
                  activity.progressBar.setIndeterminate(max <= 0);
 if (max > 0) { activity.progressBar.setMax(max); activity.progressBar.setProgress(progress); } 
         }
}
