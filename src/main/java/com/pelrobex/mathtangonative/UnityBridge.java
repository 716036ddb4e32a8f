/*
 * Serves as the static entry point that Unity C# code calls into, and sends messages back to the
 * BackEndActivator game object. It starts the platform SDK once and forwards app backgrounding and
 * foregrounding to Unity. It carries out the restore-state deep link in order: confirm with the
 * user, decode the source parameter, download the state, pass it to Unity on the main thread, then
 * return to the home screen. It also stores and reads user, Island and Space Station state strings
 * in PersistentSettings, with optional asset-file fallbacks, and formats numbers, times and dates
 * for the user's locale; most of these reach the activity through MathTangoActivity.getInstance,
 * so the activity must already exist.
 */
package com.pelrobex.mathtangonative;

import android.net.Uri;
import android.text.format.DateUtils;

import com.pelrobex.mathtangonative.psdk.BackgroundingManager;
import com.pelrobex.mathtangonative.psdk.PersistentSettings;
import com.pelrobex.mathtangonative.psdk.PlatformSDK;
import com.pelrobex.mathtangonative.psdk.infrastructure.Logger;
import com.pelrobex.mathtangonative.psdk.infrastructure.StringUtils;
import com.pelrobex.mathtangonative.psdk.infrastructure.network.HTTPClient;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class serves as a front for all C#/Unity calls that need to run on the native Android code.
 */
public class UnityBridge {

    //------------------------------------------------------------------------------------------------
    //region Static Variables
    //------------------------------------------------------------------------------------------------


    /**
     * The name of the Unity game object that receives our messages.
     */
    private static final String BACK_END_ACTIVATOR_NAME = "BackEndActivator";

    /**
     * The key for user state data.
     */
    private static final String USER_STATE_PREFS_KEY = "user_state";

    /**
     * The prefs key prefix for Island state.
     */
    private static final String ISLAND_STATE_PREFS_KEY_PREFIX = "island_state_";

    /**
     * The prefs key prefix for Space Station state.
     */
    private static final String SPACE_STATION_STATE_PREFS_KEY_PREFIX = "space_station_state_";

    /**
     * The name of the method to call when processing a deep link URL.
     */
    private static final String PROCESS_DEEPLINK_METHOD_NAME = "ProcessMathTangoDeepLink";

    /**
     * The name of the method to restore all user and game state.
     */
    private static final String SET_STATE_METHOD_NAME = "SetAllUserAndGameState";

    /**
     * The name of the method to call when returning to the home screen.
     */
    private static final String RETURN_TO_HOME_SCREEN_METHOD_NAME = "ReturnToHomeScreen";

    /**
     * The name of the method to call when activating a backgrounding handler.
     */
    private static final String BACKGROUNDING_METHOD_NAME = "OnBackgrounded";

    /**
     * The name of the method to call when activating a foregrounding handler.
     */
    private static final String FOREGROUNDING_METHOD_NAME = "OnForegrounded";

    /**
     * A helper flag to prevent the SDK from initializing more than once.
     */
    private static boolean isSDKStarted = false;

    //endregion Static Variables


    //------------------------------------------------------------------------------------------------
    //region SDK Loading Methods
    //------------------------------------------------------------------------------------------------

    /**
     * Starts up the SDK and associated listeners.
     */
    public static void startUpSDK() {

        // The flag is set only after initialize and addListener both return, so if either throws,
        // a later call tries the whole start again.
        if (isSDKStarted) { // avoid starting up the SDK more than once
            return;
        }

        // Set up the SDK
        PlatformSDK.initialize(MathTangoActivity.getInstance());

        // Default C# event handlers for app foregrounding and backgrounding.
        BackgroundingManager.getInstance().addListener(new BackgroundingManager.BackgroundingListener() {
            // Both callbacks send an empty argument, so Unity learns which event happened only
            // from the method name.
            @Override
            public void onBackgrounded() {
                UnityPlayer.UnitySendMessage(BACK_END_ACTIVATOR_NAME, BACKGROUNDING_METHOD_NAME, "");
            }

            @Override
            public void onForegrounded() {
                UnityPlayer.UnitySendMessage(BACK_END_ACTIVATOR_NAME, FOREGROUNDING_METHOD_NAME, "");
            }
        });

        // Set our flag to prevent this method from being run more than once
        isSDKStarted = true;
    }

