package unnamed;

import android.view.View;

import com.gallatra.play.LauncherActivity;

public final class RestartBannerClickListener implements View.OnClickListener {
    public final LauncherActivity activity;

    public RestartBannerClickListener(LauncherActivity activity) {
    this.activity = activity;
  }
@Override public final void onClick(View v){
      int zero=LauncherActivity.ZERO; final LauncherActivity self=this.activity;
              // Clearing the flag stops a pending height callback from re-adding the banner.
              self.configured = false;

      if (self.hintText != null) { self.rootLayout.removeView(self.hintText); self.hintText = null; }
      if (self.webView != null)
          self.webView.evaluateJavascript("(window.__ygRestart311&&__ygRestart311.refresh)?__ygRestart311.refresh('shell'):location.reload()", null);
      return;
  }
}
