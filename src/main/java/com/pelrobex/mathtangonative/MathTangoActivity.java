/*
 * Hosts the Unity player as the app's activity and gives other native code access to device
 * information and browser launching. onCreate publishes the activity through a static field that
 * getInstance returns, initializes ScreenUtils with it, and sends UnityBridge's deep-link notice;
 * onResume sends the same notice each time the activity comes to the front. The version, locale
 * and browser methods are instance methods reached through getInstance, so they can be used only
 * after onCreate has run.
 */
package com.pelrobex.mathtangonative;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.pelrobex.mathtangonative.psdk.infrastructure.Logger;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

/**
 * This class serves as the main entry point for the application, and it routes incoming messages
 * to the native Android Platform SDK and vice versa.
 */
public class MathTangoActivity extends UnityPlayerActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback
{
    //----------------------------------------
    //region Static Variables
    //----------------------------------------

    /**
     * The singleton instance of this activity.
     */
    private static MathTangoActivity instance = null;

    //endregion Static Variables


    //----------------------------------------
    //region Properties
    //----------------------------------------

    /**
     * Gets the singleton instance of this activity.
     * @return the singleton instance, or null if none
     */
    public static MathTangoActivity getInstance() {
        // The field stays null until onCreate runs and afterwards holds the most recently created
        // activity. UnityBridge dereferences it without a null check.
        return instance;
    }

    //endregion Properties


    //------------------------------------------------------------------------------------------------
    //region Activity Lifecycle Methods
    //------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The instance is assigned before super.onCreate, so getInstance already returns this
        // activity while the Unity superclass sets itself up.
        instance = this;
        super.onCreate(savedInstanceState);

        // Display metrics are captured once here, and ScreenUtils' scale and dialogs depend on
        // this call having happened.
        ScreenUtils.init(this);

        // Let Unity know that we may be launching with a deep link URL that we need to process.
        UnityBridge.notifyUnityOfPossibleDeepLink();
    }

    @Override
    protected void onResume() {
        // On first launch onResume runs right after onCreate, so a fresh start sends the deep-link
        // notice to Unity twice.
        super.onResume();

        // Let Unity know that we may be returning from the background with a waiting deep link URL.
        UnityBridge.notifyUnityOfPossibleDeepLink();
    }

    //endregion Activity Lifecycle Methods


    //------------------------------------------------------------------------------------------------
    //region UnityPlayerActivity Overrides
    //------------------------------------------------------------------------------------------------

    /**
     * Receives the permissions that the user has granted or declined; currently ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    //endregion UnityPlayerActivity Overrides


    //----------------------------------------
    //region Public APIs
    //----------------------------------------

    /**
     * Gets the version code
     * @return version code
     */
    public String getAppVersionCode()
    {
        // "--" is what the caller gets if the package lookup fails.
        String result = "--";

        try
        {
            // The int versionCode is turned into text; for example, a versionCode of 42 becomes
            // "42". Flag 0 asks for no extra package details.
            result = Integer.toString(
                    this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            // Ignore this; swallow this exception
        }

        return result;
    }

    /**
     * Gets the version name
     * @return a String with the app version name
     */
    public String getAppVersionName()
    {
        String result = "--";

        try
        {
            // The versionName from the manifest is returned as it is. If the lookup throws, "--"
            // stays.
            result = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            // Ignore this; swallow this exception
        }

        return result;
    }

    /**
     * Reads the user's locale from the app's context.
     *
     * @return a valid Locale instance if possible
     */
    public Locale getUserLocale() {
        // Reads the primary locale of the application's current resource configuration.
        // UnityBridge builds its locale code and number formatting from this value.
        return getApplicationContext().getResources().getConfiguration().locale;
    }

    /**
     * Opens the URL in a browser.
     *
     * @param url the URL to open
     * @return true if no exceptions were thrown, otherwise false
     */
    public boolean openBrowser(String url) {

        // Uri.parse does no validation, so a malformed or unhandled URL only fails when the
        // activity is started below.
        Uri urlUri = Uri.parse(url);

        // Create the intent that will be used to launch this URL
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, urlUri);

        // If no installed app can handle the URI, startActivity throws ActivityNotFoundException.
        // That exception, and any other, is logged and reported as false instead of reaching the
        // caller.
        try {
            startActivity(browserIntent);
            return true;
        } catch (Exception ex) {
            Logger.write("Error occurred when trying to launch the URL " + url, ex);
            return false;
        }
    }

    //endregion Public APIs
}
