/*
 * Static check of a response code against TOKEN_ERROR_CODE; only 401 counts as an expired token.
 */
package com.elsavia.http;

/**
 * Tells whether a server answer means the session token "t" has expired, in which case the
 * request is sent again after a token refresh.
 */
public class TokenErrorChecker {

	public static final int TOKEN_ERROR_CODE = 401;

	public static boolean isTokenError(int code, String msg) {
		return code == TOKEN_ERROR_CODE;
	}
}
