/*
 * Exercises the keyed start and the store against a fixture server. Before each test, a packed
 * release r1 and a newer manifest r2 are prepared. The start test checks the requests sent, the
 * release adopted, the web view opened and the blob files swept. Other tests use VaultStore
 * directly: sealed data must round-trip and reject tampering, and state and the fingerprint must
 * survive reopening the store. Fixture.requests records each request as method, path and status,
 * and the counts and containment checks read those entries.
 */
package com.gallatra.play;

import static com.gallatra.play.Fixture.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.CacheEntry;
import unnamed.ServiceWorkerInterceptor;
import unnamed.VaultStore;
import unnamed.WorldBridge;

/** The start with a key, and the store itself. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Fixture.ShadowN.class, Fixture.ShadowWorkers.class})
public class StoreTest {
    @Before
    public void store() throws Exception {
        Fixture.serve();
        // r1 packs two files, the root page and app.js, with the contents that r2 is later
        // compared against.
        Fixture.pack("r1", "/", 0, 1, bytes("<html><head></head>v1</html>"),
                "/assets/app.js", 0, 1, bytes("js1"));
        // r2 changes the page, keeps app.js's content, and adds new.css and map.json; these
        // differences decide which files the start fetches.
        Fixture.manifest("r2", "/index.html", "<html><head></head>v2</html>", "/assets/app.js", "js1",
                "/assets/new.css", "css2", "/data/map.json", "{}");
    }

    @Test
    public void startWithKeyRefreshesPrefetchesEntersGameAndSweeps() throws Exception {
        File blobs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "yg/b");
        blobs.mkdirs();
        // The name 00ff is not the hash of any listed file, so the sweep is expected to remove it,
        // while young is expected to survive (both checked at the end).
        File orphan = new File(blobs, "00ff");
        File young = new File(blobs, "m.bin.t7");
        orphan.createNewFile();
        young.createNewFile();

        LauncherActivity activity = Fixture.start();

        // No session cookie exists beforehand, so the start must obtain one and store the session
        // value the fixture serves.
        assertTrue(CookieManager.getInstance().getCookie(VaultStore.ORIGIN).contains("yg_a=s1"));
        assertTrue(Fixture.requests.containsAll(Arrays.asList("HEAD / 200", "GET /assets/client-refresh.json 200",
                "GET / 200", "GET /assets/new.css 200", "GET /download/downloads.json 404")));
        // Packed with the manifest's hash, and not a shell file: neither is fetched.
        assertEquals(5, Fixture.requests.size());
        // After the refresh the store has adopted the manifest's release in place of the packed
        // r1.
        assertEquals("r2", activity.releaseInfo.currentRelease());
        // The prefetch counted two shell files ("n/2") before the game was entered.
        assertEquals(2, activity.progressBar.getMax());

        assertNotNull(activity.webView);
        // The game page loads from the origin root with a gateway query on the same host.
        assertEquals("https://app.game-portal.example/?gateway=wss://app.game-portal.example",
                shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("YulgangApp") instanceof WorldBridge);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(Fixture.workerClient instanceof ServiceWorkerInterceptor);

        // The sweep after entering removes the orphan and keeps young, and new.css, fetched during
        // the prefetch, is stored under its SHA-256 hex name.
        assertFalse(orphan.exists());
        assertTrue(young.exists());
        assertTrue(new File(blobs, VaultStore.sha256Hex(bytes("css2"))).isFile());
    }

    @Test
    public void startWithSessionCookieSendsNoHead() throws Exception {
        // With a session cookie already present, the HEAD that would obtain one is skipped, but
        // the refresh manifest is still fetched.
        CookieManager.getInstance().setCookie(VaultStore.ORIGIN, "yg_a=old");
        Fixture.start();
        assertFalse(Fixture.requests.contains("HEAD / 200"));
        assertTrue(Fixture.requests.contains("GET /assets/client-refresh.json 200"));
    }

    @Test
    public void sealsAndRefusesTamperedData() throws Exception {
        VaultStore store = new VaultStore(RuntimeEnvironment.getApplication(), Fixture.KEY, "ua");
        // 4000 repeated bytes compress well and 4000 random bytes do not, which covers both
        // outcomes when compression is requested.
        byte[] text = new byte[4000];
        Arrays.fill(text, (byte) 'a');
        byte[] noise = Fixture.random(4000);
        // The first sealed byte marks compression: 1 for the repeated text, which shrinks from
        // 4000 to under 1000, and 0 for the noise or when the third argument turns compression
        // off.
        byte[] packed = store.seal(text, "#x", true);
        assertEquals(1, packed[0]);
        assertTrue(packed.length < 1000);
        // unseal takes the length, the label used to seal and the bytes; with the same label it
        // returns the original input.
        assertArrayEquals(text, store.unseal(packed.length, "#x", packed));
        byte[] plain = store.seal(noise, "#x", true);
        assertEquals(0, plain[0]);
        assertArrayEquals(noise, store.unseal(plain.length, "#x", plain));
        assertEquals(0, store.seal(text, "#x", false)[0]);

        // Flipping one bit at index 20, unsealing under a different label, and 28 zero bytes must
        // each throw GeneralSecurityException; fail() is reached only if unseal returns.
        plain[20] ^= 1;
        for (Object[] bad : new Object[][] {{plain, "#x"}, {packed, "#y"}, {new byte[28], "#x"}}) {
            try {
                store.unseal(((byte[]) bad[0]).length, (String) bad[1], (byte[]) bad[0]);
                fail("accepted");
            } catch (GeneralSecurityException expected) {
            }
        }
    }

    @Test
    public void stateIsReadBackAndFingerprintFollowsShellFiles() throws Exception {
        VaultStore store = new VaultStore(RuntimeEnvironment.getApplication(), Fixture.KEY, "ua");
        // shipped is the packed release's fingerprint; r2 changes the page, so the refresh moves
        // it.
        String shipped = store.fingerprint();
        assertTrue(store.refreshManifest(true));
        String fresh = store.fingerprint();
        assertNotEquals(shipped, fresh);
        // A file added to the server after the refresh is still answered with 200 and recorded in
        // the cache.
        Fixture.served.put("/images/a.png", bytes("png"));
        assertEquals(200, store.respond("/images/a.png").status);

        // A second store on the same app and key reads back the saved release, the fingerprint and
        // the cache entry, which holds the file's hash and the release current when it was cached.
        VaultStore reopened = new VaultStore(RuntimeEnvironment.getApplication(), Fixture.KEY, "ua");
        assertEquals("r2", reopened.currentRelease());
        assertEquals(fresh, reopened.fingerprint());
        CacheEntry cached = (CacheEntry) reopened.cacheEntries.get("/images/a.png");
        assertEquals(VaultStore.sha256Hex(bytes("png")), cached.hash);
        assertEquals("r2", cached.release);

        // A non-shell file's change leaves the fingerprint; a script's change moves it.
        Fixture.manifest("r3", "/index.html", "<html><head></head>v2</html>", "/assets/app.js", "js1",
                "/assets/new.css", "css2", "/data/map.json", "{\"a\":1}");
        // r3 differs from r2 only in map.json.
        assertTrue(reopened.refreshManifest(true));
        assertEquals(fresh, reopened.fingerprint());
        // Besides changing app.js, r4 also drops new.css and map.json.
        Fixture.manifest("r4", "/index.html", "<html><head></head>v2</html>", "/assets/app.js", "js2");
        assertTrue(reopened.refreshManifest(true));
        assertNotEquals(fresh, reopened.fingerprint());
    }
}
