/*
 * Answers connectivity questions from the platform's active network. Both public methods go
 * through getActiveNetwork, so a null context, a missing ConnectivityManager or no active network
 * all read as not connected.
 */
package com.elsavia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	@SuppressWarnings("deprecation")
	private static NetworkInfo getActiveNetwork(Context context) {
		// After the session is cleared SdkContext has no context: no network can be known then
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService can return null; that case falls through to the same null result as
		// having no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// isConnected rather than mere presence, so a network that exists but is still connecting
		// counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * 当前连接的网络类型，如"WIFI"、"MOBILE"，未连接时为""
	 */
	@SuppressWarnings("deprecation")
	public static String getNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || !info.isConnected()) {
			return "";
		}
		return info.getTypeName();
	}
}
