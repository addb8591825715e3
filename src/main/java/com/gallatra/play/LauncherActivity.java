/*
 * Hosts the game as a full-screen WebView behind a native splash screen, and serves the site's
 * pages from a local release store. onCreate builds the splash and runs StartupTask on a
 * background thread; initWebView creates the WebView once, loads the site and schedules a periodic
 * check. interceptRequest answers same-origin GET requests from the VaultStore in releaseInfo,
 * injects bootstrap scripts into the root document, and uses buildResponse for Range support.
 * startManifestFetch runs at most one VaultListTask thread at a time, guarded by lock.
 * probeShellAware compares the release and checksum recorded at page load with the store's current
 * ones and asks the page about it, deferring the check while the activity is paused.
 */
package com.gallatra.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.BackCallback;
import unnamed.BackCompat;
import unnamed.ClientUpdateCallback;
import unnamed.CutoutCompat;
import unnamed.DialogClickListener;
import unnamed.LauncherTask;
import unnamed.PeriodicCheckTask;
import unnamed.ServiceWorkerInterceptor;
import unnamed.ShellChromeClient;
import unnamed.ShellWebViewClient;
import unnamed.VaultListTask;
import unnamed.VaultResponse;
import unnamed.VaultStore;
import unnamed.WindowCompat;
import unnamed.WorldBridge;
import unnamed.ApiCompat;

public class LauncherActivity extends Activity {

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Origin that isSameOrigin compares scheme, host and effective port against.
     */
    public final Uri BASE_URI = Uri.parse("https://app.game-portal.example");

    public WebView webView;
    public FrameLayout rootLayout;
    /**
     * Splash overlay; the WebView is inserted beneath it at child index 0.
     */
    public LinearLayout splashLayout;
    public TextView hintText;

    public String userAgent;
    /**
     * Main-looper handler that lets code on other threads post work such as LauncherTask and
     * periodicCheck to the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set before the WebView is built, so initWebView runs its body only once; onResume also uses
     * it to gate manifest refreshes.
     */
    public boolean webViewCreated;
    /**
     * True between onPause and onResume; probeShellAware defers its work while it is set.
     */
    public boolean paused;
    public boolean pageLoaded;
    public boolean loadFailed;
    /**
     * When true, onPause starts KeepAlive and leaves the WebView running instead of pausing it.
     */
    public volatile boolean keepAlive;

    /**
     * Stays null until a release store is assigned; while null, interceptRequest answers 503 and
     * both fetching and probing do nothing.
     */
    public volatile VaultStore releaseInfo;
    /**
     * Baseline release and fingerprint captured when the root document is served; while the
     * release is null, isReleaseChanged reports no change.
     */
    public volatile String loadedRelease;
    public volatile String loadedChecksum;
    /**
     * True only while the root document is being served; probeShellAware skips evaluation during
     * that window.
     */
    public volatile boolean mainFrameLoading;

    /**
     * Last fetch thread started, read and replaced only under lock.
     */
    public Thread manifestThread;

    public final Object lock = new Object();
    public int pollsLeft = 60;
    /**
     * First posted 60000 ms after initWebView and removed in onDestroy.
     */
    public final PeriodicCheckTask periodicCheck = new PeriodicCheckTask(this);

