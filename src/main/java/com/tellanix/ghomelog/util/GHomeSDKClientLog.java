/*
 * Passes messages to logcat at debug, warning or error level under the caller's tag.
 */
package com.tellanix.ghomelog.util;

import android.util.Log;

public class GHomeSDKClientLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
