/*
 * Runs one of four jobs chosen by the action code, and payload's type must match that job. Codes 0
 * to 2 take the activity: 0 shows a dialog that cannot be cancelled and finishes the activity, 1
 * calls initWebView, and 2 clears configured and removes the hint view. Any other code takes a
 * one-element UpdateInfo array. It fetches the download announcement and stores the first
 * acceptable Android entry in that slot. The fetch blocks on the network, while the other jobs
 * touch views.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.TextView;

import com.gallatra.play.LauncherActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LauncherTask implements Runnable {
	public final int action;
	public final Object payload;
	public LauncherTask(Object payload, int action) { this.action = action; this.payload = payload; }
	@Override public final void run() {
		switch (action) {
			case 0 -> {
				LauncherActivity activity = (LauncherActivity) this.payload;
				// The button's DialogClickListener action 2 calls finish.
				new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
					.setTitle("\u0e40\u0e1b\u0e34\u0e14\u0e44\u0e1f\u0e25\u0e4c\u0e40\u0e01\u0e21\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49")
					.setMessage("\u0e44\u0e1f\u0e25\u0e4c\u0e40\u0e01\u0e21\u0e43\u0e19\u0e41\u0e2d\u0e1b\u0e40\u0e2a\u0e35\u0e22\u0e2b\u0e32\u0e22\u0e2b\u0e23\u0e37\u0e2d\u0e41\u0e2d\u0e1b\u0e44\u0e21\u0e48\u0e43\u0e0a\u0e48\u0e15\u0e31\u0e27\u0e08\u0e23\u0e34\u0e07\u0e08\u0e32\u0e01 Example Studio \u0e01\u0e23\u0e38\u0e13\u0e32\u0e15\u0e34\u0e14\u0e15\u0e31\u0e49\u0e07\u0e41\u0e2d\u0e1b\u0e43\u0e2b\u0e21\u0e48\u0e08\u0e32\u0e01 examplestudio.example")
					.setCancelable(false).setPositiveButton("\u0e1b\u0e34\u0e14", new DialogClickListener(activity, 2)).show();
			}
			case 1 -> ((LauncherActivity) this.payload).initWebView();
			case 2 -> {
				LauncherActivity a = (LauncherActivity) this.payload;
				// Resetting configured lets ClientUpdateCallback measure for the banner again.
				a.configured = false;
				TextView hint = a.hintText;
				if (hint != null) {
					a.rootLayout.removeView(hint);
					a.hintText = null;
				}
			}
			default -> {
				HttpURLConnection conn = null;
				UpdateInfo result = null;
				try {
					URL announce = new URL("https://examplestudio.example/download/downloads.json");
					conn = (HttpURLConnection) announce.openConnection();
					// The 4 s timeouts cap each network wait; StartupTask reads the result after
					// at most 1.5 s anyway.
					conn.setConnectTimeout(4000);
					conn.setReadTimeout(4000);
					conn.setUseCaches(false);
					conn.setRequestProperty("Cache-Control", "no-cache");
					if (conn.getResponseCode() == 200) {
						ByteArrayOutputStream buf = new ByteArrayOutputStream();
						try (InputStream in = conn.getInputStream()) {
							byte[] chunk = new byte[8192];
							int n;
							// Reading stops once 65536 or more bytes are buffered, so the body
							// kept is below 65536 + 8192 bytes.
							while ((n = in.read(chunk)) > 0 && buf.size() < 65536)
								buf.write(chunk, 0, n);
						}
						JSONArray files = new JSONObject(buf.toString("UTF-8")).getJSONArray("files");
						for (int i = 0; i < files.length(); i++) {
							JSONObject f = files.getJSONObject(i);
							if (!"android".equals(f.optString("platform"))) continue;
							// Relative URLs resolve against the announcement URL.
							URL resolved = new URL(announce, f.getString("url"));
							if (!"https".equals(resolved.getProtocol())
								|| !announce.getHost().equals(resolved.getHost())) break;
							// A missing bytes value becomes 0 and a missing sha256 becomes ""; a
							// missing version throws and leaves result null.
							result = new UpdateInfo(f.getString("version"), resolved.toString(), f.optLong("bytes"), f.optString("sha256", ""));
							break;
						}
					}
				} catch (Exception ignored) {
				} finally {
					// Every failure, including a status other than 200, still writes null into the
					// slot below.
					if (conn != null) conn.disconnect();
				}
				((UpdateInfo[]) this.payload)[0] = result;
			}
		}
	}
}
