/*
 * Drives the launcher activity through its full lifecycle with no key and checks the splash, a
 * dialog that shows up only after later main-looper work, and that the dialog's positive button
 * finishes the activity.
 */
package com.gallatra.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's start: the splash, then, with no genuine key, the "can't open game files" dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withoutKeyStartEndsInDialogThatFinishes() throws Exception {
        // setup() runs the activity through create, start and resume, so the splash already exists
        // when it is inspected.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        LinearLayout splash = activity.splashLayout;
        assertEquals(3, splash.getChildCount());
        assertTrue(splash.getChildAt(2) instanceof ProgressBar);

        AlertDialog dialog = null;
        // Polls up to 100 times at 50 ms each, about five seconds in all; each pass idles the main
        // looper so posted work can run and show the dialog.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        assertNotNull("no dialog", dialog);
        // The status text is read only once the dialog exists, so it reflects the state at that
        // moment.
        assertEquals("\u0e01\u0e33\u0e25\u0e31\u0e07\u0e40\u0e1b\u0e34\u0e14\u0e44\u0e1f\u0e25\u0e4c\u0e40\u0e01\u0e21\u2026",
                activity.statusText.getText().toString());
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
