/*
 * Holds static display information captured from the main activity and offers helpers for asset
 * scaling, resource choice, image bounds and simple dialogs. init must run first: it stores the
 * activity and fills the DisplayMetrics that getDeviceScale reads, and the dialog methods use the
 * stored activity as their context. getDeviceScale derives one scale factor by comparing the
 * screen size with a 1152 by 768 design frame, then caches it for the rest of the process.
 */
package com.pelrobex.mathtangonative;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Helper class for dealing with screen resolutions and simple dialogs.
 */
public class ScreenUtils {

    //----------------------------------------
    //region Static Variables
    //----------------------------------------

    /**
     * The display metrics; used to get pixel density.
     */
    private static DisplayMetrics dm;

    /**
     * The raw device scale, as a ratio of the video resolution.
     */
    private static float deviceScale = 0;

    /**
     * A reference to the main Android activity for the game.
     */
    private static Activity mainActivity;

    /**
     * The raw pixel width of an HD video frame.
     */
    public static final int videoWidth = 1152;

    /**
     * The raw pixel height of an HD video frame.
     */
    public static final int videoHeight = 768;

    //endregion Static Variables


    //----------------------------------------
    //region Properties
    //----------------------------------------

    /**
     * Gets the device scale. In other words, how much bigger or smaller the display is on this device
     * than what the game assets were designed for (runtime constant).
     *
     * @return the device scale (i.e. if greater than 1, the screen is bigger; if less than 1, the screen is smaller)
     */
    public static float getDeviceScale() {

        // Zero marks the scale as not yet computed, so it is derived on the first call and cached.
        // init must have run, because dm is dereferenced here. The base scale is the larger of the
        // width and height ratios; for example, 1920x1080 gives max(1920/1152, 1080/768) =
        // max(1.667, 1.406) = 1.667.
        if (deviceScale == 0) {
            deviceScale = Math.max((float) dm.widthPixels / (float) videoWidth, (float) dm.heightPixels / (float) videoHeight);  //16:9
            // if screen dimension is higher than 16:9
            float ratio = (float) dm.heightPixels / (float) dm.widthPixels;
            // Only screens wider than 16:9 are reduced, and the scale shrinks by half of the
            // aspect ratio's shortfall. For 2400x1080, the ratio 0.45 is 0.8 of 0.5625, so the
            // factor is 1 - 0.2*0.5 = 0.9 and the scale of 2.083 becomes 1.875. A 1920x1080 screen
            // sits exactly at 9/16 and is left alone.
            if (ratio < 9f / 16f) {
                // The right side mixes in a double, and the compound assignment narrows the
                // product back to float.
                deviceScale *= 1 - (1 - ratio / (9f / 16f)) * 0.5;
            }
        }

        // dm is not refreshed after init, so a rotation or resize after the first call leaves this
        // cached value unchanged.
        return deviceScale;
    }

    //endregion Properties


    //----------------------------------------
    //region Methods
    //----------------------------------------

    /**
     * Initialize the display metrics.
     * @param mainActivity - the main activity receiver
     */
    public static void init(Activity mainActivity) {
        // A later call replaces the stored activity and metrics but does not reset a device scale
        // that has already been cached.
        ScreenUtils.mainActivity = mainActivity;
        dm = new DisplayMetrics();
        // getMetrics fills dm in place with the display's current size in pixels and its density.
        ScreenUtils.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    /**
     * Gets the main activity.
     * @return the main activity
     */
    public static Activity getMainActivity() {
        return mainActivity;
    }

    /**
     * Gets the raw display metrics logged in when initializing the class.
     * @return the display metrics object
     */
    public static DisplayMetrics getDisplayMetrics() {
        return dm;
    }

    /**
     * Given an SD and an HD resource id, return the one to use.
     */
    public static int useRes(int sd, int hd) {

        // isHD returns false, so the sd id is always the one returned.
        return (isHD()) ? hd : sd;  // load according to HD or SD
    }

    //endregion Methods


    //----------------------------------------
    //region MessageBoxes
    //----------------------------------------

    /**
     * Implementation of MessageBox on Android.
     */
    public static void MessageBox(String msg, String detail)
    {
        // The stored main activity is the dialog's context, so init must have run first.
        AlertDialog.Builder bl = new AlertDialog.Builder(mainActivity);
        bl.setTitle(msg);
        // A null listener means the ok button only dismisses the dialog.
        bl.setPositiveButton("ok", null);
        bl.setIcon(android.R.drawable.ic_dialog_info);
        bl.setMessage(detail);
        bl.show();
    }


    //----------------------------------------
    //region Event Handlers
    //----------------------------------------

    /**
     * Callback interface for the question box.
     */
    public interface OnQuestionBox {

        /**
         * The callback method for when the user clicks "Yes"
         */
        void clickYes();

        /**
         * The callback method for when the user clicks "No"
         */
        void clickNO();
    }

    //endregion Event Handlers


    //----------------------------------------
    //region Other Methods
    //----------------------------------------

    /**
     * Input params for question box. And call onQuestionBox based on the user's response
     * @param title title of the box
     * @param message message body of the box
     * @param onQuestionBox event handlers for yes or no
     */
    public static void QuestionBox(String title, String message, final  OnQuestionBox onQuestionBox)
    {
        // As in MessageBox, the dialog is tied to the activity stored by init.
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // A null onQuestionBox turns both buttons into plain dismiss buttons.
                if(onQuestionBox != null)
                {
                    onQuestionBox.clickYes();
                }
            }
        });
        builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                if(onQuestionBox != null)
                {
                    onQuestionBox.clickNO();
                }
            }
        });
        // show returns at once, and the answer arrives later through the callbacks. Dismissing the
        // dialog any other way, such as with the back key, calls neither callback.
        builder.show();
    }

    //endregion Other Methods


    //----------------------------------------
    //region Public Methods
    //----------------------------------------

    /**
     * Determines if we're loading HD or SD assets.
     * @return TRUE if we should load HD assets, otherwise false (we should load SD assets)
     */
    public static boolean isHD() {
        return false;  // for now, always load SD
    }

    //endregion Public Methods


    /**
     * Get raw image dimensions without falling prey to OutOfMemory errors.
     */
    public static BitmapFactory.Options getImageBounds(Resources res, int resID) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Set inJustDecodeBounds to true
        // this will allow us to decode the image only partially
        opt.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeResource allocates no pixels and returns null. It
        // still fills outWidth, outHeight and outMimeType of opt, which the caller reads from the
        // returned options.
        BitmapFactory.decodeResource(res, resID, opt);
        return opt;
    }

    /**
     * A simple class for getting the dimensions of images.
     */
    public static class Size {

        /**
         * The width in pixels.
         */
        int x;

        /**
         * The height in pixels.
         */
        int y;
    }

    //endregion MessageBoxes
}
