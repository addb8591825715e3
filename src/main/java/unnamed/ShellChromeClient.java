/*
 * Chrome client for the game WebView. It swallows console output, allows microphone capture only
 * for same-origin pages, and sends file-chooser requests to a system picker. The pending
 * permission request and file callback are kept on the activity, so its result handlers for
 * request codes 4 and 3 can complete them.
 */
package unnamed;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.gallatra.play.LauncherActivity;

public final class ShellChromeClient extends WebChromeClient { public final LauncherActivity activity;
    public ShellChromeClient(LauncherActivity activity) {
    this.activity = activity;
  }
/**
 * Returning true marks each message as handled, so none reach the default log.
 */
@Override public final boolean onConsoleMessage(ConsoleMessage m) { return true; }
    @Override public final void onPermissionRequest(PermissionRequest request) {
        // Only audio capture is ever granted. A request without audio, or from another origin, is
        // denied outright.
        boolean mic = false; for (String r : request.getResources()) if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) mic = true;
        if (mic && activity.isSameOrigin(request.getOrigin())) {
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            else { activity.pendingPermission = request; activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 4); }
        } else request.deny();
    }
    @Override public final boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // Only one chooser is tracked at a time. An earlier unanswered callback gets null, so that
        // page is not left waiting.
        if (activity.fileCallback != null) activity.fileCallback.onReceiveValue(null);
        activity.fileCallback = cb;
        try { activity.startActivityForResult(p.createIntent(), 3); return true; }
        catch (ActivityNotFoundException e) { activity.fileCallback = null; return false; }
    }
}