    /**
     * Notify the Unity side of the native app that there may be a deep link waiting to be processed.
     *
     * This method is meant to be called whenever the app is resuming, whether from the background or if the app is
     * being launched for the first time.
     */
    public static void notifyUnityOfPossibleDeepLink() {
        // The message carries no URL, only the method name with an empty argument.
        // MathTangoActivity sends it on every create and every resume.
        UnityPlayer.UnitySendMessage(BACK_END_ACTIVATOR_NAME, PROCESS_DEEPLINK_METHOD_NAME, "");
    }

    /**
     * Process the deep link URL in behind the scenes by C# (possibly with permission confirmation from the user).
     *
     * @param inputUrl the raw string URL that we want to process
     * @param confirmationStrings a JSON representation of the confirmation strings to show to the user
     * @throws JSONException if JSON parsing fails
     */
    public static void processMathTangoDeepLink(String inputUrl, String confirmationStrings) throws JSONException {

        // Parse the confirmation strings with the JSON library
        JSONObject json = new JSONObject(confirmationStrings);

        // Process the URL as a restore-state deep link
        Uri uri = Uri.parse(inputUrl);
        // The JSON text must parse, and the four Confirm keys read next must exist. Otherwise
        // JSONException reaches the caller before the user sees any dialog.
        processRestoreStateUri(uri, json);
    }

    /**
     * Processes the deep link URL (possibly with permission confirmation from the user) that restores state for a profile.
     *
     * @param deeplinkUri the URI to open (it should have already been confirmed to match the process-state pattern, and it should have a "source" query parameter
     * @param confirmationStrings a JSON representation of the confirmation strings to show to the user
     * @throws JSONException if the confirmation strings fail to be parsed into a valid JSONObject
     */
    public static void processRestoreStateUri(Uri deeplinkUri, final JSONObject confirmationStrings) throws JSONException {

        // Show the confirmation dialog, and continue only if they confirm
        PlatformSDK.confirm(
                confirmationStrings.getString("ConfirmTitle"),
                confirmationStrings.getString("ConfirmBody"),
                confirmationStrings.getString("ConfirmOk"),
                confirmationStrings.getString("ConfirmClose"),
                () -> new Thread(() -> {
                    // The restore runs on its own new thread because it blocks for up to 10
                    // seconds on the download and then sleeps for 3 seconds. Choosing the close
                    // button runs the empty callback, so nothing happens.
                    try {
                        applyRestoreStateUri(deeplinkUri, confirmationStrings);
                    } catch (Exception ex) {
                        // Nothing above this thread can catch it, so it is logged here
                        Logger.write("Could not restore the state from the deep link.", ex);
                    }
                }).start(),
                () -> {});
    }

