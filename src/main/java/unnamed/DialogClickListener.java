/*
 * The action code picks the button's effect: 0 finishes and removes the task, 1 moves it to the
 * back, 2 finishes the activity, and any other value runs target as a LauncherTask.
 */
package unnamed;

import android.content.DialogInterface;

import com.gallatra.play.LauncherActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final int action;
	public final Object target;
	public DialogClickListener(Object target, int action) { this.action = action; this.target = target; }
	@Override public final void onClick(DialogInterface d, int w) {
		switch (action) {
			case 0 -> ((LauncherActivity) this.target).finishAndRemoveTask();
			case 1 -> ((LauncherActivity) this.target).moveTaskToBack(true);
			case 2 -> ((LauncherActivity) this.target).finish();
			default -> ((LauncherTask) this.target).run();
		}
	}
}
