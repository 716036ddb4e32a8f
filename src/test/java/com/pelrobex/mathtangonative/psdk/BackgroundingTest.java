/*
 * Checks that moving the app to the background and back sends Unity exactly one OnBackgrounded and
 * one further OnForegrounded.
 */
package com.pelrobex.mathtangonative.psdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelrobex.mathtangonative.MathTangoActivity;
import com.pelrobex.mathtangonative.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BackgroundingTest {

    private static int count(String message) {
        return Collections.frequency(TestApp.unityMessages(), message);
    }

    @Test
    public void unityHearsBackgroundingAndForegrounding() throws Exception {
        // Providers are created first, as at process start, before launch sets up the lifecycle
        // observer.
        TestApp.startContentProviders();
        ActivityController<MathTangoActivity> controller = TestApp.launch();
        // Foregrounding may already have been reported during launch, so later counts are taken
        // relative to this one.
        int foregrounded = count("BackEndActivator.OnForegrounded()");

        controller.pause().stop();
        // The process-level stop is only reported after a delay, so the looper clock is advanced 1
        // s before counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, count("BackEndActivator.OnBackgrounded()"));

        controller.restart().resume();
        assertEquals(foregrounded + 1, count("BackEndActivator.OnForegrounded()"));
        assertEquals(1, count("BackEndActivator.OnBackgrounded()"));
    }
}
