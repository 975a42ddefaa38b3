/*
 * Writes debug messages to logcat under the fixed tag GHomeSDK.
 */
package com.ghomesdk.gameplus.log;

import android.util.Log;

public class LogDebugger {
    private static final String TAG = "GHomeSDK";

    public static void print(String msg) {
        Log.d(TAG, msg);
    }
}
