/*
 * Runs the game task when the update dialog is cancelled, for example by pressing back, so
 * cancelling never stalls the launcher.
 */
package unnamed;

import android.content.DialogInterface;

public final class UpdateCancelListener implements DialogInterface.OnCancelListener {
    public final LauncherTask fallback;

    public UpdateCancelListener(LauncherTask fallback) {
    this.fallback = fallback;
  }
@Override public final void onCancel(DialogInterface d){
                fallback.run();
   }
}
