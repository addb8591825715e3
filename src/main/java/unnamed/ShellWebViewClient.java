/*
 * Page client for the launcher WebView. It lets only the same-origin root page load inside it and
 * routes every request through LauncherActivity.interceptRequest. It fades the splash on the first
 * visible commit and replaces the view when its renderer dies.
 */
package unnamed;

import android.net.Uri;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallatra.play.LauncherActivity;

public final class ShellWebViewClient extends WebViewClient { public final LauncherActivity activity;
    public ShellWebViewClient(LauncherActivity activity) {
    this.activity = activity;
  }
@Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl(); String path = uri.getPath();
        // Returning true blocks the load inside the WebView. This covers any other origin and any
        // same-origin path other than empty or "/", so "/shop" is blocked while "/" loads.
        return !activity.isSameOrigin(uri) || (path != null && !path.isEmpty() && !path.equals("/"));
    }
    @Override public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return LauncherActivity.interceptRequest(activity, request); }
    @Override public final void onPageCommitVisible(WebView view, String url) {
        final View splash = activity.splashLayout;
        if (splash != null) {
            // Clearing the field first makes the fade run only once.
            activity.splashLayout = null;
            // After the 300ms fade, LauncherStepTask kind 2 removes the splash from the root layout.
            splash.animate().alpha(0f).setDuration(300).withEndAction(new LauncherStepTask(this, splash, 2)).start();
        }
    }
    @Override public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        activity.rootLayout.removeView(view); view.destroy();
        // Only the current WebView is rebuilt, and a stale one is just destroyed. keepAlive and
        // webViewCreated are reset so that initWebView starts fresh.
        if (view == activity.webView) { activity.webView = null; activity.webViewCreated = false; activity.keepAlive = false; activity.initWebView(); }
        // Returning true reports the crash as handled, so the app process keeps running.
        return true;
    }
}
