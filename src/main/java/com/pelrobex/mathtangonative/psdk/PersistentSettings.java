package com.pelrobex.mathtangonative.psdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Persistent Settings class allows the application to store a small number of settings.  These settings will persist so long as the user does
 * not delete the application.
 */
public class PersistentSettings {
    /**
     * Null until initialize() runs; every instance method needs the activity set there.
     */
    private static PersistentSettings instance;

    private static final String IS_FIRST_RUN = "isFirstRun";

    private Activity activity;
    /**
     * Kept in memory because the stored marker is written on the first check; without this, later
     * calls in the same run would return false.
     */
    private boolean isFirstRun = false; // only applicable to this session

    /**
     * Initializes the PersistentSettings class.
     *
     * @param activity The currently executing activity
     */
    public static void initialize(Activity activity) {
        instance = new PersistentSettings();
        instance.activity = activity;
    }

    /**
     * Singleton accessor.
     *
     * @return The singleton's instance
     */
    public static PersistentSettings getInstance() {
        return instance;
    }

    /**
     * Checks whether a value exists in persistent storage.
     *
     * @param key The key to search
     * @return True if a value exists; false otherwise
     */
    public boolean hasSetting(String key) {
        // Settings live in the private preferences file of the activity passed to initialize(), so
        // a different activity would see a separate set.
        return activity.getPreferences(Context.MODE_PRIVATE).contains(key);
    }

    /**
     * Sets a boolean value into persistent storage.
     *
     * @param key The key under which to stash it
     * @param value The value to be associated with the key
     */
    public void setBoolean(String key, boolean value) {
        final SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // commit() writes synchronously on the calling thread, so the value is stored when this
        // method returns.
        editor.commit();
    }

    /**
     * Gets a boolean value from persistent storage.
     *
     * @param key The key to search
     * @param defaultValue A default value to return if the given key does not exist
     * @return The associated value, or the default if not present
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        final SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning the default.
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Sets a long value into persistent storage.
     *
     * @param key The key under which to stash it
     * @param value The value to be associated with the key
     */
    public void setLong(String key, long value) {
        final SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Gets a long value from persistent storage.
     *
     * @param key The key to search
     * @param defaultValue A default value to return if the given key does not exist
     * @return The associated value, or the default if not present
     */
    public long getLong(String key, long defaultValue) {
        final SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        return preferences.getLong(key, defaultValue);
    }

    /**
     * Sets a string value into persistent storage.
     *
     * @param key The key under which the value will be stashed
     * @param value The value
     */
    public void setString(String key, String value) {
        final SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Gets a string from persistent storage.
     *
     * @param key The key to search
     * @param defaultValue A default value to return if the given key does not exist
     * @return The associated value, or the default if not present
     */
    public String getString(String key, String defaultValue) {
        final SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    /**
     * Removes a setting from persistent storage.
     *
     * @param key The key to remove
     */
    public void removeSetting(String key) {
        final SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Returns a boolean indicating whether this is the first time that the application has been run.
     *
     * Once this function has returned true, it keeps returning true for the rest of this execution, so the value stays stable for the
     * duration of a single program execution.
     *
     * @return True if yes, false if no
     */
    public boolean isFirstTimeAppHasBeenRun() {
        if (this.isFirstRun) {
            return true;
        }
        else {
            // Only the key's presence matters; the stored false is never read. Writing it here
            // makes every later execution return false.
            if (!hasSetting(IS_FIRST_RUN)) {
                this.isFirstRun = true;
                setBoolean(IS_FIRST_RUN, false);
                return true;
            }
            else {
                return false;
            }
        }
    }
}
