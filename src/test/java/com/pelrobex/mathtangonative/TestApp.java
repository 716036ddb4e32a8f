package com.pelrobex.mathtangonative;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.pelrobex.mathtangonative.psdk.BackgroundingManager;
import com.pelrobex.mathtangonative.psdk.PlatformSDK;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Starts the app as Android and Unity do: the launcher activity, then UnityBridge.startUpSDK().
 * Robolectric keeps the app's static state from one test to the next, so each launch first puts
 * back what a new process would have: the SDK not started, and no lifecycle observer of an earlier start.
 */
public final class TestApp {

    public static ActivityController<MathTangoActivity> launch() throws Exception {
        ActivityController<MathTangoActivity> controller = Robolectric.buildActivity(MathTangoActivity.class).setup();
        field(UnityBridge.class, "isSDKStarted").set(null, false);
        ((AtomicBoolean) field(PlatformSDK.class, "isInitialized").get(null)).set(false);
        BackgroundingManager previous = BackgroundingManager.getInstance();
        if (previous != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(
                    (LifecycleObserver) field(BackgroundingManager.class, "lifecycleObserver").get(previous));
        }
        UnityBridge.startUpSDK();
        return controller;
    }

    /**
     * Android creates the manifest's content providers as the app's process starts; Robolectric
     * creates one only when its authority is first used. Call before launch().
     */
    public static void startContentProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();
        }
    }

    /** What the app sent to Unity, as the stand-in logged it: "GameObject.Method(message)". */
    public static List<String> unityMessages() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
