/*
 * Checks the launcher's own update against fixture hosts. Each test starts from release r1, an
 * announcement that lists an iOS entry and then an Android entry with a size and a SHA-256, and
 * the matching package body. Accepting the offer downloads and checks the package, hands it to the
 * installer and then enters the game; a wrong body leaves no installer session. LauncherTask is
 * run directly to test how the announcement is parsed, and LauncherStepTask to test when a stored
 * or fresh announcement is offered again. Offers are read as the latest dialog, and outcomes as
 * the latest toast.
 */
package com.gallatra.play;

import static com.gallatra.play.Fixture.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.DebugFlags;
import unnamed.LauncherTask;
import unnamed.LauncherStepTask;
import unnamed.UpdateInfo;
import unnamed.VaultStore;

/** The launcher's own update: announcement, offer, download into an install session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Fixture.ShadowN.class, Fixture.ShadowWorkers.class})
public class UpdateTest {
    // SHA is the digest the announcement publishes, so the served body passes the check unless a
    // test replaces it; "apk body" is 8 bytes, which matches the bytes field.
    static final byte[] APK = bytes("apk body");
    static final String SHA = VaultStore.sha256Hex(APK);

    @Before
    public void hosts() throws Exception {
        // receiverRegistered is static and outlives a test, so it is cleared before each start.
        DebugFlags.receiverRegistered = false;
        Fixture.serve();
        Fixture.pack("r1", "/", 0, 1, bytes("<html><head></head>v1</html>"));
        // The iOS entry comes first, so the Android lookup has to pass over it.
        announce("{\"platform\":\"ios\",\"version\":\"9.0\",\"url\":\"x.ipa\"},"
                + "{\"platform\":\"android\",\"version\":\"2.1.0\",\"url\":\"app.apk\",\"bytes\":8,\"sha256\":\"" + SHA + "\"}");
        Fixture.served.put("/download/app.apk", APK);
    }

    static void announce(String files) {
        Fixture.served.put("/download/downloads.json", bytes("{\"files\":[" + files + "]}"));
    }

    static AlertDialog offer() {
        // Tests compare dialog identities to tell a new offer from one already shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String toast() {
        // Idles first so toasts posted to the main looper are shown before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void announcedUpdateIsDownloadedAndCommitted() throws Exception {
        LauncherActivity activity = Fixture.start();
        // The web view is still null, so the pending offer holds back entering the game until it
        // is answered.
        assertNull(activity.webView);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on the named update work, so the web view and toast checks see its end.
        Fixture.await("gallatra-shell-update");
        assertNotNull(activity.webView);
        // Committed: Robolectric's installer answers at once, with no status, which the receiver
        // takes for a failure; the download itself showed no toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("\u0e15\u0e34\u0e14\u0e15\u0e31\u0e49\u0e07\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08", toast());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status carrying a confirm intent is sent by hand; the receiver
        // must start that intent with FLAG_ACTIVITY_NEW_TASK set.
        activity.sendBroadcast(new Intent("com.gallatra.play.INSTALL_STATUS").setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void wrongChecksumAbandonsAndPlays() throws Exception {
        // This body's digest differs from SHA, so the check fails. A failure toast shows, no
        // installer session remains, and the game is still entered.
        Fixture.served.put("/download/app.apk", bytes("other body"));
        LauncherActivity activity = Fixture.start();
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixture.await("gallatra-shell-update");
        assertEquals("\u0e2d\u0e31\u0e1b\u0e40\u0e14\u0e15\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08 "
                + "\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e20\u0e32\u0e22\u0e2b\u0e25\u0e31\u0e07", toast());
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertNotNull(activity.webView);
    }

    @Test
    public void announcementTakesFirstAndroidEntryOnItsOwnHost() throws Exception {
        UpdateInfo[] slot = new UpdateInfo[1];
        new LauncherTask(slot, 3).run();
        // The relative app.apk resolves under the download host's /download/ path, and the size
        // comes from the first Android entry.
        assertEquals("https://examplestudio.example/download/app.apk", slot[0].url);
        assertEquals(8, slot[0].bytes);
        // An http url on the same host and an https url on another host each leave slot[0] null,
        // even though a valid Android entry follows, so only the first Android entry is
        // considered.
        for (String url : new String[] {"http://examplestudio.example/a.apk", "https://elsewhere.example/a.apk"}) {
            announce("{\"platform\":\"android\",\"version\":\"3\",\"url\":\"" + url + "\"},"
                    + "{\"platform\":\"android\",\"version\":\"4\",\"url\":\"b.apk\"}");
            new LauncherTask(slot, 3).run();
            assertNull(url, slot[0]);
        }
        // An entry without bytes or sha256 yields 0 and the empty string.
        announce("{\"platform\":\"android\",\"version\":\"3\",\"url\":\"/b.apk\"}");
        new LauncherTask(slot, 3).run();
        assertEquals("", slot[0].sha256);
        assertEquals(0, slot[0].bytes);
    }

    @Test
    public void storedAnnouncementIsOfferedOncePerDayAndNewerOnly() throws Exception {
        // With no announcement served, the offer comes from the values stored in the
        // launcher-update preferences.
        Fixture.served.remove("/download/downloads.json");
        SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("launcher-update", 0);
        prefs.edit().putString("latestVersion", "2.0.10").putString("latestUrl", "u").putString("latestSha", SHA).commit();
        LauncherActivity activity = Fixture.start();
        AlertDialog first = offer();
        assertTrue(first.isShowing());
        // Declining with the negative button still lets the game start.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.webView);

        // version, sha256, whether it is offered (after "2.0.10" was offered just now)
        String[][] cases = {{"2.0.10", SHA, "no"}, {"2.0", SHA, "no"}, {"2.0.1", SHA, "no"},
                {"2.2", SHA.toUpperCase(), "no"}, {"2.2", SHA, "yes"}};
        for (String[] c : cases) {
            AlertDialog before = offer();
            new LauncherStepTask(activity, new UpdateInfo(c[0], "u", 0, c[1]), 0).run();
            // The version is the assertion message, so a failure names its case; a new offer shows
            // as a change in the latest dialog's identity.
            assertEquals(c[0], c[2].equals("yes"), before != offer());
        }
        // Moving remindedAt back 86,500,000 ms, just over a day's 86,400,000, makes the 2.2
        // already offered eligible again.
        prefs.edit().putLong("remindedAt", System.currentTimeMillis() - 86_500_000L).commit();
        // Cleared so the cancel below can show that dismissing the offer enters the game.
        activity.webViewCreated = false;
        new LauncherStepTask(activity, new UpdateInfo("2.2", "u", 0, SHA), 0).run();
        AlertDialog again = offer();
        assertNotSame(first, again);
        // Cancelling, like the negative button, leads to the web view being created.
        again.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.webViewCreated);
    }
}
