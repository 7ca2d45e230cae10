/*
 * Lets a page reset a password by answering a security question. verifyQuestion reads username,
 * question_answer and passwd from the JSON and sends them as un, qa and pw through
 * PasswordApi.verifySecurityQuestion. Success shows a toast and finishes the activity, while
 * failure shows the parsed server message.
 */
package com.elsavia.moduel.h5;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.elsavia.http.ResultCallback;
import com.elsavia.utils.NetworkUtils;
import com.elsavia.widget.ToastUtil;

import org.json.JSONObject;

public class PasswordResetBridge extends BaseWebBridge {

	public PasswordResetBridge(Activity activity, WebView webView) {
		super(activity, webView);
	}

	@JavascriptInterface
	public void verifyQuestion(String json) {
		// An offline call stops at onNetworkError. Malformed JSON returns silently, with no
		// request and no message.
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			onNetworkError();
			return;
		}

		JSONObject data = parseJson(json);
		if (data == null)
			return;

		String username = getStringField(data, "username");
		String questionAnswer = getStringField(data, "question_answer");
		String password = getStringField(data, "passwd");

		PasswordApi.verifySecurityQuestion(username, questionAnswer, password,
				new ResultCallback<String>() {
					@Override
					public void onSuccess(String data) {
						ToastUtil.show(activity, "密码重置成功");
						finishActivity();
					}

					@Override
					public void onError(int errorCode, String errorMsg) {
						// errorMsg is passed through parseErrorMessage before display rather than
						// shown raw.
						showError(parseErrorMessage(errorMsg));
					}
				});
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
