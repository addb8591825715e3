/*
 * Receives the result of a script evaluated in the launcher WebView and reacts when the vault's
 * release differs from the loaded one. Without keepAlive it reloads the page and passes the new
 * and old releases as query values. With keepAlive it measures where an update banner should go
 * and passes the pixel value to RestartBannerCallback. It shares the activity's configured and
 * hintText state with LauncherTask action 2.
 */
package unnamed;

import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.gallatra.play.LauncherActivity;

public final class ClientUpdateCallback implements ValueCallback {
	public final LauncherActivity activity;
	public final WebView webView;
	public final VaultStore vault;
	public final String source;
	public ClientUpdateCallback(LauncherActivity activity, WebView webView, VaultStore vault, String source) {
		this.activity = activity; this.webView = webView; this.vault = vault; this.source = source;
	}

	@Override public final void onReceiveValue(Object result) {
		// A replaced WebView or a paused activity makes the result stale; when paused, pendingEval
		// is set instead of acting.
		if (activity.webView != webView || activity.paused) {
			if (activity.paused) activity.pendingEval = true;
			return;
		}
		// No action is taken when the script returned "true", a main frame load is running, or the
		// release is unchanged.
		if ("true".equals(result) || activity.mainFrameLoading || !activity.isReleaseChanged(vault)) return;
		String loaded = activity.loadedRelease;
		String current = vault.currentRelease();
		Log.i("YG", "update " + loaded + " -> " + current + " (" + source + (activity.keepAlive ? ", in world: bar)" : ", reload)"));
		if (!activity.keepAlive) {
			// Clearing configured and removing the hint lets a later banner measurement run again.
			activity.configured = false;
			TextView hint = activity.hintText;
			if (hint != null) {
				activity.rootLayout.removeView(hint);
				activity.hintText = null;
			}
			webView.loadUrl("https://app.game-portal.example/?gateway=wss://app.game-portal.example&client-update=" + Uri.encode(current) + "&cu-from=" + Uri.encode(loaded) + "&cu-why=shell");
			return;
		}
		// Measure the lowest visible element in the top-centre band (capped at
		// 30% of the height) to place the update banner below it.
		// configured stops a second measurement. It is reset whenever the hint is removed.
		if (activity.hintText != null || activity.configured || webView == null) return;
		activity.configured = true;
		// The script returns device pixels; for example, a lowest bottom of 150 CSS px with H 800
		// and ratio 2 gives min(150, 240) × 2 = 300.
		webView.evaluateJavascript("(function(){var W=innerWidth,H=innerHeight,c=W/2,h=Math.min(220,W/4),b=0,a=document.querySelectorAll('body *');for(var i=0;i<a.length;i++){var r=a[i].getBoundingClientRect();if(r.width<8||r.height<8||r.top>H*0.3||r.bottom<=0||r.width>W*0.6||r.height>H*0.4||r.right<c-h||r.left>c+h)continue;var s=getComputedStyle(a[i]);if(s.visibility==='hidden'||s.display==='none'||s.opacity==='0')continue;if(r.bottom>b)b=r.bottom}return Math.round(Math.min(b,H*0.3)*devicePixelRatio)})()", new RestartBannerCallback(activity, webView));
	}
}