    /**
     * Held until result code 4 arrives, then granted or denied and cleared.
     */
    public PermissionRequest pendingPermission;
    public ValueCallback<Uri[]> fileCallback;
    /**
     * Set when a release change was found while paused, so onResume repeats the probe.
     */
    public boolean pendingEval;



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Keeps the screen on for the whole activity, not only during play.
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On API 30 and later the layout always extends into the display cutout; on API 28 and 29
        // only into short-edge cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            CutoutCompat.setCutoutMode(lp, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            window.setAttributes(lp);
        }
        // Opaque background shared by the root, the splash and the WebView, so no colour change
        // shows between them.
        int bg = 0xFF090C0F;

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(bg);

        LinearLayout splash = new LinearLayout(this);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(bg);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash_emblem);
        // 140 dp in pixels; at density 2.0 this gives 280 px, so the text padding is 46 px above
        // and 28 px below, and the progress bar is 560 px wide.
        int logoPx = (int) (140 * getResources().getDisplayMetrics().density);
        splash.addView(logo, new LinearLayout.LayoutParams(logoPx, logoPx));

        statusText = new TextView(this);
        statusText.setTextColor(0xFFD9C79A);
        statusText.setTextSize(14);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, logoPx / 6, 0, logoPx / 10);
        splash.addView(statusText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        splash.addView(progressBar, new LinearLayout.LayoutParams(logoPx * 2,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        splashLayout = splash;

        rootLayout.addView(splashLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(rootLayout);
        // Called after setContentView so the decor view exists for the inset and visibility calls.
        hideSystemUi();

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        // Appends app markers to the platform default user agent; initWebView applies the result.
        userAgent = WebSettings.getDefaultUserAgent(this)
                + " YulgangNative/2.0.1 GallaTraAndroid";
        WebView.setWebContentsDebuggingEnabled(false);

        // On API 33 and later back gestures go through BackCallback; older versions reach
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCompat.registerBackCallback(
                    getOnBackInvokedDispatcher(),
                    new BackCallback(this));
        }

        // Startup work runs off the main thread on a thread named "yg-boot".
        new Thread(new StartupTask(this), "yg-boot").start();
    }



    @Override
    public final void onResume() {
        super.onResume();
        paused = false;
        // The activity is visible again, so the foreground service is no longer needed.
        stopService(new Intent(this, KeepAlive.class));
        if (webView != null) {
            webView.onResume();
        }
        hideSystemUi();

        VaultStore info = releaseInfo;
        // Refreshes the manifest when the last refresh is at least 30000 ms old; for example,
        // lastRefresh 100000 and now 131000 gives 31000, which starts a fetch.
        if (info != null && webViewCreated
                && (SystemClock.elapsedRealtime() - info.lastRefresh) >= 30000) {
            startManifestFetch("resume", true);
        }

        // Runs a probe that was deferred while the activity was paused.
        if (pendingEval) {
            probeShellAware("resume");
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        paused = true;
        // With keepAlive set the WebView is deliberately not paused, so the page keeps running in
        // the background.
        if (keepAlive) {
            // A refused service start throws a RuntimeException, which is swallowed so the pause
            // itself does not fail.
            try {
                Intent ka = new Intent(this, KeepAlive.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ApiCompat.startForegroundService(this, ka);
                } else {
                    startService(ka);
                }
            } catch (RuntimeException ignored) {
            }
        } else if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public final void onDestroy() {
        // Drop the pending check so it never runs against a destroyed WebView.
        mainHandler.removeCallbacks(periodicCheck);
        stopService(new Intent(this, KeepAlive.class));
        if (webView != null) {
            // The WebView is detached from the layout before it is destroyed and the field is
            // cleared, so later calls see null.
            rootLayout.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }



    public final void hideSystemUi() {
        Window window = getWindow();
        // API 30 and later use the insets controller; older versions use the deprecated flags,
        // where IMMERSIVE_STICKY lets the bars show briefly after an edge swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.disableDecorFit(window);
            WindowInsetsController ic = window.getInsetsController();
            if (ic != null) {
                ic.hide(WindowInsets.Type.systemBars());
                WindowCompat.setBarsBehavior(ic);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public final void onBackPressed() {
        // Back never finishes the activity directly; it always shows the exit dialog.
        showExitDialog();
    }

    public final void showExitDialog() {
        // Index 0 handles the positive button and index 1 the neutral one; the negative button has
        // no listener and only closes the dialog.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e40\u0e01\u0e21?")
                .setMessage("\u0e1e\u0e31\u0e01\u0e44\u0e27\u0e49\u0e40\u0e1a\u0e37\u0e49\u0e2d\u0e07\u0e2b\u0e25\u0e31\u0e07: \u0e15\u0e31\u0e27\u0e25\u0e30\u0e04\u0e23\u0e22\u0e31\u0e07\u0e2d\u0e2d\u0e19\u0e44\u0e25\u0e19\u0e4c (\u0e40\u0e1b\u0e34\u0e14\u0e1a\u0e2d\u0e17\u0e44\u0e27\u0e49 \u0e40\u0e0b\u0e34\u0e23\u0e4c\u0e1f\u0e40\u0e27\u0e2d\u0e23\u0e4c\u0e25\u0e48\u0e32\u0e15\u0e48\u0e2d\u0e43\u0e2b\u0e49)")
                .setPositiveButton("\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e40\u0e01\u0e21", new DialogClickListener(this, 0))
                .setNeutralButton("\u0e1e\u0e31\u0e01\u0e44\u0e27\u0e49\u0e40\u0e1a\u0e37\u0e49\u0e2d\u0e07\u0e2b\u0e25\u0e31\u0e07", new DialogClickListener(this, 1))
                .setNegativeButton("\u0e40\u0e25\u0e48\u0e19\u0e15\u0e48\u0e2d", null)
                .show();
    }



    public final void initWebView() {
        // Returns early on a second call or while finishing, so the WebView and its clients are
        // set up only once.
        if (webViewCreated || isFinishing()) {
            return;
        }
        webViewCreated = true;

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Blocks file and content access and mixed content, and skips the HTTP cache, in line with
        // the no-store headers the interceptor sends.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        settings.setGeolocationEnabled(false);
        // Fixed at 100 so the system font scale does not resize the game.
        settings.setTextZoom(100);
        settings.setUserAgentString(userAgent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.disableSafeBrowsing(settings);
            ApiCompat.setRendererPriority(webView);
        }
        webView.setBackgroundColor(0xFF090C0F);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        // Exposed to pages as window.YulgangApp; the injected watcher script calls its world
        // method.
        webView.addJavascriptInterface(new WorldBridge(this), "YulgangApp");
        webView.setWebViewClient(new ShellWebViewClient(this));
        webView.setWebChromeClient(new ShellChromeClient(this));

        // Service worker requests go through ServiceWorkerInterceptor, with file and content
        // access turned off there too.
        ServiceWorkerController swc = ServiceWorkerController.getInstance();
        swc.getServiceWorkerWebSettings().setAllowContentAccess(false);
        swc.getServiceWorkerWebSettings().setAllowFileAccess(false);
        swc.setServiceWorkerClient(new ServiceWorkerInterceptor(this));

        // Index 0 places the WebView under the splash, which stays on top until it is removed.
        rootLayout.addView(webView, 0,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        // The URL is on the same origin as BASE_URI, so its root document takes the release-store
        // path in interceptRequest.
        webView.loadUrl("https://app.game-portal.example/?gateway=wss://app.game-portal.example");

        mainHandler.removeCallbacks(periodicCheck);
        // The periodic check first runs after 60000 ms; any earlier pending run is removed first.
        mainHandler.postDelayed(periodicCheck, 60000);
    }



    // Serves same-origin GET pages from the local release store; the root
    // document additionally gets the shell bootstrap scripts injected.
    public static WebResourceResponse interceptRequest(
            LauncherActivity activity, WebResourceRequest request) {
        Uri url = request.getUrl();
        String scheme = url.getScheme();
        // Non-HTTP schemes are left for the WebView to handle.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return null;
        }
        // Cross-origin HTTP(S) requests get an empty 403 response instead of going to the network.
        if (!activity.isSameOrigin(url)) {
            return errorResponse(403);
        }
        String path = url.getPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }
        // Non-GET requests and the listed path prefixes fall through to the network.
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        if (path.startsWith("/game/")
                || path.equals("/health")
                || path.startsWith("/cdn-cgi/")
                || path.startsWith("/api/")) {
            return null;
        }

        VaultStore info = activity.releaseInfo;
        if (info == null) {
            // Until a release store exists, every local page answers 503.
            return errorResponse(503);
        }

        boolean isRoot = path.equals("/");
        // Only a main-frame request for "/" counts as the document; a root request from a subframe
        // still gets the scripts but no refresh or baseline.
        boolean isDoc = isRoot && request.isForMainFrame();
        String releaseForScript = null;
        String checksumForScript = null;
        try {
            if (isDoc) {
                activity.mainFrameLoading = true;

                // Refresh the manifest first when it is missing or older than 15 s.
                VaultStore cur = activity.releaseInfo;
                // For example, lastSync 10000 and now 26000 gives 16000 > 15000, so a fetch
                // starts; the wait is capped at 5000 ms, after which the page is served from the
                // current store.
                if (cur != null && (cur.lastSync == 0
                        || (SystemClock.elapsedRealtime() - cur.lastSync) > 15000)) {
                    Thread sync = activity.startManifestFetch("page", true);
                    try {
                        if (sync != null) {
                            sync.join(5000);
                        }
                    } catch (InterruptedException ignored) {
                        // Restores the interrupt flag that join cleared.
                        Thread.currentThread().interrupt();
                    }
                }
                // Captured after the possible refresh; these values become the page baseline
                // below.
                releaseForScript = info.currentRelease();
                checksumForScript = info.fingerprint();
            }

            VaultResponse payload;
            // Synthesized from the current release with an empty files map; JSONObject.quote
            // escapes the release string.
            if (path.equals("/assets/client-refresh.json")) {

                String refresh = "{\"format\":1,\"release\":"
                        + JSONObject.quote(info.currentRelease()) + ",\"files\":{}}";
                payload = new VaultResponse(200, "application/json",
                        refresh.getBytes(StandardCharsets.UTF_8));
            } else {
                payload = info.respond(path);
            }
            if (payload.data == null) {
                // No body means payload.status is an error status.
                return errorResponse(payload.status);
            }

            byte[] data = payload.data;
            if (isRoot) {
                String platform = "<script>window.__ygShell=Object.freeze({v:1,platform:\"android\",release:"
                        + JSONObject.quote(
                                releaseForScript != null ? releaseForScript : info.currentRelease())
                        + ",fresh:true})</script>";

                // Calls YulgangApp.world(true) when the body exists without the 'login' class, and
                // false otherwise, only when the value changes, and watches class changes on the
                // body.
                String watch = "<script>(function(){var A=window.YulgangApp;if(!A)return;"
                        + "var w=null;function s(){var b=document.body,v=!!b&&!b.classList.contains('login');"
                        + "if(v!==w){w=v;try{A.world(v)}catch(e){}}}"
                        + "function o(){s();new MutationObserver(s).observe(document.body,{attributes:true,attributeFilter:['class']})}"
                        + "if(document.body)o();else document.addEventListener('DOMContentLoaded',o)})();</script>";
                String inject = platform + watch;
                String html = new String(data, StandardCharsets.UTF_8);
                // Inserts after the first literal "<head>", which is 6 characters long; for
                // "<html><head>…" the split is at 12. A head tag with attributes is not matched,
                // and the page is then served unchanged.
                int headEnd = html.indexOf("<head>");
                if (headEnd >= 0) {
                    html = html.substring(0, headEnd + 6) + inject
                            + html.substring(headEnd + 6);
                    data = html.getBytes(StandardCharsets.UTF_8);
                }
            }

            // Records the baseline for isReleaseChanged and posts LauncherTask 2 to the UI thread.
            if (isDoc) {
                activity.loadedRelease = releaseForScript;
                activity.loadedChecksum = checksumForScript;
                activity.mainHandler.post(new LauncherTask(activity, 2));
            }
            return buildResponse(data, payload.label, request.getRequestHeaders());
        } finally {
            // Runs on every exit, including exceptions, so the flag cannot stay set.
            if (isDoc) {
                activity.mainFrameLoading = false;
            }
        }
    }

    public static WebResourceResponse buildResponse(byte[] data, String mimeType,
            Map requestHeaders) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Accept-Ranges", "bytes");

        String range = null;
        // Headers are matched case-insensitively; if several are named Range, the last one wins.
        for (Object entry : requestHeaders.entrySet()) {
            Map.Entry<String, String> h = (Map.Entry<String, String>) entry;
            if ("range".equalsIgnoreCase(h.getKey())) {
                range = h.getValue();
            }
        }

        int status = 200;
        String statusText = "OK";
        int start = 0;
        // end is inclusive; an empty body leaves it at -1 and is served whole.
        int end = data.length - 1;
        // Only the first range of a "bytes=" header is honoured.
        if (range != null && range.startsWith("bytes=") && data.length > 0) {
            try {
                // "bytes=0-99,200-" keeps "0-99"; split with limit -1 keeps an empty side, so
                // "500-" gives ["500", ""].
                String[] bounds = range.substring(6).split(",")[0].trim().split("-", -1);
                String startStr = bounds[0];
                String endStr = bounds[1];
                if (startStr.length() == 0) {
                    // Suffix form: "bytes=-100" on 1000 bytes gives start 900 and end 999.
                    start = Math.max(0, data.length - Integer.parseInt(endStr));
                } else {
                    start = Integer.parseInt(startStr);
                    if (endStr.length() != 0) {
                        // An end past the body is clamped: "bytes=200-5000" on 1000 bytes ends at
                        // 999.
                        end = Math.min(end, Integer.parseInt(endStr));
                    }
                }
                if (start > end) {
                    // For example, "bytes=1200-" on 1000 bytes gives start 1200 > end 999, so the
                    // answer is 416.
                    return errorResponse(416);
                }
                status = 206;
                statusText = "Partial Content";
                headers.put("Content-Range",
                        "bytes " + start + "-" + end + "/" + data.length);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException malformed) {

                // A malformed range is thrown before the status or Content-Range is set, so the
                // whole body is sent with 200.
                start = 0;
                end = data.length - 1;
            }
        }
        String encoding = null;
        // A charset is set only for text, JSON, JavaScript and +xml types.
        if (mimeType.startsWith("text/") || mimeType.endsWith("json")
                || mimeType.endsWith("javascript") || mimeType.endsWith("+xml")) {
            encoding = "utf-8";
        }
        return new WebResourceResponse(mimeType, encoding, status, statusText, headers,
                new ByteArrayInputStream(data, start, Math.max(0, end - start + 1)));
    }

    public static WebResourceResponse errorResponse(int status) {
        String text;
        switch (status) {
            case 403:
                text = "Forbidden";
                break;
            case 404:
                text = "Not Found";
                break;
            case 429:
                text = "Too Many Requests";
                break;
            case 416:
                text = "Range Not Satisfiable";
                break;
            case 503:
                text = "Service Unavailable";
                break;
            default:
                text = "Error";
                break;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        // Statuses below 400 are reported as 502, so errorResponse(200) gives 502 "Error"; the
        // body is always empty.
        return new WebResourceResponse("text/plain", "utf-8",
                status >= 400 ? status : 502, text, headers,
                new ByteArrayInputStream(new byte[0]));
    }



    public final Thread startManifestFetch(String reason, boolean failFast) {
        VaultStore info = releaseInfo;
        // Returns null when there is no store or the activity is finishing; callers must handle
        // that.
        if (info == null || isFinishing()) {
            return null;
        }
        synchronized (lock) {
            // Only one fetch runs at a time; callers meanwhile get the running thread, and their
            // reason and failFast are not used.
            if (manifestThread != null && manifestThread.isAlive()) {
                return manifestThread;
            }
            manifestThread = new Thread(
                    new VaultListTask(this, info, failFast, reason), "yg-manifest");
            manifestThread.start();
            return manifestThread;
        }
    }

    public final void probeShellAware(String source) {
        VaultStore info = releaseInfo;
        WebView web = webView;
        // Skips while the root document is being served, so the baseline is not compared in
        // mid-update.
        if (info == null || web == null || isFinishing() || mainFrameLoading) {
            return;
        }
        if (!isReleaseChanged(info)) {
            return;
        }
        if (paused) {
            pendingEval = true;
            return;
        }
        // Cleared before evaluating, so onResume does not repeat a probe that already ran.
        pendingEval = false;
        // Asks the page whether window.__ygShellAware is truthy; ClientUpdateCallback handles the
        // answer.
        web.evaluateJavascript("!!window.__ygShellAware",
                new ClientUpdateCallback(this, web, info, source));
    }

    public final boolean isSameOrigin(Uri url) {
        // The scheme comparison is case-sensitive and the host comparison is not; missing ports
        // default to 443 for https and 80 otherwise, so ":443" on an https URL matches BASE_URI.
        String scheme = BASE_URI.getScheme();
        if (!scheme.equals(url.getScheme())
                || !BASE_URI.getHost().equalsIgnoreCase(url.getHost())) {
            return false;
        }
        int basePort = BASE_URI.getPort() != -1 ? BASE_URI.getPort()
                : "https".equals(scheme) ? 443 : 80;
        int urlPort = url.getPort() != -1 ? url.getPort()
                : "https".equals(url.getScheme()) ? 443 : 80;
        return basePort == urlPort;
    }

    public final boolean isReleaseChanged(VaultStore info) {
        String baseline = loadedRelease;
        String hash = loadedChecksum;
        // A change in either the release or the fingerprint counts; for example, loaded "r5"
        // against current "r6" returns true.
        return baseline != null
                && (!baseline.equals(info.currentRelease())
                        || !info.fingerprint().equals(hash));
    }



    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Request code 4 belongs to the pending WebView permission; an empty result, as on
        // cancellation, denies it.
        if (requestCode == 4 && pendingPermission != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Grants only the audio capture resource, whatever else the page asked for.
                pendingPermission.grant(new String[] {"android.webkit.resource.AUDIO_CAPTURE"});
            } else {
                pendingPermission.deny();
            }
            pendingPermission = null;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 belongs to the file chooser; the callback is answered once and cleared,
        // and parseResult gives null when the chooser was cancelled.
        if (requestCode == 3 && fileCallback != null) {
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            fileCallback.onReceiveValue(results);
            fileCallback = null;
        }
    }

    /**
     * Splash status text and indeterminate progress bar, both created in onCreate.
     */
    public TextView statusText;
    public ProgressBar progressBar;
    /** Set while the update banner is being measured and placed. */
    public boolean configured;
    /** Set once the notification permission has been asked for. */
    public boolean notificationAsked;
}
