/*
 * Tests how an open game reacts when the server offers a newer release. open() enters the game
 * through Fixture.game, with r1 in the store and r2 on the server. It then loads the root document
 * through the WebView client and puts r3 on the server. Each test starts a manifest fetch and
 * answers the page scripts the activity evaluates. It then checks whether the activity reloads,
 * shows a banner or waits.
 */
package com.gallatra.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import unnamed.WorldBridge;

/** A newer release on the server while the game is open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Fixture.ShadowN.class, Fixture.ShadowWorkers.class})
public class ReleaseTest {
    static final String BASE = "https://app.game-portal.example";
    LauncherActivity activity;
    ShadowWebView web;

    @Before
    public void open() throws Exception {
        activity = Fixture.game();
        web = shadowOf(activity.webView);
        // Loading the root through the client makes r2 the release the page holds, so the later
        // fetch sees r3 as a change from r2.
        web.getWebViewClient().shouldInterceptRequest(activity.webView, Fixture.request("GET", BASE + "/", true));
        Fixture.manifest("r3", "/index.html", "<html><head></head>v3</html>");
    }

    void newRelease() throws InterruptedException {
        // Starts the fetch, which runs on a thread named yg-manifest. The test waits for that
        // thread, then runs what it posted to the main looper.
        activity.startManifestFetch("test", true);
        Fixture.await("yg-manifest");
    }

    @Test
    public void outsideTheWorldReloadsWithNewAndOldRelease() throws Exception {
        newRelease();
        // The first script asks whether the page is shell-aware. Answering true is expected to
        // reload with only the gateway parameter.
        assertEquals("!!window.__ygShellAware", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(BASE + "/?gateway=wss://app.game-portal.example", web.getLastLoadedUrl());
        // Feeding the same callback false is expected to reload with the new release, the old one
        // and the reason "shell" in the query.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(BASE + "/?gateway=wss://app.game-portal.example&client-update=r3&cu-from=r2&cu-why=shell",
                web.getLastLoadedUrl());
    }

    @Test
    public void inTheWorldPlacesBannerWhoseTapRefreshes() throws Exception {
        ((WorldBridge) web.getJavascriptInterface("YulgangApp")).world(true);
        newRelease();
        // False answers the shell-aware question, and the second answer, 150, becomes the base of
        // the banner's top margin.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("150");
        TextView banner = activity.hintText;
        assertSame(activity.rootLayout, banner.getParent());
        float density = activity.getResources().getDisplayMetrics().density;
        // The margin is the page's value plus 6 dp. At density 2 that is 150 + 12 = 162.
        assertEquals(150 + (int) (6 * density), ((FrameLayout.LayoutParams) banner.getLayoutParams()).topMargin);

        // A tap is expected to drop the banner and clear hintText. It also asks the page to
        // refresh through its restart hook, falling back to location.reload().
        banner.performClick();
        assertNull(activity.hintText);
        assertNull(banner.getParent());
        assertEquals("(window.__ygRestart311&&__ygRestart311.refresh)?__ygRestart311.refresh('shell'):location.reload()",
                web.getLastEvaluatedJavascript());
    }

    @Test
    public void whilePausedTheCheckWaitsForResume() throws Exception {
        // While paused, the fetch completes but no script is evaluated. Resuming runs the deferred
        // check.
        Fixture.controller.pause();
        newRelease();
        assertNull(web.getLastEvaluatedJavascript());
        Fixture.controller.resume();
        assertEquals("!!window.__ygShellAware", web.getLastEvaluatedJavascript());
    }
}
