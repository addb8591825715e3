package unnamed;

import android.view.WindowManager;

/** Static wrapper for the display-cutout layout mode (API 28). */
public abstract class CutoutCompat {
    public static void setCutoutMode(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }
}
