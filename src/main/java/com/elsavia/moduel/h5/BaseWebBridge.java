/*
 * create picks a bridge subclass from the page's file name. The shared methods read and write
 * H5Storage, parse JSON and show errors. ResultHandler turns a gateway answer into a call of the
 * page's onResult. Anything that touches views, toasts or the activity is posted with
 * runOnUiThread.
 */
package com.elsavia.moduel.h5;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.elsavia.http.ResultCallback;
import com.elsavia.utils.JsonUtils;
import com.elsavia.utils.SdkLogger;
import com.elsavia.widget.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Base of the objects a local page reaches under its own name (the page's file name). Pages call
 * the bridge on a background thread, so everything shown goes through the activity's UI thread.
 */
public class BaseWebBridge {

	/**
	 * Tag passed to SdkLogger.logErrorScoped when a JSON parse fails.
	 */
	public static final String TAG = "h";

	// Local pages (file name without ".html") and the bridge each one gets.
	public static final String PAGE_FORGET_PWD = "ForgetPwd";
	public static final String PAGE_FIND_PWD_WAY = "FindPwdWay";
	public static final String PAGE_FIND_PWD_EMAIL = "FindPwdEmail";
	public static final String PAGE_FIND_PWD_QUESTION = "FindPwdQuestion";

	// The page function that receives a gateway answer (the server's JSON text).
	public static final String JS_RESULT_FUNCTION = "onResult";

	/**
	 * Both are set once in the constructor: the activity supplies runOnUiThread and finish, and
	 * the WebView receives the onResult calls.
	 */
	public Activity activity;
	public WebView webView;

	public BaseWebBridge(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	/**
	 * Picks the bridge for a local page, or null for a page that has none.
	 */
	public static BaseWebBridge create(String fileName, Activity activity, WebView webView) {
		// Names are matched exactly, case included; any other name, null among them, gets no
		// bridge.
		if (PAGE_FORGET_PWD.equals(fileName))
			return new GatewayBridge(activity, webView);
		if (PAGE_FIND_PWD_WAY.equals(fileName))
			return new BasicBridge(activity, webView);
		if (PAGE_FIND_PWD_EMAIL.equals(fileName))
			return new EmailCodeBridge(activity, webView);
		if (PAGE_FIND_PWD_QUESTION.equals(fileName))
			return new PasswordResetBridge(activity, webView);
		return null;
	}

	/**
	 * Stores every key of a JSON object, e.g. {"username":"abc"}, as text in H5Storage.
	 */
	@JavascriptInterface
	public void setStorage(String json) {
		JSONObject data = parseJson(json);
		if (data == null)
			return;
		// Empty or invalid json has already returned before storage is touched; stored keys that
		// are absent from this object keep their values.
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			H5Storage.putStorage(key, JsonUtils.optString(data, key));
		}
	}

	/**
	 * Callable from the page; it reads back what setStorage wrote.
	 */
	@JavascriptInterface
	public String getStorage(String key) {
		return H5Storage.getStorage(key);
	}

	/**
	 * Null for empty or unparsable text.
	 */
	public JSONObject parseJson(String json) {
		if (TextUtils.isEmpty(json))
			return null;
		try {
			// org.json throws JSONException for text that is not a single object, such as an
			// array; the error is logged under TAG and does not reach the page.
			return new JSONObject(json);
		} catch (JSONException e) {
			SdkLogger.logErrorScoped(TAG, "parseJson:" + e.getMessage());
			return null;
		}
	}

	/**
	 * A missing key gives "".
	 */
	public String getStringField(JSONObject data, String key) {
		return JsonUtils.optString(data, key);
	}

	public void onNetworkError() {
		showError("请检查您当前的网络");
	}

	/**
	 * Can be called from any thread, because the toast is posted to the UI thread.
	 */
	public void showError(final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtil.show(activity, message);
			}
		});
	}

	/**
	 * The "msg" of a JSON error answer, the text itself otherwise, and a general message for none.
	 */
	public String parseErrorMessage(String errorMsg) {
		if (TextUtils.isEmpty(errorMsg))
			return "操作失败,请稍后重试";
		// Example: {"code":1,"msg":"wrong code"} gives "wrong code"; {"code":1} has no msg, so the
		// raw text itself is returned.
		if (errorMsg.trim().startsWith("{")) {
			String msg = getStringField(parseJson(errorMsg), "msg");
			if (!TextUtils.isEmpty(msg))
				return msg;
		}
		return errorMsg;
	}

	/**
	 * Posted the same way as showError, so a page can close its screen from the thread it calls
	 * on.
	 */
	public void finishActivity() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		});
	}

	/**
	 * Hands the gateway answer back to the page as onResult("<answer text>"); an error is shown.
	 */
	public class ResultHandler implements ResultCallback<String> {

		@Override
		public void onSuccess(final String result) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// JSONObject.quote wraps the answer in double quotes and escapes quotes,
					// backslashes and line breaks, so any server text lands in the script as one
					// string literal; onResult receives the raw text and has to parse it itself.
					webView.loadUrl("javascript:" + JS_RESULT_FUNCTION + "("
							+ JSONObject.quote(result) + ")");
				}
			});
		}

		@Override
		public void onError(int code, String errorMessage) {
			// Only the message is used; the code is dropped, and the page's onResult is not
			// called.
			showError(parseErrorMessage(errorMessage));
		}
	}
}