    /**
     * Carries out the work necessary to handle the deep link to restore state to a profile in the game.
     *
     * @param deeplinkUri the URI to open (it should have already been confirmed to match the process-state pattern, and it should have a "source" query parameter
     * @param confirmationStrings a JSON representation of the confirmation strings to show to the user
     * @throws JSONException if the confirmation strings fail to be parsed into a valid JSONObject
     */
    private static void applyRestoreStateUri(Uri deeplinkUri, JSONObject confirmationStrings) throws JSONException {

        // Each check below shows one alert and stops. The Error, NetworkError and Success keys
        // must all exist in confirmationStrings; if one is missing, the JSONException ends this
        // thread and is logged by the catch in processRestoreStateUri.
        Logger.write("Received a restore-state URL: " + deeplinkUri);

        // Make sure the URI includes a "source" parameter
        String encodedGameStateUrl = deeplinkUri.getQueryParameter("source");
        // A missing or blank source parameter ends the restore before any decoding or network work
        // is done.
        if (StringUtils.isBlank(encodedGameStateUrl)) {
            Logger.write("Could not find the \"source\" query param in this state adjustment URL: " + deeplinkUri);
            PlatformSDK.alert(
                    confirmationStrings.getString("ErrorTitle"),
                    confirmationStrings.getString("ErrorBody"),
                    confirmationStrings.getString("ErrorClose"));
            return;
        }

        // Base64-decode the source to get the game state data URL
        String gameStateDataUrl;
        try {
            // A RuntimeException from the decode is treated as malformed input and gets the same
            // error alert as a missing source.
            gameStateDataUrl = PlatformSDK.base64Decode(encodedGameStateUrl);
            Logger.write("Decoded a state file URL of: " + gameStateDataUrl);
        } catch (RuntimeException ex) {
            Logger.write("Could not base64-decode this string: " + encodedGameStateUrl);
            PlatformSDK.alert(
                    confirmationStrings.getString("ErrorTitle"),
                    confirmationStrings.getString("ErrorBody"),
                    confirmationStrings.getString("ErrorClose"));
            return;
        }

        // Fetch and read the state data
        HTTPClient.ResponseData response;
        // The 10000 ms argument caps the wait. A timeout arrives as RequestTimeoutException and
        // any other failure as RuntimeException, and both are shown to the user as a network
        // error.
        try {
            // We only want to wait up to 10 seconds for the response
            response = HTTPClient.getInstance().get(gameStateDataUrl, 10000L);
            Logger.write("Successfully retrieved the state data from the URL.");
        } catch (HTTPClient.RequestTimeoutException | RuntimeException ex) {
            // The HTTP request timed out or failed, so show an error message to the user
            Logger.write("Retrieving the state file timed out or failed.", ex);
            PlatformSDK.alert(
                    confirmationStrings.getString("NetworkErrorTitle"),
                    confirmationStrings.getString("NetworkErrorBody"),
                    confirmationStrings.getString("NetworkErrorClose"));
            return;
        }

        // If there was no body content in the response, there's nothing to do
        String stateDataString = response.responseBody;
        // A response with no body is reported like a network failure. An empty but non-null body
        // still passes on to Unity.
        if (stateDataString == null) {
            Logger.write("Could not retrieve any body content from the state adjustment URL: " + gameStateDataUrl);
            PlatformSDK.alert(
                    confirmationStrings.getString("NetworkErrorTitle"),
                    confirmationStrings.getString("NetworkErrorBody"),
                    confirmationStrings.getString("NetworkErrorClose"));
            return;
        }

        // Set the game to the state we read; make sure we call the code on the main thread
        Logger.write("Setting user and game state.");
        // The message is sent from the main thread through PlatformSDK rather than from this
        // worker thread. The downloaded text goes unchanged as the message argument, and because
        // stateDataString is never reassigned, the lambda can capture it.
        PlatformSDK.runAsyncOnMainThread(
                () -> UnityPlayer.UnitySendMessage(BACK_END_ACTIVATOR_NAME, SET_STATE_METHOD_NAME, stateDataString));

        // Show a success message to the user
        PlatformSDK.alert(
                confirmationStrings.getString("SuccessTitle"),
                confirmationStrings.getString("SuccessBody"),
                confirmationStrings.getString("SuccessClose"));

        // Wait 3 seconds (while the user reads the message) and then return to the home screen
        try {
            // The sleep runs on the worker thread, so the UI is not blocked. An interrupt cuts the
            // wait short, and the home-screen message still goes out.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            // ignore
        }
        // The home-screen request is posted only after the wait, whether or not the user has
        // closed the success alert.
        PlatformSDK.runAsyncOnMainThread(
                () -> UnityPlayer.UnitySendMessage(BACK_END_ACTIVATOR_NAME, RETURN_TO_HOME_SCREEN_METHOD_NAME, ""));
    }

    //endregion SDK Loading Methods


    //------------------------------------------------------------------------------------------------
    //region Helper Methods
    //------------------------------------------------------------------------------------------------

    /**
     * Reads a file in the assets directory as a string, to use as a fallback.
     * @param filename the filename to read
     * @return a string of the file contents, or empty if none
     */
    private static String readAssetFile(String filename) {

        // Get the input stream for the file; it is closed when the try block ends
        try (InputStream is = MathTangoActivity.getInstance().getApplicationContext().getAssets().open(filename)) {

            // Read the contents. First we make a string builder into which we'll transfer all of the characters we read from the file.
            StringBuilder fileContents = new StringBuilder("");

            // Then we create a reader from the input stream encoded as a UTF-8 stream, so we can read it one character at a time.
            Reader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            // Then we simply loop the reading of each character, until the read finally returns -1, indicating the end of the stream.
            int c = 0;
            // read returns one UTF-16 char, or -1 at the end, and the BufferedReader keeps this
            // per-char loop from hitting the stream on every call. Any failure, including a
            // missing asset or no activity yet, gives an empty string, the same result as an empty
            // file.
            while ((c = reader.read()) != -1) {
                fileContents.append((char) c);
            }

            // Return the file contents, as a string.
            return fileContents.toString();
        }
        catch (Exception ex) {
            // If anything goes wrong, just return an empty string.
            return "";
        }
    }

    //endregion Helper Methods


    //------------------------------------------------------------------------------------------------
    //region Save and Load State from/to PlayerPrefs
    //------------------------------------------------------------------------------------------------

