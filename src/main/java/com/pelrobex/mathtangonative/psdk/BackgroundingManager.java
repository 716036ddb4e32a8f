package com.pelrobex.mathtangonative.psdk;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * This class enables the app to know whether it is running in the foreground, or is in the background.  It watches for app-wide
 * backgrounding and foregrounding by hooking into the process lifecycle callbacks.
 */
public class BackgroundingManager {
    /**
     * Null until initialize() runs; getInstance() returns null before that.
     */
    private static BackgroundingManager instance;

    private SDKLifecycleObserver lifecycleObserver;
    /**
     * Listeners are notified in the order they were added; a listener added twice is called twice.
     */
    private List<BackgroundingListener> listeners = new ArrayList<>();

    /**
     * A class that implements this interface can subscribe to lifecycle events.
     */
    public interface BackgroundingListener {
        void onBackgrounded();
        void onForegrounded();
    }

    /**
     * Singleton accessor.
     *
     * @return  The singleton instance.
     */
    public static BackgroundingManager getInstance() {
        return instance;
    }

    /**
     * Initializes the singleton instance and registers its observer with the process lifecycle.  Called during SDK initialization.
     */
    static void initialize() {
        // A second call replaces the instance, so listeners added to the earlier instance are no
        // longer notified through getInstance().
        instance = new BackgroundingManager();
        instance.lifecycleObserver = new SDKLifecycleObserver();
        // The observer is registered only after the instance exists, because its callbacks look
        // the manager up through getInstance().
        ProcessLifecycleOwner.get().getLifecycle().addObserver(instance.lifecycleObserver);
    }

    /**
     * Registers a listener to receive lifecycle events.
     *
     * @param listener The listener to register
     */
    public void addListener(BackgroundingListener listener) {
        listeners.add(listener);
    }

    /**
     * Called when the application stops running.
     */
    private void onBackgrounded() {
        for (BackgroundingListener listener : listeners) {
            listener.onBackgrounded();
        }
    }

    /**
     * Called when the application starts running.
     */
    private void onForegrounded() {
        for (BackgroundingListener listener : listeners) {
            listener.onForegrounded();
        }
    }

    /**
     * Lifecycle observer; receives process-wide lifecycle events.
     */
    public static class SDKLifecycleObserver implements LifecycleObserver {

        /**
         * Called when the application stops running.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onBackgrounded() {
            // The process-wide ON_STOP event, sent once no activity is visible, counts as
            // backgrounding, and ON_START below counts as foregrounding.
            BackgroundingManager.getInstance().onBackgrounded();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onForegrounded() {
            BackgroundingManager.getInstance().onForegrounded();
        }
    }
}
