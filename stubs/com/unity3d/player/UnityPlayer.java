/*
 * Stand-in for Unity's UnityPlayer, the game's receiving end of UnitySendMessage. The engine is
 * not here: each message is logged under one tag, so that the example and the tests see what
 * reached the game.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
