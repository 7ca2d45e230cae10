/*
 * Handles a page's gateway lookup: gateWay logs the raw JSON, extracts its username field and,
 * when online, passes it to PasswordApi.queryGateway with a ResultHandler. The storage calls are
 * re-exposed the same way as in the other bridges.
 */
package com.elsavia.moduel.h5;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.elsavia.utils.NetworkUtils;
import com.elsavia.utils.SdkLogger;

import org.json.JSONObject;

public class GatewayBridge extends BaseWebBridge {

	public final static String TAG = "c";

	public GatewayBridge(Activity activity, WebView webView) {
		super(activity, webView);
	}

	@JavascriptInterface
	public void gateWay(String json) {
		SdkLogger.logDebugScoped(TAG, "handleWebSubmit_" + json);
		handleSubmit(extractUsername(json));
	}

	private void handleSubmit(String username) {
		// Empty or unparseable input yields a null or empty username and returns here, before the
		// network check, so bad input never triggers onNetworkError.
		if (TextUtils.isEmpty(username))
			return;

		if (!NetworkUtils.isNetworkAvailable(activity)) {
			onNetworkError();
			return;
		}

		PasswordApi.queryGateway(username, new ResultHandler());
	}

	private String extractUsername(String json) {
		if (TextUtils.isEmpty(json))
			return null;

		JSONObject data = parseJson(json);
		if (data == null)
			return null;

		return getStringField(data, "username");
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
