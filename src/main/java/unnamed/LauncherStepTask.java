/*
 * One Runnable that dispatches on kind. Kind 0 decides whether to offer the app update before
 * entering the game, kind 1 asks the launcher activity to probe a "list" command for the payload,
 * and any other kind removes a faded splash view. Because target and payload are untyped and cast
 * by kind, callers must pair them correctly.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.gallatra.play.LauncherActivity;

import java.util.Locale;

public final class LauncherStepTask implements Runnable{
    public final int kind;
    public final Object target;
            public final Object payload;

    public LauncherStepTask(Object target, Object payload, int kind) {
    this.kind = kind; this.target = target; this.payload = payload;
  }
@Override public final void run(){
        switch (this.kind) {
      case 0:
              // Kind 0 expects a LauncherActivity target and an UpdateInfo payload or null, and it
              // does nothing once the activity is finishing.
              final LauncherActivity self = (LauncherActivity)target; if (self.isFinishing()) return;
      self.mainHandler.post(new ProgressUpdater(self,"กำลังเข้าเกม…",0,0));
      final LauncherTask proceed = new LauncherTask(self, 1);
      final SharedPreferences prefs = self.getSharedPreferences("launcher-update", Context.MODE_PRIVATE);
      final long now = System.currentTimeMillis();
      final UpdateInfo update = (UpdateInfo) payload;
      // Compare the offered version with the installed 2.0.1, part by part
      int order = 0;
      if (update != null) {
          final String[] offered = update.version.split("\\.");
          final String[] installed = "2.0.1".split("\\.");
          for (int part = 0; order == 0 && part < Math.max(offered.length, installed.length); part++) {
              order = Integer.compare(versionPart(offered, part), versionPart(installed, part));
          }
      }
      // The update is offered only if it is strictly newer and its hash is 64 lowercase hex
      // digits. The same version is offered again only after 24 hours (86,400,000 ms), while a
      // different version is offered at once.
      final boolean offer = (update != null) && order > 0
              && update.sha256.matches("[0-9a-f]{64}")
              && (!update.version.equals(prefs.getString("remindedVersion", ""))
              || (now - prefs.getLong("remindedAt", 0)) > 86_400_000L);
      // Without an offer, the game task runs directly on the current thread.
      if (!offer) { proceed.run(); return; }
      // The reminder is recorded before the dialog shows, so the 24-hour quiet period starts even
      // if the user dismisses it.
      prefs.edit().putString("remindedVersion", update.version).putLong("remindedAt", now).apply();
      // For example, 15,728,640 bytes / 1,048,576 gives " (15.0 MB)". An unknown size adds
      // nothing.
      final String size = update.bytes > 0 ? String.format(Locale.US, " (%.1f MB)", update.bytes / 1048576.0) : "";
      // Each dialog outcome moves on. The positive button starts the download, while the negative
      // button and cancel both run proceed.
      new AlertDialog.Builder(self, android.R.style.Theme_DeviceDefault_Dialog_Alert)
              .setTitle("มีเวอร์ชันใหม่ " + update.version)
              .setMessage("แอป Yulgang Lab เวอร์ชัน " + update.version + size + " พร้อมแล้ว (เครื่องนี้ 2.0.1)\n\n"
                      + "กด \"อัปเดต\" แอปจะดาวน์โหลดแล้วเปิดหน้าติดตั้งให้ ติดตั้งทับได้เลย ไอดี ตัวละคร และไฟล์เกมไม่หาย\n\n"
                      + "ตัวเกมอัปเดตไฟล์เองทุกครั้งที่เปิดอยู่แล้ว ไม่ต้องโหลดแอปใหม่ตอนเกมอัปเดต")
              .setPositiveButton("อัปเดต", new UpdateConfirmListener(self, update, proceed))
              .setNegativeButton("เล่นเลย", new DialogClickListener(proceed,3))
              .setOnCancelListener(new UpdateCancelListener(proceed))
              .show();
      return;
      case 1:
      ((LauncherActivity) target).probeShellAware("list " + payload);
      return;
      // Any other kind expects a ShellWebViewClient target and a LinearLayout payload.
      default: ((ShellWebViewClient)target).activity.rootLayout.removeView((LinearLayout) payload);
    } }

    /** One numeric part of a dotted version; missing or non-numeric parts count as 0. */
    private static int versionPart(String[] parts, int index) {
        try {
            // A part past the end counts as 0, so "2.0" compares like "2.0.0".
            return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
