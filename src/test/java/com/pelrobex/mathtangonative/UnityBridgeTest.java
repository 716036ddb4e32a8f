/*
 * Checks UnityBridge's static calls after a launch: saved game state kept apart by kind and id,
 * the app version, locale-aware formatting, and opening a browser.
 */
package com.pelrobex.mathtangonative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    private MathTangoActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.launch().get();
    }

    @Test
    public void gameStateIsSavedReadKeptApartByIdAndDeleted() {
        // Absent state reads as an empty string whichever boolean is passed.
        assertEquals("", UnityBridge.readUserState(false));
        assertEquals("", UnityBridge.readUserState(true));
        assertEquals("", UnityBridge.readIslandState(1, true));

        UnityBridge.saveUserState("user");
        UnityBridge.saveIslandState(1, "island 1");
        UnityBridge.saveIslandState(2, "island 2");
        UnityBridge.saveSpaceStationState(1, "station 1");

        assertEquals("user", UnityBridge.readUserState(true));
        assertEquals("island 1", UnityBridge.readIslandState(1, false));
        assertEquals("island 2", UnityBridge.readIslandState(2, false));
        assertEquals("station 1", UnityBridge.readSpaceStationState(1, false));

        // Deleting island 1 must leave island 2 untouched, and a deleted station must read as
        // empty.
        UnityBridge.deleteIslandState(1);
        UnityBridge.deleteSpaceStationState(1);
        assertEquals("", UnityBridge.readIslandState(1, false));
        assertEquals("island 2", UnityBridge.readIslandState(2, false));
        assertEquals("", UnityBridge.readSpaceStationState(1, true));
    }

    @Test
    public void appInfoAndFormattingFollowTheUsersLocale() {
        assertEquals("1.0", UnityBridge.getAppVersionName());

        // setQualifiers switches the locale in place, so the same calls below are checked against
        // three locales.
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals("en_US", UnityBridge.getSystemLocale());
        // 1234567 gets comma grouping in US English and, below, dot grouping in German.
        assertEquals("1,234,567", UnityBridge.formatInteger(1234567));
        // The input is always English 12-hour text. The US result puts a narrow no-break space
        // (U+202F) before PM, while German gives the 24-hour form 15:05.
        assertEquals("3:05\u202fPM", UnityBridge.formatClockTime("3:05 PM"));
        // The same English date is reformatted for each locale, giving "5. März 2024" in German.
        assertEquals("March 5, 2024", UnityBridge.formatDate("March 5, 2024"));

        RuntimeEnvironment.setQualifiers("de-rDE");
        assertEquals("de_DE", UnityBridge.getSystemLocale());
        assertEquals("1.234.567", UnityBridge.formatInteger(1234567));
        assertEquals("15:05", UnityBridge.formatClockTime("3:05 PM"));
        assertEquals("5. März 2024", UnityBridge.formatDate("March 5, 2024"));

        RuntimeEnvironment.setQualifiers("fr");
        // A language-only qualifier gives a locale with no country part.
        assertEquals("fr", UnityBridge.getSystemLocale());

        // Text that does not parse gives an empty string instead of an exception, for a worded
        // time and for an ISO-style date alike.
        assertEquals("", UnityBridge.formatClockTime("quarter past three"));
        assertEquals("", UnityBridge.formatDate("2024-03-05"));
    }

    @Test
    public void openBrowserStartsAViewIntentOrReportsFailure() {
        assertTrue(activity.openBrowser("https://example.com/help"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/help"), started.getData());

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, and openBrowser must report this as false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(activity.openBrowser("https://example.com/help"));
    }
}
