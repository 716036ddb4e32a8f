package com.pelrobex.mathtangonative.psdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;

import com.pelrobex.mathtangonative.psdk.infrastructure.AppFilesystem;
import com.pelrobex.mathtangonative.psdk.infrastructure.Logger;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static entry point; initialize() must run before any other method, since activity stays null
 * until then.
 */
public class PlatformSDK {
    private static final String CHARACTER_ENCODING = "UTF-8";
    private static Activity activity;
    private static AtomicBoolean isInitialized = new AtomicBoolean(false);

    /**
     * Initializes the SDK.  This function must be called by the activity for the SDK to function correctly.
     *
     * @param activity The initializing Activity
     */
    public static void initialize(Activity activity) {
        PlatformSDK.activity = activity;

        final Context context = activity.getApplicationContext();

        // Logger is set up before the Logger.write call at the end of this method.
        AppFilesystem.initialize(context);

        Logger.initialize(context);

        // BackgroundingManager.initialize() is package-private, so this call is the only one in
        // the package that sets it up.
        BackgroundingManager.initialize();
        PersistentSettings.initialize(activity);

        final PackageManager pm = context.getPackageManager();

        try {
            pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        }
        catch (PackageManager.NameNotFoundException ignored) {
        }

        SoundPlayer.initialize(activity);

        // Set only after every subsystem has been initialized; if any step throws, this stays
        // false. AtomicBoolean lets other threads see the update.
        isInitialized.set(true);

        Logger.write("Successfully initialized native SDK.");
    }

    public static void onResume() {

    }

    /**
     * Returns a boolean indicating whether the SDK has been initialized.
     *
     * @return Yes or no
     */
    public static boolean isInitialized() {
        return isInitialized.get();
    }

    /**
     * Executes an asynchronous action on the native main UI thread.  This is needed to update things in the interface.
     *
     * @param executableCode The code to execute
     */
    public static void runAsyncOnMainThread(Runnable executableCode) {
        activity.runOnUiThread(executableCode);
    }

    /**
     * Puts the thread to sleep for the given period of time.
     *
     * @param milliseconds The number of milliseconds to sleep for
     */
    public static void sleep(long milliseconds) {
        // Wall-clock deadline; a zero or negative duration returns without sleeping. For example,
        // sleep(500) interrupted after 200 ms sleeps again for about 300 ms.
        long endTimePlanned = System.currentTimeMillis() + milliseconds;

        while (true) {
            long timeLeftToSleep = endTimePlanned - System.currentTimeMillis();

            if (timeLeftToSleep <= 0) {
                break;
            }

            try {
                // An interrupt does not end the wait; the loop resumes sleeping for the time
                // remaining.
                Thread.sleep(timeLeftToSleep);
            }
            catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Logs the given message and throws a runtime exception wrapping the given exception.
     *
     * @param message The error message
     * @param exceptionToRethrow The exception to wrap, or null
     */
    public static void barf(String message, Exception exceptionToRethrow) {
        // Always throws, so callers never continue past a barf call. The message is only logged
        // and is not placed in the thrown exception.
        Log.e("PlatformSDK", message, exceptionToRethrow);
        throw exceptionToRethrow != null
                ? new RuntimeException(exceptionToRethrow)
                : new RuntimeException();
    }

    /**
     * Throws an error with the given message.
     *
     * @param message The error message
     */
    public static void barf(String message) {
        barf(message, null);
    }

    /**
     * Throws an error with the given exception's message.
     *
     * @param exceptionToRethrow The exception that was thrown
     */
    public static void barf(Exception exceptionToRethrow) {
        // exceptionToRethrow must be non-null here, because getMessage() is called on it.
        barf(exceptionToRethrow.getMessage(), exceptionToRethrow);
    }

    /**
     * Displays a native alert message on the main thread.
     *
     * @param title The message title
     * @param message The message text
     * @param closeButton Text for the alert's close button
     */
    public static void alert(final String title, final String message, final String closeButton) {
        PlatformSDK.runAsyncOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(
                        closeButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
                    )
                    .create();

                // The dialog buttons can be fetched only after show(), so the styling below comes
                // after this call.
                dialog.show();

                // Set the button text to blue so it stays readable.
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(Color.BLUE);
            }
        });
    }

    /**
     * Displays a native alert message on the main thread.
     *
     * @param title The message title
     * @param message The message text
     * @param yesButtonText Text for the alert's "yes" button
     * @param noButtonText Text for the alert's "no" button
     * @param yesAction The code to execute when the user says yes
     * @param noAction The code to execute when the user says no
     */
    public static void confirm(final String title, final String message, final String yesButtonText, final String noButtonText,
                               final Runnable yesAction, final Runnable noAction) {

        PlatformSDK.runAsyncOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(
                        yesButtonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // The action is posted back to the UI thread instead of being run
                                // here, so it runs after this click callback returns.
                                PlatformSDK.runAsyncOnMainThread(yesAction);
                            }
                        }
                    )
                    .setNegativeButton(
                        noButtonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                PlatformSDK.runAsyncOnMainThread(noAction);
                            }
                        }
                    )
                    .create();

                dialog.show();

                // Set the button text to blue so it stays readable.
                Button yesButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                yesButton.setTextColor(Color.BLUE);

                Button noButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                noButton.setTextColor(Color.BLUE);
            }
        });
    }

    /**
     * Base64-encodes a string.
     *
     * @param string The string
     * @return The base64-encoded equivalent
     */
    public static String base64Encode(String string) {
        if (string == null) {
            return null;
        }

        try {
            // Base64.DEFAULT breaks lines every 76 characters and ends the output with a newline;
            // for example, "hi" encodes to "aGk=\n".
            byte[] stringAsByteArray = string.getBytes(CHARACTER_ENCODING);
            byte[] base64ByteArray = Base64.encode(stringAsByteArray, Base64.DEFAULT);
            return new String(base64ByteArray, CHARACTER_ENCODING);
        }
        catch (UnsupportedEncodingException uee) {
            // UTF-8 support is required on every Java platform, so this branch is not expected to
            // run.
            throw new RuntimeException(uee);
        }
    }

    /**
     * Base64-decodes a string.
     *
     * @param string The string
     * @return The un-base64-encoded equivalent
     */
    public static String base64Decode(String string) {
        if (string == null) {
            return null;
        }

        try {
            byte[] stringAsByteArray = string.getBytes(CHARACTER_ENCODING);
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not
            // caught here. The decoded bytes are read back as UTF-8.
            byte[] base64ByteArray = Base64.decode(stringAsByteArray, Base64.DEFAULT);
            return new String(base64ByteArray, CHARACTER_ENCODING);
        }
        catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }
    }
}
