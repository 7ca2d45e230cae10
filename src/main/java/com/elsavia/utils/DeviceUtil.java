/*
 * Static helpers in two groups: device identifiers read from the system, which return "" instead
 * of failing where they can, and random values for quick registration drawn from one shared
 * SecureRandom. generateDeviceNo gives a new value on every call, so a caller has to store it to
 * keep it.
 */
package com.elsavia.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elsavia.local.SdkContext;

import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.UUID;

/**
 * 设备信息与本地生成的账号、密码
 */
public class DeviceUtil {

	public static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
	public static final String LETTERS_AND_DIGITS = "abcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * Shared by randomString for every generated account and password.
	 */
	public static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 设备IMEI，未授予READ_PHONE_STATE或系统不允许读取时为""
	 */
	@SuppressWarnings("deprecation")
	public static String getImei(Context context) {
		// Checked first, so the no-permission case returns without touching TelephonyManager.
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return "";
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can itself return null on devices without telephony, and that null is
			// returned as is.
			return tm == null ? "" : tm.getDeviceId();
		} catch (SecurityException e) {
			// Android 10及以上普通应用不能读取IMEI
			return "";
		}
	}

	/**
	 * 设备序列号，系统不提供时为""
	 */
	@SuppressWarnings("deprecation")
	public static String getSerialNumber() {
		String serial = Build.SERIAL;
		// Build.UNKNOWN is the platform's placeholder for an unavailable value; it becomes "" to
		// match the other getters.
		return Build.UNKNOWN.equals(serial) ? "" : serial;
	}

	public static String getAndroidId() {
		// Unlike generateDeviceNo, this uses the Context held by SdkContext, so that Context has
		// to be stored before this is called.
		Context context = SdkContext.getInstance().getContext();
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * wlan0的MAC地址，读取不到时为""
	 */
	public static String getMacAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Only wlan0 is used: the first match decides, and if it has no hardware address
				// the result is "" without looking further.
				if (!"wlan0".equalsIgnoreCase(ni.getName())) {
					continue;
				}
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					return "";
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0) {
						sb.append(":");
					}
					// Each byte becomes two lowercase hex digits joined by colons, so six bytes
					// give 17 characters.
					sb.append(String.format("%02x", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			SdkLogger.logError("getMacAddress:" + e.getMessage());
		}
		return "";
	}

	/**
	 * 当前时间，单位秒
	 */
	public static String getTimestamp() {
		// Whole seconds, truncated, e.g. 5999 ms gives "5".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * 新的设备号：Android ID与随机UUID的MD5
	 */
	public static String generateDeviceNo(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The random UUID makes every call return a different value, even on the same device; the
		// Android ID only adds device-specific input.
		return CryptoUtils.md5String(androidId + UUID.randomUUID().toString());
	}

	/**
	 * 网络运营商代码(MCC+MNC)，没有时为""
	 */
	public static String getNetworkOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? "" : tm.getNetworkOperator();
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 快速注册的默认密码：8位小写字母和数字
	 */
	public static String getDefaultPassword() {
		return randomString(LETTERS_AND_DIGITS, 8);
	}

	/**
	 * 快速注册的账号：字母开头共10位，不会是手机号
	 */
	public static String generateAccount() {
		// The first character is always a letter, so the 10 characters are never all digits; that
		// allows 26 × 36^9 accounts.
		return randomString(LETTERS, 1) + randomString(LETTERS_AND_DIGITS, 9);
	}

	private static String randomString(String chars, int length) {
		StringBuilder sb = new StringBuilder(length);
		// nextInt(chars.length()) gives an index from 0 to length-1, so each character is chosen
		// uniformly from chars.
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
