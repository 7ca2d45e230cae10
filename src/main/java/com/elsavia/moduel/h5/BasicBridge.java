/*
 * Exposes the inherited setStorage and getStorage calls to page JavaScript; each override carries
 * @JavascriptInterface and passes its argument unchanged to BaseWebBridge.
 */
package com.elsavia.moduel.h5;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class BasicBridge extends BaseWebBridge {

	public BasicBridge(Activity activity, WebView webView) {
		super(activity, webView);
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
