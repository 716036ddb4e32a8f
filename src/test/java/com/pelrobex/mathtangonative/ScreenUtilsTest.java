/*
 * Exercises the ScreenUtils dialogs, device scale and image bounds, and Dispatch's posting to the
 * main looper, on a display of known size. Robolectric's paused main looper runs posted work only
 * when the test idles it, so each check first advances the looper or its clock.
 */
package com.pelrobex.mathtangonative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2000dp-h900dp-land-mdpi")
public class ScreenUtilsTest {

    /**
     * The list is fresh for every test, since JUnit creates a new instance for each test method.
     */
    private final List<String> clicks = new ArrayList<>();
    private MathTangoActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.launch().get();
    }

    @Test
    public void messageAndQuestionBoxesShowAndAnswer() {
        ScreenUtils.MessageBox("Hello", "Details");
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(message).getTitle().toString());
        assertEquals("Details", shadowOf(message).getMessage().toString());
        assertEquals("ok", message.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        ScreenUtils.OnQuestionBox answers = new ScreenUtils.OnQuestionBox() {
            public void clickYes() { clicks.add("yes"); }
            public void clickNO() { clicks.add("no"); }
        };
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            ScreenUtils.QuestionBox("Question", "Well?", answers);
            AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Question", shadowOf(question).getTitle().toString());
            question.getButton(button).performClick();
            // Idling after each click lets work posted by the dialog run before the next box
            // replaces it. The positive button must reach clickYes and the negative clickNO, in
            // that order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("yes", "no"), clicks);
    }

    @Test
    public void deviceScaleFollowsTheDisplayAndWideScreensAreDamped() {
        // max(2000 / 1152, 900 / 768) = 1.736; 900 / 2000 is wider than 16:9, so it is scaled by 0.9.
        assertEquals(1.5625f, ScreenUtils.getDeviceScale(), 0.001f);
        // At this scale, useRes(7, 8) is expected to return its first argument.
        assertEquals(7, ScreenUtils.useRes(7, 8));
    }

    @Test
    public void imageBoundsAreReadWithoutDecoding() {
        BitmapFactory.Options bounds = ScreenUtils.getImageBounds(activity.getResources(), android.R.drawable.btn_star_big_on);
        assertTrue(bounds.outWidth > 0 && bounds.outHeight > 0);
    }

    @Test
    public void dispatchRunsBlocksOnTheMainLooperAfterTheirDelay() throws InterruptedException {
        Dispatch.run(() -> clicks.add("late"), 500);
        Dispatch.run(() -> clicks.add("soon"));
        // The 100 ms step releases only the undelayed block. The next 400 ms brings the clock to
        // 500 ms, when the delayed block falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("soon"), clicks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Arrays.asList("soon", "late"), clicks);

        // runBlock is called from a thread that is not the main thread, yet the block must run on
        // the main looper, and only once the test idles it.
        Thread engine = new Thread(() -> new Dispatch().runBlock(
                () -> clicks.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other"), 0));
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("soon", "late", "main"), clicks);
    }
}
