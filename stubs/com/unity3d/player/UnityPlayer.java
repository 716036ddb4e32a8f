// Stand-in for Unity's player: Unity, the engine that hosts this code, is not rebuilt here.
// UnitySendMessage writes each message the app sends to Unity to the Android log (tag "Unity").
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "Unity";

    /**
     * Nothing is delivered to any GameObject, unlike Unity's.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
