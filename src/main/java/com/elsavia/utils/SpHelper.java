/*
 * Wraps two private SharedPreferences files, a general one for typed values and a push one for
 * push records. Every write goes through commitEditor, which commits synchronously on the calling
 * thread. The general accessors skip the write, or return the supplied default, when the context
 * is null. isKeyWithinHours combines getLong with a time check to tell whether a stored
 * millisecond timestamp is recent.
 */
package com.elsavia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.util.Map;

public class SpHelper {

	public static final String PREFS_NAME = "cwsdk_sp";
	public static final String PUSH_PREFS_NAME = "cwsdk_sp_push";
	
	public static void removePushKey(Context context, String key) {
		SharedPreferences prefs = getPushPrefs(context);
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.remove(key);
			commitEditor(editor);
		}
	}
	
	/**
	 * 推送
	 */
	public static Map<String, ?> getAllPushEntries(Context context) {
		SharedPreferences prefs = getPushPrefs(context);
		return prefs == null? null : prefs.getAll();
	}
	
	public static SharedPreferences getPushPrefs(Context context) {
		return context.getSharedPreferences(PUSH_PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	// 通用项
	public static SharedPreferences getPrefs(Context context) {
		if (context == null) {
			return null;
		}
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public static void putInt(Context context, String key, int value) {
		SharedPreferences prefs = getPrefs(context);
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.putInt(key, value);
			commitEditor(editor);
		}
	}
	
	public static void putLong(Context context, String key, long value) {
		SharedPreferences prefs = getPrefs(context);
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.putLong(key, value);
			commitEditor(editor);
		}
	}
	
	/**
	 * Stores badge_sound_timestamp under the key prefix_typeId: prefix "msg", typeId "7", badge
	 * "3" and sound "on" at time 1000 store "3_on_1000" under "msg_7". Nothing is written when
	 * prefix or badge is empty; typeId and sound are concatenated as given, so null becomes the
	 * text null.
	 */
	public static void putPushRecord(Context context, String prefix, String typeId, String badge, String sound) {
		if (TextUtils.isEmpty(prefix) || TextUtils.isEmpty(badge)) {
			return;
		}
		SharedPreferences prefs = getPushPrefs(context);
		if (prefs != null) {
			Editor editor = prefs.edit();
			badge = badge + "_" + sound + "_" + System.currentTimeMillis();
			editor.putString(prefix + "_" + typeId, badge);
			commitEditor(editor);
		}
	}
	
	// operations
	public static void putFloat(Context context, String key, float value) {
		SharedPreferences prefs = getPrefs(context);
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.putFloat(key, value);
			commitEditor(editor);
		}
	}
	
	public static long getLong(Context context, String key, long defValue) {
		SharedPreferences prefs = getPrefs(context);
		return prefs == null ? defValue : prefs.getLong(key, defValue);
	}
	
	public static void putString(Context context, String key, String value) {
		SharedPreferences prefs = getPrefs(context);
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.putString(key, value);
			commitEditor(editor);
		}
	}
	
	public static int getInt(Context context, String key, int defValue) {
		SharedPreferences prefs = getPrefs(context);
		return prefs == null ? defValue : prefs.getInt(key, defValue);
	}
	
	
	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences prefs = getPrefs(context);
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.putBoolean(key, value);
			commitEditor(editor);
		}
	}
	
	public static float getFloat(Context context, String key, float defValue) {
		SharedPreferences prefs = getPrefs(context);
		return prefs == null ? defValue : prefs.getFloat(key, defValue);
	}
	
	
	public static String getString(Context context, String key, String defVal) {
		SharedPreferences prefs = getPrefs(context);
		return prefs == null ? defVal : prefs.getString(key, defVal);
	}
	
	public static void removeKey(Context context, String key) {
		SharedPreferences prefs = getPrefs(context);
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.remove(key);
			commitEditor(editor);
		}
	}
	
	public static boolean getBoolean(Context context, String key, boolean defValue) {
		SharedPreferences prefs = getPrefs(context);
		return prefs == null ? defValue : prefs.getBoolean(key, defValue);
	}
	
	
	public static Map<String, ?> getAllEntries(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs == null? null : prefs.getAll();
	}
	
	public static void commitEditor(Editor editor) {
		// commit writes to disk before returning, and its boolean result is discarded.
		editor.commit();
	}
	
	/**
	 * Returns true only for a stored timestamp that is positive, not in the future and less than
	 * hoursForOne hours old; a missing key reads as 0 and gives false.
	 */
	public static boolean isKeyWithinHours(Context context, String key, int hoursForOne) {
		long unixRecord = getLong(context, key, 0);
		if (unixRecord > 0 && unixRecord <= System.currentTimeMillis()) {
			return isTimestampWithinHours(unixRecord, hoursForOne);
		}
		return false;
	}
	
	public static boolean isTimestampWithinHours(long timestamp, int hoursForOne) {
		long elapsed = System.currentTimeMillis() - timestamp;
		// The 1000L literal makes the final multiplication long; for hoursForOne 2 the limit is
		// 7,200,000 ms, so a record 1.5 hours old passes and one exactly 2 hours old fails.
		if (elapsed < hoursForOne * 60 * 60 * 1000L) {
			return true;
		}
		return false;
	}
	
}
