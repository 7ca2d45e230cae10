/*
 * Lets a page request an email verification code: mbEmailCode checks connectivity, parses the JSON
 * argument and hands its username and email fields to PasswordApi.sendEmailCode, which reports the
 * outcome by toast.
 */
package com.elsavia.moduel.h5;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.elsavia.utils.NetworkUtils;

import org.json.JSONObject;

public class EmailCodeBridge extends BaseWebBridge {

	public EmailCodeBridge(Activity activity, WebView webView) {
		super(activity, webView);
	}

	@JavascriptInterface
	public void mbEmailCode(String json) {
		// Connectivity is checked before parsing, so an offline call reaches onNetworkError even
		// with malformed JSON. Unparseable input then returns silently without sending a request.
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			onNetworkError();
			return;
		}

		JSONObject data = parseJson(json);
		if (data == null)
			return;

		String username = getStringField(data, "username");
		String email = getStringField(data, "email");
		PasswordApi.sendEmailCode(username, email);
	}

	@Override
	@JavascriptInterface
	public void setStorage(String json) {
		super.setStorage(json);
	}

	@Override
	@JavascriptInterface
	public String getStorage(String key) {
		return super.getStorage(key);
	}
}
