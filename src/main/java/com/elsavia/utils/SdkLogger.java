/*
 * Prefixes log messages and sends them to Android's Log under one fixed tag, at debug or error
 * level. Empty messages are dropped, and a non-empty scope is inserted after the prefix, so
 * logErrorScoped("net", "fail") logs "cwsdk_net_fail".
 */
package com.elsavia.utils;

import android.text.TextUtils;
import android.util.Log;

public class SdkLogger {

	public static final String LOG_TAG = "cwsdk_log_tag";
    public static final boolean DEBUG_ENABLED = true;
    public static final String LOG_PREFIX = "cwsdk_";
	
	public static void logDebugScoped(String scope, String log) {
		logScoped(Log.DEBUG, scope, log);
	}
	
	public static void logErrorScoped(String scope, String log) {
		logScoped(Log.ERROR, scope, log);
	}
	
	public static void logDebug(String log) {
		logDebugScoped("", log);
	}
	
	public static void logError(String log) {
		logErrorScoped("", log);
	}
	
	private static void logScoped(int level, String scope, String log) {
        if (TextUtils.isEmpty(log)) {
            return;
        }
		String extraScope = TextUtils.isEmpty(scope)? "" : scope + "_";
		if (DEBUG_ENABLED) {
			switch (level) {
				case Log.ERROR:
					Log.e(LOG_TAG, LOG_PREFIX + extraScope + log);
					break;
				case Log.DEBUG:
					Log.d(LOG_TAG, LOG_PREFIX + extraScope + log);
					break;
				// Levels other than ERROR and DEBUG produce no output.
				default:
					break;
			}
		}
	}
	
}
