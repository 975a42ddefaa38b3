/*
 * Tells whether the device has no usable network.
 */
package com.tellanix.ghomelog.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

	/**
	 * True when there is no active network or it is not connected.
	 */
	public static boolean isOffline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as offline, the same as having no active network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info == null || !info.isConnected();
	}
}
