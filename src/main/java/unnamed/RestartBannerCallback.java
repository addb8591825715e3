/*
 * Reads a JavaScript result as a top offset in pixels and adds a tappable banner just below it in
 * the root layout. The configured flag works as a one-shot arm. No banner is added if one already
 * exists, if the WebView has since been replaced, or if the activity is finishing. Taps go to
 * RestartBannerClickListener.
 */
package unnamed;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallatra.play.LauncherActivity;

public final class RestartBannerCallback implements ValueCallback<String> {
    public final LauncherActivity activity;
    public final WebView webView;

    public RestartBannerCallback(LauncherActivity activity, WebView webView) {
    this.activity = activity; this.webView = webView;
  }
@Override public final void onReceiveValue(String height){
              if (!activity.configured) return;
      // The flag is cleared before the other checks, so a second callback cannot add a second
      // banner.
      activity.configured = false;
      if (activity.hintText != null || activity.webView != webView || activity.isFinishing()) return;
      final float density = activity.getResources().getDisplayMetrics().density;
      // A null result throws NullPointerException and text such as "null" throws
      // NumberFormatException. Both fall back to 64dp.
      int top; try { top = (int) Double.parseDouble(height); }
      catch (RuntimeException e) { top = (int) (64 * density); }
      final TextView hint = new TextView(activity);
      hint.setText("มีอัปเดต แตะเพื่อโหลดใหม่");
      hint.setTextColor(0xFFFFE7A8);
      hint.setTextSize(15f);
      hint.setGravity(Gravity.CENTER);
      final int padX = (int) (16 * density), padY = (int) (8 * density);
      hint.setPadding(padX, padY, padX, padY);
      final GradientDrawable shape = new GradientDrawable();
      shape.setColor(0xE6141A21); shape.setStroke(Math.max(1, (int) density), 0xFFD9C79A);
      shape.setCornerRadius(18 * density);
      hint.setBackground(shape);
      hint.setElevation(8 * density);
      hint.setOnClickListener(new RestartBannerClickListener(activity));
      final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      // The banner sits 6dp below the reported offset but never less than 10dp from the top. For
      // example, at density 2 with height 100, the margin is max(20, 100+12) = 112.
      params.topMargin = Math.max((int) (10 * density), top + (int) (6 * density));
      activity.rootLayout.addView(hint, params);
      // The stored view lets the click handler remove it and blocks any further banners.
      activity.hintText = hint;
  }
}
