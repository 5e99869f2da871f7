package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player: a message to the game is written to logcat under the
 * tag "Unity" as "object.method(message)", where tests and the start read it.
 */
public class UnityPlayer {
    /**
     * Unlike Unity, whose UnitySendMessage calls the method on the named GameObject, this stub
     * only logs it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
