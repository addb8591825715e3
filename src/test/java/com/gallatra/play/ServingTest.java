/*
 * Tests LauncherActivity.interceptRequest and its response helpers. The store is packed at release
 * r1, and the local server offers release r2. Requests go through get(), which wraps a same-origin
 * GET that is not for the main frame. The tests cover script injection into the root document and
 * which origins and paths are refused or left to the network. They also cover fetching and caching
 * keyed by release and ETag, hash checks, resumed part files and the parsing of Range headers.
 */
package com.gallatra.play;

import static com.gallatra.play.Fixture.bytes;
import static com.gallatra.play.Fixture.request;
import static com.gallatra.play.Fixture.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.CacheEntry;

/** Pages served by LauncherActivity.interceptRequest from the store and the game's server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Fixture.ShadowN.class, Fixture.ShadowWorkers.class})
public class ServingTest {
    static final String BASE = "https://app.game-portal.example";
    // The first 100 bytes stay 0 and the rest become 7. A resume that joined the part file at the
    // wrong offset would then fail the array comparison.
    static final byte[] BIG = new byte[600000];
    LauncherActivity activity;

    @Before
    public void start() throws Exception {
        Arrays.fill(BIG, 100, 600000, (byte) 7);
        Fixture.serve();
        // Each record is path, a byte field, flags and body. The root and app.js have flag bit 0
        // set, so their bodies are sealed into the pak. big.bin has flag 0, so only its hash and
        // length are stored.
        Fixture.pack("r1", "/", 0, 1, bytes("<html><head></head>v1</html>"),
                "/assets/app.js", 0, 1, bytes("js1"), "/data/big.bin", 1, 0, BIG);
        Fixture.manifest("r2", "/index.html", "<html><head><title>t</title></head>v2</html>",
                "/assets/app.js", "js1", "/data/map.json", "{}");
        // Only big.bin's hash is in the store, so the activity has to fetch its bytes from the
        // server.
        Fixture.served.put("/data/big.bin", BIG);
        activity = Fixture.start();
    }

    WebResourceResponse get(String path, String... headers) {
        return LauncherActivity.interceptRequest(activity, request("GET", BASE + path, false, headers));
    }

    @Test
    public void rootDocumentGetsShellScriptsThroughTheClients() throws Exception {
        WebView web = activity.webView;
        // The main-frame root, with its gateway query, is expected to get the frozen __ygShell
        // object for r2, followed by a second script, right after "<head>". The page's own head
        // contents follow.
        WebResourceResponse doc = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                request("GET", BASE + "/?gateway=wss://app.game-portal.example", true));
        String html = text(doc);
        assertTrue(html, html.startsWith("<html><head><script>window.__ygShell=Object.freeze("
                + "{v:1,platform:\"android\",release:\"r2\",fresh:true})</script><script>"));
        assertTrue(html.endsWith("</script><title>t</title></head>v2</html>"));
        assertEquals("utf-8", doc.getEncoding());
        assertEquals("no-store", doc.getResponseHeaders().get("Cache-Control"));
        assertEquals("r2", activity.loadedRelease);
        // Serving the document also records the release and fingerprint the page was built from.
        assertEquals(activity.releaseInfo.fingerprint(), activity.loadedChecksum);

        // Requests from service workers pass through the same interceptor. The type comes from the
        // ".js" extension.
        WebResourceResponse script = Fixture.workerClient.shouldInterceptRequest(
                request("GET", BASE + "/assets/app.js", false));
        assertEquals("js1", text(script));
        assertEquals("text/javascript", script.getMimeType());
    }

    @Test
    public void otherOriginsNetworkPathsAndClosedStore() throws Exception {
        // A different port or the http scheme counts as another origin and is refused with 403.
        assertEquals(403, LauncherActivity.interceptRequest(activity,
                request("GET", BASE + ":8443/", false)).getStatusCode());
        assertEquals(403, LauncherActivity.interceptRequest(activity,
                request("GET", "http://app.game-portal.example/", false)).getStatusCode());
        // For blob URLs, POST requests and the server's API, socket, health and trace paths, null
        // is expected, which leaves the WebView to load them itself.
        assertNull(LauncherActivity.interceptRequest(activity, request("GET", "blob:" + BASE + "/1", false)));
        assertNull(LauncherActivity.interceptRequest(activity, request("POST", BASE + "/assets/app.js", false)));
        for (String path : new String[] {"/api/login", "/game/ws", "/health", "/cdn-cgi/trace"})
            assertNull(get(path));
        // The manifest is answered locally with an empty file list. The unchanged request count
        // shows the server was not asked.
        int asked = Fixture.requests.size();
        assertEquals("{\"format\":1,\"release\":\"r2\",\"files\":{}}", text(get("/assets/client-refresh.json")));
        assertEquals(asked, Fixture.requests.size());

        // With no release info loaded, store paths are expected to answer 503.
        activity.releaseInfo = null;
        assertEquals(503, get("/assets/app.js").getStatusCode());
    }

    @Test
    public void fetchesStoresAndRemembers() throws Exception {
        // Named by the manifest: fetched once, then served from its blob.
        assertEquals("{}", text(get("/data/map.json")));
        // The request log at the end holds a single fetch of map.json, so this second response
        // comes from its blob.
        WebResourceResponse again = get("/data/map.json");
        assertEquals("{}", text(again));
        assertEquals("application/json", again.getMimeType());
        // Not on the server: the 404 is remembered.
        assertEquals(404, get("/sounds/none.ogg").getStatusCode());
        assertEquals(404, get("/sounds/none.ogg").getStatusCode());
        // A 500 is passed through. The log shows a single request for this path.
        Fixture.statuses.put("/ui/x.png", 500);
        assertEquals(500, get("/ui/x.png").getStatusCode());
        // Cached for one release; on the next, revalidated by its ETag, then fetched when changed.
        Fixture.served.put("/images/a.png", bytes("png1"));
        assertEquals("png1", text(get("/images/a.png")));
        assertEquals("png1", text(get("/images/a.png")));
        Fixture.manifest("r3", "/index.html", "<html><head><title>t</title></head>v2</html>");
        // refreshManifest(true) is expected to return true when it loads r3. The cached a.png then
        // has to be revalidated.
        assertTrue(activity.releaseInfo.refreshManifest(true));
        assertEquals("png1", text(get("/images/a.png")));
        // A 304 answer keeps the blob and restamps the entry with the new release.
        assertEquals("r3", ((CacheEntry) activity.releaseInfo.cacheEntries.get("/images/a.png")).release);
        Fixture.served.put("/images/a.png", bytes("png2"));
        Fixture.manifest("r4", "/index.html", "<html><head><title>t</title></head>v2</html>");
        assertTrue(activity.releaseInfo.refreshManifest(true));
        assertEquals("png2", text(get("/images/a.png")));
        // Exactly these eight requests are expected last: one each for map.json, none.ogg and
        // x.png, then a.png fetched, revalidated with a 304 on r3, and refetched with a 200 on r4
        // after its body changed.
        assertEquals(Arrays.asList("GET /data/map.json 200", "GET /sounds/none.ogg 404", "GET /ui/x.png 500",
                "GET /images/a.png 200", "GET /assets/client-refresh.json 200", "GET /images/a.png 304",
                "GET /assets/client-refresh.json 200", "GET /images/a.png 200"),
                Fixture.requests.subList(Fixture.requests.size() - 8, Fixture.requests.size()));
    }

    @Test
    public void checksHashesAndResumesPartFiles() throws Exception {
        // The manifest names the hash of "odd", but the server sends "tampered". The mismatch is
        // expected to give 502 rather than the body.
        Fixture.manifest("r3", "/index.html", "<html><head><title>t</title></head>v2</html>", "/data/odd.json", "odd");
        Fixture.served.put("/data/odd.json", bytes("tampered"));
        assertTrue(activity.releaseInfo.refreshManifest(true));
        assertEquals(502, get("/data/odd.json").getStatusCode());

        // The part file is named "r" plus the hex hashCode of the path, inside partDir. Here it
        // holds the first 100000 bytes.
        File part = new File(activity.releaseInfo.partDir, "r" + Integer.toHexString("/data/big.bin".hashCode()));
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(BIG, 0, 100000);
        }
        // The fetch is expected to ask for "bytes=100000-", append the 206 body to the part file,
        // return all 600000 bytes and then delete the part file.
        assertArrayEquals(BIG, get("/data/big.bin").getData().readAllBytes());
        assertTrue(Fixture.requests.contains("GET /data/big.bin bytes=100000- 206"));
        assertFalse(part.exists());
    }

    @Test
    public void rangesAndErrorStatuses() throws Exception {
        byte[] data = new byte[1000];
        Map<String, String> none = Collections.emptyMap();
        // range, status, Content-Range, bytes served
        String[][] cases = {{"bytes=100-199", "206", "bytes 100-199/1000", "100"},
                {"bytes=-200", "206", "bytes 800-999/1000", "200"}, {"bytes=500-2000", "206", "bytes 500-999/1000", "500"},
                {"bytes=1200-", "416", null, "0"}, {"bytes=x-5", "200", null, "1000"}, {"bytes=5", "200", null, "1000"},
                {"items=1-2", "200", null, "1000"}};
        for (String[] c : cases) {
            // The header is looked up under the lowercase name "range".
            WebResourceResponse r = LauncherActivity.buildResponse(data, "image/png", Collections.singletonMap("range", c[0]));
            assertEquals(c[0], Integer.parseInt(c[1]), r.getStatusCode());
            assertEquals(c[0], c[2], r.getResponseHeaders().get("Content-Range"));
            assertEquals(c[0], Integer.parseInt(c[3]), r.getData().available());
        }
        // No encoding is set for a binary type such as image/png.
        assertNull(LauncherActivity.buildResponse(data, "image/png", none).getEncoding());
        assertEquals("Too Many Requests", LauncherActivity.errorResponse(429).getReasonPhrase());
        // 304 is not returned as an error status. It is expected to become 502.
        assertEquals(502, LauncherActivity.errorResponse(304).getStatusCode());
    }
}
