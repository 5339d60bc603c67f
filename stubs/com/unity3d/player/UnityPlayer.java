// Stand-in for Unity's UnityPlayer (the engine's Java side, served by no registry): instead of
// delivering a message to a GameObject's method in the engine, it logs it (tag "Unity").
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
