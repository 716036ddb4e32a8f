// Stand-in for Unity's player activity: Unity, the engine that hosts this code, is not rebuilt here.
// It is a plain Activity, so that MathTangoActivity can run under Robolectric.
package com.unity3d.player;

import android.app.Activity;

/**
 * Creates no Unity player view, unlike Unity's.
 */
public class UnityPlayerActivity extends Activity {
}
