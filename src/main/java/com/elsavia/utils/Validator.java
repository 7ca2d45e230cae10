/*
 * Checks the format and length of form input; empty or null input fails every check.
 */
package com.elsavia.utils;

import android.text.TextUtils;

public class Validator {

	/**
	 * matches requires the whole string to fit, so a valid phone is exactly 11 digits starting
	 * with 1.
	 */
	public final static String PHONE_PATTERN = "[1]\\d{10}";
	
	public static boolean isValidPhone(String str) {
		if (TextUtils.isEmpty(str)) {
			return false;
		}
		return str.matches(PHONE_PATTERN);
	}
	
	public static boolean isValidPassword(String str) {
		return !TextUtils.isEmpty(str) && str.length() >= 6 && str.length() <= 16;
	}
	
	public static boolean isValidUsername(String str) {
		return !TextUtils.isEmpty(str) && str.length() >= 5 && str.length() <= 12;
	}

}
