/*
 * Starts the update once the user confirms. It shows a non-cancellable dialog holding a horizontal
 * bar, then runs ApkInstallTask on a new named thread. A main-looper Handler carries progress and
 * the final result back to the UI.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

public final class UpdateConfirmListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final UpdateInfo update;
    public final LauncherTask fallback;

    public UpdateConfirmListener(Activity activity, UpdateInfo update, LauncherTask fallback) {
    this.activity = activity; this.update = update; this.fallback = fallback;
  }
@Override public final void onClick(DialogInterface d, int w){
                final ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                // A max of 1000 matches the tenths-of-a-percent progress that ApkInstallTask
                // computes.
                bar.setMax(1000);
                bar.setPadding(48, 24, 48, 24);
                final AlertDialog progress = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("กำลังดาวน์โหลด " + update.version)
                        .setView(bar)
                        .setCancelable(false)
                        .show();
                // The handler is bound to the main looper whichever thread builds it, so the
                // worker can post view updates through it.
                final Handler handler = new Handler(Looper.getMainLooper());
                new Thread(new ApkInstallTask(activity, update, handler, bar, progress, fallback), "gallatra-shell-update").start();
            }
}
