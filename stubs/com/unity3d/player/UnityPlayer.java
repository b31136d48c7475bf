/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer. Unity is the host that loads this plug-in
 * and is not rebuilt here: this class holds only the members the plug-in calls, so that its code
 * compiles and runs under Robolectric.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    /** The activity the game runs in; the host sets it. */
    public static Activity currentActivity;

    /** Logs each message under TAG as "gameObject.method message", where ShadowLog keeps it. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs here; in Unity the message reaches the named game object's method.
        Log.i(TAG, gameObject + "." + method + " " + message);
    }
}