    /**
     * Reads the user state from PlayerPrefs.
     *
     * @param defaultToAssetFile if TRUE and no user state was found in persistent settings,
     *        default to loading saved state values from the file in the assets folder
     * @return the content of the user state, or an empty string if none
     */
    public static String readUserState(boolean defaultToAssetFile) {

        // An empty string stands for "not found", so a saved empty value and a missing key behave
        // the same.
        String result = PersistentSettings.getInstance().getString(USER_STATE_PREFS_KEY, "");

        // Now consider whether to use the asset fallback, if necessary
        if (defaultToAssetFile && result.equals("")) {
            // The fallback is used only when the caller asks for it and nothing is stored. The
            // asset content is returned but not written back to settings.
            result = readAssetFile("user_state.json");
        }

        // All done; return the result we got.
        return result;
    }

    /**
     * Saves the user state to persistent settings
     *
     * @param contents the JSON-serialized user state data
     */
    public static void saveUserState(String contents) {
        PersistentSettings.getInstance().setString(USER_STATE_PREFS_KEY, contents);
    }

    /**
     * Reads the state from the persistent settings for a given Island.
     *
     * @param islandId the ID of the Island to load state from
     * @param defaultToAssetFile if TRUE and no user state was found in persistent settings,
     *        default to loading saved state values from the file in the assets folder
     * @return the raw string read (empty if no state found)
     */
    public static String readIslandState(int islandId, boolean defaultToAssetFile) {

        // For example, islandId 3 gives the key island_state_3, read from settings and, as the
        // fallback, from the asset island_state_3.json.
        String prefsKey = ISLAND_STATE_PREFS_KEY_PREFIX + islandId;
        String result = PersistentSettings.getInstance().getString(prefsKey, "");

        // Load the fallback state data from an asset file if no data was loaded and we allow it
        if (defaultToAssetFile && result.equals("")) {
            result = readAssetFile(prefsKey + ".json");
        }

        // All done; return the result we got.
        return result;
    }

    /**
     * Save Island state to persistent settings.
     *
     * @param islandId the ID of the island to save state for
     * @param stateData the raw string serialized JSON data to save
     */
    public static void saveIslandState(int islandId, String stateData) {
        // Overwrites any state saved earlier for this id under the same key that readIslandState
        // uses.
        String prefsKey = ISLAND_STATE_PREFS_KEY_PREFIX + islandId;
        PersistentSettings.getInstance().setString(prefsKey, stateData);
    }

    /**
     * Delete the data for the given Island.
     *
     * @param islandId the ID of the Island to delete from persistent settings
     */
    public static void deleteIslandState(int islandId) {
        // After removal, readIslandState with the fallback enabled returns the asset file's
        // content again.
        String prefsKey = ISLAND_STATE_PREFS_KEY_PREFIX + islandId;
        PersistentSettings.getInstance().removeSetting(prefsKey);
    }

    /**
     * Reads the state from the persistent settings for a given Space Station.
     *
     * @param stationId the ID of the Space Station to load state from
     * @param defaultToAssetFile if TRUE and no user state was found in persistent settings,
     *        default to loading saved state values from the file in the assets folder
     * @return the raw string read (empty if no state found)
     */
    public static String readSpaceStationState(int stationId, boolean defaultToAssetFile) {

        // For example, stationId 2 gives the key space_station_state_2, with
        // space_station_state_2.json as the asset fallback.
        String prefsKey = SPACE_STATION_STATE_PREFS_KEY_PREFIX + stationId;
        String result = PersistentSettings.getInstance().getString(prefsKey, "");

        // Load the fallback state data from an asset file if no data was loaded and we allow it
        if (defaultToAssetFile && result.equals("")) {
            result = readAssetFile(prefsKey + ".json");
        }

        // All done; return the result we got.
        return result;
    }

    /**
     * Save state for a given Space Station to persistent settings.
     *
     * @param stationId the ID of the Space Station to save state for
     * @param stateData the raw string serialized JSON data to save
     */
    public static void saveSpaceStationState(int stationId, String stateData) {
        String prefsKey = SPACE_STATION_STATE_PREFS_KEY_PREFIX + stationId;
        // Overwrites any state saved earlier for this station under the key that
        // readSpaceStationState uses.
        PersistentSettings.getInstance().setString(prefsKey, stateData);
    }

    /**
     * Delete the data for the given Space Station from persistent settings.
     *
     * @param stationId the ID of the Space Station to delete state from persistent settings
     */
    public static void deleteSpaceStationState(int stationId) {
        String prefsKey = SPACE_STATION_STATE_PREFS_KEY_PREFIX + stationId;
        // After removal, readSpaceStationState with the fallback enabled returns the asset file's
        // content again.
        PersistentSettings.getInstance().removeSetting(prefsKey);
    }

