/*
 * Checks what one TestApp.launch() leaves behind: the messages Unity received, the activity's
 * static instance and version strings, positive display metrics, and every SDK subsystem created
 * by startUpSDK().
 */
package com.pelrobex.mathtangonative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrobex.mathtangonative.psdk.BackgroundingManager;
import com.pelrobex.mathtangonative.psdk.PersistentSettings;
import com.pelrobex.mathtangonative.psdk.PlatformSDK;
import com.pelrobex.mathtangonative.psdk.SoundPlayer;
import com.pelrobex.mathtangonative.psdk.infrastructure.AppFilesystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchTellsUnityOfDeepLinkOnCreateAndResume() throws Exception {
        MathTangoActivity activity = TestApp.launch().get();

        String deepLink = "BackEndActivator.ProcessMathTangoDeepLink()";
        // setup() takes the activity through create, start and resume, and exactly two copies of
        // the deep-link message are expected from that, with no extra ones.
        assertEquals(2, Collections.frequency(TestApp.unityMessages(), deepLink));
        assertEquals(activity, MathTangoActivity.getInstance());
        assertEquals("1.0", activity.getAppVersionName());
        assertEquals("1", activity.getAppVersionCode());
        assertTrue(ScreenUtils.getDisplayMetrics().widthPixels > 0);
    }

    @Test
    public void startUpSDKSetsUpEverySubsystem() throws Exception {
        TestApp.launch();

        assertTrue(PlatformSDK.isInitialized());
        assertNotNull(PersistentSettings.getInstance());
        assertNotNull(AppFilesystem.getInstance());
        assertNotNull(BackgroundingManager.getInstance());
        assertNotNull(SoundPlayer.getInstance());
        // Beyond being created, the filesystem must also report that downloaded files can be
        // reached right after start-up.
        assertTrue(AppFilesystem.getInstance().canAccessDownloadedFiles());
    }
}
