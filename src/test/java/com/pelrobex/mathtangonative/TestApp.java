/*
 * Holds the static helpers every test shares. launch() resets process-wide statics by reflection
 * and then starts the SDK. unityMessages() reads what reached Unity from the captured log, and
 * idleUntil() waits for work posted from other threads. A small loopback HTTP server answers the
 * app's network calls. Tests call launch() first, and call startContentProviders() before it where
 * provider start-up matters.
 */
package com.pelrobex.mathtangonative;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.pelrobex.mathtangonative.psdk.BackgroundingManager;
import com.pelrobex.mathtangonative.psdk.PlatformSDK;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Starts the app as Android and Unity do: the launcher activity, then UnityBridge.startUpSDK().
 * Robolectric keeps the app's static state from one test to the next, so each launch first puts
 * back what a new process would have: the SDK not started, no lifecycle observer of an earlier start,
 * and no FileProvider paths cached under an earlier test's folders.
 */
public final class TestApp {

    public static ActivityController<MathTangoActivity> launch() throws Exception {
        // setup() runs create, start and resume, so the activity exists before the SDK starts.
        ActivityController<MathTangoActivity> controller = Robolectric.buildActivity(MathTangoActivity.class).setup();
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        field(UnityBridge.class, "isSDKStarted").set(null, false);
        ((AtomicBoolean) field(PlatformSDK.class, "isInitialized").get(null)).set(false);
        // The earlier manager must be read before startUpSDK replaces it. Left registered, its
        // observer would keep reporting lifecycle events alongside the new one and double Unity's
        // messages.
        BackgroundingManager previous = BackgroundingManager.getInstance();
        if (previous != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(
                    (LifecycleObserver) field(BackgroundingManager.class, "lifecycleObserver").get(previous));
        }
        // Runs last, after every reset, so it follows the same path as on a new process.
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
            // An authority attribute may list several names separated by semicolons, and the first
            // is enough to make Robolectric create the provider. The client is closed at once
            // because only the creation matters.
            app.getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();
        }
    }

    /** What the app sent to Unity, as the stand-in logged it: "GameObject.Method(message)". */
    public static List<String> unityMessages() {
        // Each element is one logged message, in the order it was logged.
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Runs what other threads post to the main looper until the condition holds, for 10 s at most. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Uses a wall-clock deadline: each pass drains the main looper, then sleeps 20 ms so other
        // threads can post more work.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is evaluated once more after the loop, so a condition met right at the
        // deadline still counts.
        return condition.getAsBoolean();
    }

    /** An HTTP server on the loopback address and a free port; add contexts to it. */
    public static HttpServer startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Handlers run on pool threads, so a request made while the test thread sits in idleUntil
        // is still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        // The port is read back from the bound address because it was only chosen at start.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact byte count is sent as the length. An empty body gives 0, which HttpExchange
        // treats as a chunked response.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange ends the response.
        exchange.close();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared by that class itself, private ones included.
        // setAccessible then lets static fields be read and written with a null target.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
