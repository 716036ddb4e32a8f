/*
 * Checks PlatformSDK's dialogs, posting to the main thread, sleep, the Base64 helpers and barf's
 * wrapping of failures. Robolectric's paused main looper runs posted work only when the test idles
 * it, which lets a test observe the state before and after the work runs.
 */
package com.pelrobex.mathtangonative.psdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.pelrobex.mathtangonative.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformSDKTest {

    /**
     * Records which action ran, or on which thread the block ran.
     */
    private final List<String> ran = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestApp.launch();
    }

    private static AlertDialog shownDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the latest dialog is still on screen with the expected title and message.
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void alertAndConfirmShowTheirTextAndRunTheChosenAction() {
        PlatformSDK.alert("Note", "Saved", "Close");
        AlertDialog alert = shownDialog("Note", "Saved");
        assertEquals("Close", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The close button must also dismiss the alert.
        assertFalse(alert.isShowing());

        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // Positive comes first, then negative: the first click must run only the yes action
            // and the second only the no action, giving yes, no.
            PlatformSDK.confirm("Sure?", "Really", "Yes", "No", () -> ran.add("yes"), () -> ran.add("no"));
            AlertDialog confirm = shownDialog("Sure?", "Really");
            assertEquals("Yes", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("No", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            confirm.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(java.util.Arrays.asList("yes", "no"), ran);
    }

    @Test
    public void workFromOtherThreadsRunsOnTheMainThread() throws Exception {
        Thread worker = new Thread(() -> PlatformSDK.runAsyncOnMainThread(
                () -> ran.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other")));
        worker.start();
        worker.join();
        // After join the block has been posted but has not run, because nothing has idled the main
        // looper yet.
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Collections.singletonList("main"), ran);

        long start = System.currentTimeMillis();
        PlatformSDK.sleep(200);
        // Measured on the wall clock, so sleep must wait at least the full 200 ms.
        assertTrue(System.currentTimeMillis() - start >= 200);
    }

    @Test
    public void base64RoundTripsAndBarfThrowsWithTheCause() {
        // The output carries a trailing newline after the padded "aGk=". The round trip of é and ö
        // shows that text is decoded with the same charset it was encoded in.
        assertEquals("aGk=\n", PlatformSDK.base64Encode("hi"));
        assertEquals("héllo wörld", PlatformSDK.base64Decode(PlatformSDK.base64Encode("héllo wörld")));

        IOException cause = new IOException("disk");
        try {
            PlatformSDK.barf("failed", cause);
            // fail() throws AssertionError, not a RuntimeException, so it escapes the catch below
            // and fails the test if barf returns.
            fail();
        } catch (RuntimeException e) {
            assertSame(cause, e.getCause());
        }
    }
}
