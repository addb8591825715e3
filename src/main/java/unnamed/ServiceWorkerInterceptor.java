/*
 * Sends every service-worker request to the same static interceptRequest that ShellWebViewClient
 * uses for page requests, so both paths are handled the same way.
 */
package unnamed;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.gallatra.play.LauncherActivity;

public final class ServiceWorkerInterceptor extends ServiceWorkerClient { public final LauncherActivity activity;
    public ServiceWorkerInterceptor(LauncherActivity activity) {
    this.activity = activity;
  }
@Override public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) { return LauncherActivity.interceptRequest(activity, request); }}
