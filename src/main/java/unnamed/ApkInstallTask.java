/*
 * Downloads an update APK on a background thread and streams it into a PackageInstaller session
 * for this app, hashing the bytes with SHA-256 as they pass and posting progress to the bar
 * through the main-thread handler. The hash is compared with the expected value only after the
 * stream is fully written and synced, and a mismatch or any other exception abandons the session.
 * On success the session is committed with a broadcast PendingIntent, and a static flag guards the
 * receiver registration. Every run ends by posting UpdateFailureHandler with the error, which is
 * null on success.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public final class ApkInstallTask implements Runnable {
    public final Activity activity;
    public final UpdateInfo update;
    public final Handler handler;
    public final ProgressBar bar;
    public final AlertDialog dialog;
    public final LauncherTask fallback;

    public ApkInstallTask(Activity activity, UpdateInfo update, Handler handler, ProgressBar bar, AlertDialog dialog, LauncherTask fallback) {
    this.activity = activity; this.update = update; this.handler = handler; this.bar = bar; this.dialog = dialog; this.fallback = fallback;
  }
@Override public final void run(){
                    String error = null; PackageInstaller.Session session = null; HttpURLConnection conn = null;
                    try {
                        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
                        PackageInstaller.SessionParams params =
                                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                        params.setAppPackageName(activity.getPackageName());
                        // Zero or a negative count means the size is unknown, so the session is
                        // left without one.
                        if (update.bytes > 0) params.setSize(update.bytes);
                        int sessionId = installer.createSession(params);
                        session = installer.openSession(sessionId);
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        conn = (HttpURLConnection) new URL(update.url).openConnection();
                        conn.setConnectTimeout(15_000);
                        conn.setReadTimeout(60_000);
                        // Any status other than 200 aborts with an IOException that the catch
                        // below turns into the error message.
                        if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
                        // The declared size takes priority over Content-Length. If both are
                        // unknown, total is 0 or -1, the session write gets length -1, and
                        // progress stays at 0.
                        long total = update.bytes > 0 ? update.bytes : conn.getContentLengthLong();
                        try (InputStream in = conn.getInputStream();
                             OutputStream out = session.openWrite("base.apk", 0, total > 0 ? total : -1)) {
                            byte[] buffer = new byte[64 * 1024];
                            long copied = 0; int read;
                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                                digest.update(buffer, 0, read);
                                copied += read;
                                // Progress is in tenths of a percent, to match the bar max of 1000
                                // set in UpdateConfirmListener. For example, 3 MB copied of 12 MB
                                // gives 3*1000/12 = 250. The multiply is done in long.
                                int percent = total > 0 ? (int) (copied * 1000 / total) : 0;
                                // Each iteration has its own final percent for the lambda to
                                // capture, and posting keeps all access to the bar on the main
                                // thread.
                                handler.post(() -> bar.setProgress(percent));
                            }
                            // Flushes the written bytes to storage before the stream closes, so
                            // the session holds the whole file before it is committed.
                            session.fsync(out);
                        }
                        conn.disconnect();
                        // The check only passes if toHex yields the same case as update.sha256,
                        // which LauncherStepTask requires to be 64 lowercase hex digits.
                        if (!VaultStore.toHex(digest.digest()).equals(update.sha256)) throw new IOException("sha256");
                        Intent intent = new Intent("com.gallatra.play.INSTALL_STATUS").setPackage(activity.getPackageName());
                        // The session id doubles as the request code, so each session gets its own
                        // PendingIntent. FLAG_MUTABLE on Android 12 and later lets the installer
                        // add its status extras.
                        PendingIntent pending = PendingIntent.getBroadcast(activity, sessionId, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                        // The flag outlives this run, so a retry reuses the earlier receiver.
                        // Registering on the application context keeps the receiver from being
                        // tied to this activity.
                        if (!DebugFlags.receiverRegistered) {
                            DebugFlags.receiverRegistered = true;
                            InstallStatusReceiver receiver = new InstallStatusReceiver(activity);
                            IntentFilter filter = new IntentFilter("com.gallatra.play.INSTALL_STATUS");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ApiCompat.registerReceiver(activity.getApplicationContext(), receiver, filter);
                            else activity.getApplicationContext().registerReceiver(receiver, filter);
                        }
                        // The install result arrives later at the registered receiver, so reaching
                        // the post below with a null error does not mean the install finished.
                        session.commit(pending.getIntentSender());
                    } catch (Exception e) {
                        error = e.getMessage();
                        // Any failure abandons the open session and releases the connection. The
                        // error may be null for exceptions that carry no message.
                        if (session != null) session.abandon();
                        if (conn != null) conn.disconnect();
                    }
                    // Runs after both success and failure.
                    handler.post(new UpdateFailureHandler(dialog, error, activity, fallback));
                    }
}
