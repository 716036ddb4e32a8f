/*
 * Checks PersistentSettings on a fresh launch: typed reads fall back to defaults, stored values
 * round-trip, keys are removed one at a time, and first-run detection works.
 */
package com.pelrobex.mathtangonative.psdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrobex.mathtangonative.MathTangoActivity;
import com.pelrobex.mathtangonative.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersistentSettingsTest {

    private MathTangoActivity activity;
    private PersistentSettings settings;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.launch().get();
        settings = PersistentSettings.getInstance();
    }

    @Test
    public void typedValuesAreStoredReadWithDefaultsAndRemoved() {
        assertTrue(settings.getBoolean("sound", true));
        assertEquals(7L, settings.getLong("coins", 7L));
        assertEquals("none", settings.getString("name", "none"));

        settings.setBoolean("sound", false);
        // Five billion is beyond the int range, so reading it back intact shows the value is kept
        // as a long.
        settings.setLong("coins", 5_000_000_000L);
        settings.setString("name", "Ada");
        assertFalse(settings.getBoolean("sound", true));
        assertEquals(5_000_000_000L, settings.getLong("coins", 0));
        assertEquals("Ada", settings.getString("name", "none"));

        settings.removeSetting("name");
        assertFalse(settings.hasSetting("name"));
        // Removing one key must leave the others in place.
        assertTrue(settings.hasSetting("coins"));
    }

    @Test
    public void firstRunHoldsForTheWholeFirstRunOnly() {
        assertTrue(settings.isFirstTimeAppHasBeenRun());
        // A second call on the same instance still returns true, so the flag holds for the whole
        // run.
        assertTrue(settings.isFirstTimeAppHasBeenRun());

        // Initializing again acts as the next start, and the new instance must report a later run.
        PersistentSettings.initialize(activity);
        assertFalse(PersistentSettings.getInstance().isFirstTimeAppHasBeenRun());
    }
}
