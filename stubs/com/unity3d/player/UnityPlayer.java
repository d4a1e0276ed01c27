// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): there is no engine to
// take the message, so each delivery is logged.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