    //endregion Save and Load State from/to PlayerPrefs


    //------------------------------------------------------------------------------------------------
    //region Formatting Methods
    //------------------------------------------------------------------------------------------------

    /**
     * Accessor method for logging a message.
     *
     * @param message the message to log
     */
    public static void log(String message) {
        Logger.write(message);
    }

    /**
     * Gets the app version name, i.e. what is displayed to the user.
     *
     * @return the app version name
     */
    public static String getAppVersionName() {
        // Requires a created MathTangoActivity, because getInstance returns null before onCreate.
        return MathTangoActivity.getInstance().getAppVersionName();
    }

    /**
     * Gets a string identifying the system locale.
     *
     * @return a string, like en_AU or en_GB, depending on what locale is in use; defaults to en-US
     */
    public static String getSystemLocale() {

        // Get the locale metadata
        Locale locale = MathTangoActivity.getInstance().getUserLocale();

        // Read the language and country codes in from the Locale, if they were set properly
        if (locale != null) {
            // Locale returns an empty string for an unset language. If locale is null or the
            // language is empty, the method falls through to "en-US", which is joined with a
            // hyphen, unlike the underscore form built here.
            String language = locale.getLanguage();
            if (language != null && !language.equals("")) {
                String country = locale.getCountry();
                if (country != null && !country.equals("")) {
                    // For example, English in Australia gives en_AU.
                    return language+"_"+country;
                } else {
                    // A language without a country gives just the language, for example fr.
                    return language;
                }
            }
        }

        // The location information is missing, so default to "en-US"
        return "en-US";
    }

    /**
     * Format numbers with the number separator for the user's current locale.
     *
     * @param value the integer to format
     * @return the string representation, which may have commas, periods, etc. depending on the user's locale
     */
    public static String formatInteger(int value) {
        // Digits are grouped by the user's locale; for example, 1234567 gives 1,234,567 for en_US
        // and 1.234.567 for de_DE. A new formatter is built on each call.
        return NumberFormat.getIntegerInstance(MathTangoActivity.getInstance().getUserLocale()).format(value);
    }

    /**
     * Format a clock time given as <code>h:mm a</code> (U.S. locale) as a clock time appropriate to the user's locale.
     *
     * @param isoTime the time string in <code>h:mm a</code> format to turn into a clock time
     * @return the time formatted for the user's locale. If the time can't be parsed properly,
     *         then an empty string is returned.
     */
    public static String formatClockTime(String isoTime) {

        // A fresh SimpleDateFormat per call means no instance is shared between threads, which
        // matters because that class is not thread-safe.
        try {
            // Attempt to parse the string in
            SimpleDateFormat inputFormat = new SimpleDateFormat("h:mm a", Locale.US);  // the input format is hard-coded
            // Example input: 3:05 PM. parse reads from the start of the text and may ignore
            // trailing characters. The result holds only the time of day, on the epoch date in the
            // default time zone, and FORMAT_SHOW_TIME prints just the time using the device's 12-
            // or 24-hour setting, for example 15:05.
            Date parsedTime = inputFormat.parse(isoTime);

            // Now turn the time into a string in the user's current locale
            return DateUtils.formatDateTime(MathTangoActivity.getInstance().getApplicationContext(),
                    parsedTime.getTime(), DateUtils.FORMAT_SHOW_TIME);

        } catch (Exception ex) {
            // A null input and unparseable text both end here and give an empty string.
            Logger.write("Could not parse the string \"" + isoTime + "\" to a valid clock time.");
            return "";
        }
    }

    /**
     * Format a date given as <code>MMMM d, yyyy</code> (U.S. locale) into the user's local date format.
     *
     * @param inputDate the date to format
     * @return the date string formatted according to the user's locale, or an empty string if it can't be parsed
     */
    public static String formatDate(String inputDate) {

        try {
            // Attempt to parse the string in
            SimpleDateFormat inputFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);  // the input format is hard-coded
            // Month names must be in English because the pattern uses Locale.US. FORMAT_SHOW_DATE
            // then prints the date in the user's own style and language.
            Date parsedDate = inputFormat.parse(inputDate);

            // Now turn the date into a string in the user's current locale
            return DateUtils.formatDateTime(MathTangoActivity.getInstance().getApplicationContext(),
                    parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE);

        } catch (Exception ex) {
            // As with clock times, a null or unparseable input gives an empty string after
            // logging.
            Logger.write("Could not parse the string \"" + inputDate + "\" to a valid date.");
            return "";
        }
    }

    //endregion Formatting Methods
}
