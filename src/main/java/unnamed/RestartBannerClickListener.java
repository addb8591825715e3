/*
 * Handles a tap on the restart banner. It disarms configured and removes and forgets the banner.
 * It then asks the page to refresh itself through its own restart hook, or reloads the page when
 * that hook is absent.
 */
package unnamed;

import android.view.View;

import com.gallatra.play.LauncherActivity;

public final class RestartBannerClickListener implements View.OnClickListener {
    public final LauncherActivity activity;

    public RestartBannerClickListener(LauncherActivity activity) {
    this.activity = activity;
  }
@Override public final void onClick(View v){
              activity.configured = false;

      if (activity.hintText != null) { activity.rootLayout.removeView(activity.hintText); activity.hintText = null; }
      if (activity.webView != null)
          activity.webView.evaluateJavascript("(window.__ygRestart311&&__ygRestart311.refresh)?__ygRestart311.refresh('shell'):location.reload()", null);
  }
}
