/*
 * Launches the app under Robolectric and echoes its log to the console, through the same start-up
 * path the tests share in TestApp.
 */
package com.pelrobex.mathtangonative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: Robolectric hosts the app, starts the manifest's content providers
 * as Android does when the process starts, launches MathTangoActivity, and then
 * UnityBridge.startUpSDK() is called as Unity's C# does. The Android log, with what the Unity
 * stand-in received, goes to the console. Not part of the test suite (run it with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Set before anything logs, so the messages sent during launch are printed too.
        ShadowLog.stream = System.out;
        // Providers go first, as launch() expects them to exist already.
        TestApp.startContentProviders();
        TestApp.launch();
    }
}
