/*
 * Stand-in for the Unity engine's UnityPlayerNativeActivity, the activity the Unity player runs
 * in (the Unity SDK is not served here): a plain Activity, so MainActivity runs under Robolectric.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
