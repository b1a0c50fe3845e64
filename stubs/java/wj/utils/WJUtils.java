/*
 * Stand-in for the game engine's bridge (Cocos or Unity), which cannot be had here. Each message
 * for the engine is logged on one line under the tag "WJUtils" as "<id> <flag> <params>" (flag
 * "unity" for the Unity-only calls); the engine console (stubs/console) prints these lines.
 */
package wj.utils;

import android.util.Log;

public class WJUtils {
    public static final String TAG = "WJUtils";

    public static void sendMessageToCpp(int id, String params) {
        sendMessageToCpp(id, 0, params);
    }

    public static void sendMessageToCpp(int id, int flag, String params) {
        Log.i(TAG, id + " " + flag + " " + params);
    }

    public static void sendMessageToCppOnlyUnity(int id, String params) {
        Log.i(TAG, id + " unity " + params);
    }
}
