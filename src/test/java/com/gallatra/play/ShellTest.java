/*
 * Tests the activity around the game page: the back dialog, world mode with the KeepAlive service,
 * microphone and file-chooser requests, navigation, the splash fade, renderer crashes and the
 * periodic manifest check. Each test starts from Fixture.game, with r1 in the store and r2 on the
 * server, and the game already entered. The helpers drive the main looper by hand, and pass also
 * waits for each manifest thread.
 */
package com.gallatra.play;

import static com.gallatra.play.Fixture.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.WorldBridge;

/** Back and exit, the world and the background service, and the page's helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Fixture.ShadowN.class, Fixture.ShadowWorkers.class, Fixture.ShadowChooser.class})
public class ShellTest {
    static final String BASE = "https://app.game-portal.example";
    LauncherActivity activity;
    WebView web;

    @Before
    public void open() throws Exception {
        activity = Fixture.game();
        web = activity.webView;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Presses back, clicks the given button on the newest dialog and runs what the click posted.
    AlertDialog back(int button) {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    @Test
    public void backOffersPlayOnBackgroundAndExit() {
        // The negative button only closes the dialog. Neutral moves the task to the back without
        // finishing, and positive finishes the activity.
        assertFalse(back(DialogInterface.BUTTON_NEGATIVE).isShowing());
        back(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        back(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void worldKeepsTheGameAliveInTheBackground() throws Exception {
        WorldBridge bridge = (WorldBridge) shadowOf(web).getJavascriptInterface("YulgangApp");
        // Backdating the last refresh by 30 seconds lets entering the world trigger exactly one
        // manifest request, as asserted below.
        activity.releaseInfo.lastRefresh -= 30_000;
        int asked = Fixture.requests.size();
        bridge.world(true);
        Fixture.await("yg-manifest");
        assertTrue(activity.keepAlive);
        assertEquals(asked + 1, Fixture.requests.size());
        // Entering the world is expected to request the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // Pausing while in the world starts KeepAlive and leaves the WebView running.
        Fixture.controller.pause();
        assertEquals(KeepAlive.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertFalse(shadowOf(web).wasOnPauseCalled());
        // The service is expected to run in the foreground with notification id 7, and tapping the
        // notification reopens LauncherActivity.
        Service service = Robolectric.buildService(KeepAlive.class).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Removing the task from recents is expected to make the service stop itself.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Leaving the world stops the service at once, and resuming stops it again.
        bridge.world(false);
        idle();
        assertEquals(KeepAlive.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        Fixture.controller.resume();
        assertEquals(KeepAlive.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Once out of the world, a pause starts no service and pauses the WebView as usual.
        Fixture.controller.pause();
        assertNull(shadowOf(activity).getNextStartedService());
        assertTrue(shadowOf(web).wasOnPauseCalled());
    }

    @Test
    public void microphoneForOwnOriginAndFileChooser() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // The other origin is denied at once, so its answer comes first. The own origin waits for
        // the RECORD_AUDIO request, which uses request code 4.
        for (String origin : new String[] {BASE, "https://other.example"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("grant " + origin); }
                public void deny() { answers.add("deny " + origin); }
            });
        }
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(4, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("deny https://other.example", "grant " + BASE), answers);

        // The first slot starts non-null, so a null afterwards proves its callback was answered.
        Uri[][] chosen = {{Uri.EMPTY}, null};
        // A second chooser opened while the first is pending is expected to answer the first with
        // null. The picked file then reaches the second callback.
        for (int i = 0; i < 2; i++) {
            int slot = i;
            chrome.onShowFileChooser(web, uris -> chosen[slot] = uris, new WebChromeClient.FileChooserParams() {
                public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
                public int getMode() { return MODE_OPEN; }
                public String[] getAcceptTypes() { return new String[0]; }
                public boolean isCaptureEnabled() { return false; }
                public CharSequence getTitle() { return null; }
                public String getFilenameHint() { return null; }
            });
        }
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://files/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertNull(chosen[0]);
        assertArrayEquals(new Uri[] {file}, chosen[1]);
    }

    @Test
    public void navigationSplashAndRendererCrash() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Only loads of the root with a gateway query stay in the WebView. Other paths and other
        // origins are overridden.
        assertFalse(client.shouldOverrideUrlLoading(web, request("GET", BASE + "/?gateway=x", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("GET", BASE + "/help", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("GET", "https://other.example/", true)));

        assertEquals(2, activity.rootLayout.getChildCount());
        // Once the page is first visible, splashLayout is cleared at once. After a 400 ms fade the
        // splash view is also removed from the root.
        client.onPageCommitVisible(web, BASE + "/");
        assertNull(activity.splashLayout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, activity.rootLayout.getChildCount());

        activity.keepAlive = true;
        // After a crash the handler returns true. It destroys the old WebView, puts a new one
        // first in the root and turns keep-alive off.
        assertTrue(client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNotSame(web, activity.webView);
        assertEquals(activity.webView, activity.rootLayout.getChildAt(0));
        assertFalse(activity.keepAlive);
    }

    /** Runs the main looper over span a task at a time, so that each manifest fetch ends at its own tick. */
    static void pass(Duration span) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each scheduled task due before the end runs on its own. The loop then waits for any
        // manifest thread it started, and the remaining time is idled at the end.
        long end = SystemClock.uptimeMillis() + span.toMillis();
        for (Duration next; !(next = looper.getNextScheduledTaskTime()).isZero() && next.toMillis() <= end; Fixture.await("yg-manifest"))
            looper.runToNextTask();
        looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    @Test
    public void periodicCheckPollsUntilReadyThenEveryFiveMinutes() throws Exception {
        // While not ready and the server answers 503, the check keeps polling. After 60 seconds
        // the activity is expected to have 59 polls left.
        activity.releaseInfo.ready = false;
        Fixture.statuses.put("/assets/client-refresh.json", 503);
        pass(Duration.ofSeconds(60));
        assertEquals("GET /assets/client-refresh.json 503", Fixture.requests.get(Fixture.requests.size() - 1));
        assertEquals(59, activity.pollsLeft);
        Fixture.statuses.clear();
        // With the 503 gone, the next minute of polling is expected to mark the release ready.
        pass(Duration.ofSeconds(60));
        assertTrue(activity.releaseInfo.ready);
        int asked = Fixture.requests.size();
        // Once ready, no request is made for four minutes, and exactly one comes in the fifth.
        pass(Duration.ofMinutes(4));
        assertEquals(asked, Fixture.requests.size());
        pass(Duration.ofMinutes(1));
        assertEquals(asked + 1, Fixture.requests.size());

        // Destroying the activity is expected to clear and destroy its WebView and stop KeepAlive.
        // No further checks run in the following six minutes.
        Fixture.controller.pause().stop().destroy();
        assertNull(activity.webView);
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(KeepAlive.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        pass(Duration.ofMinutes(6));
        assertEquals(asked + 1, Fixture.requests.size());
    }
}
