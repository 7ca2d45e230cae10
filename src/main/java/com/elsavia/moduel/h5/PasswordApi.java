/*
 * Sends password-recovery requests to passport endpoints under passwd/. Each request is built as a
 * RequestParams2 with short parameter keys and posted through HttpHelper. The email-code call
 * reports its result itself by toast. The other three forward to an optional caller callback, and
 * the two verify calls discard the response JSON, passing null on success.
 */
package com.elsavia.moduel.h5;

import com.elsavia.http.HttpHelper;
import com.elsavia.http.RequestParams2;
import com.elsavia.http.ResultCallback;
import com.elsavia.local.SdkContext;
import com.elsavia.widget.ToastUtil;

import org.json.JSONObject;

public class PasswordApi {

	public static void sendEmailCode(String username, String email) {
		RequestParams2 rp = new RequestParams2();
		rp.setPassportUrl("passwd/mbEmailCode");
		// un carries the username and e the email. The toasts below show a success text, or a
		// failure text followed by the server's errorMsg.
		rp.putParam("un", username);
		rp.putParam("e", email);

		HttpHelper.postJson(rp, new ResultCallback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) {
				ToastUtil.show(SdkContext.getInstance().getContext(), "邮件发送成功");
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				ToastUtil.show(SdkContext.getInstance().getContext(),
						"邮件发送失败:" + errorMsg);
			}
		});
	}

	public static void verifySecurityQuestion(String username,
			String questionAnswer, String password,
			final ResultCallback<String> callback) {
		RequestParams2 rp = new RequestParams2();
		rp.setPassportUrl("passwd/verifyQuestion");
		rp.putParam("qa", questionAnswer);
		rp.putParam("pw", password);
		rp.putParam("un", username);

		HttpHelper.postJson(rp, new ResultCallback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) {
				// callback may be null, and the check lets callers ignore results. Success
				// forwards null because the response JSON is not used.
				if (callback != null)
					callback.onSuccess(null);
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				if (callback != null)
					callback.onError(errorCode, errorMsg);
			}
		});
	}

	public static void queryGateway(String username,
			final ResultCallback<String> callback) {
		RequestParams2 rp = new RequestParams2();
		rp.setPassportUrl("passwd/gateWay");
		rp.putParam("un", username);

		// Uses postString rather than postJson, so the raw response text reaches the callback
		// unparsed.
		HttpHelper.postString(rp, new ResultCallback<String>() {
			@Override
			public void onSuccess(String data) {
				if (callback != null)
					callback.onSuccess(data);
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				if (callback != null)
					callback.onError(errorCode, errorMsg);
			}
		});
	}

	public static void verifyMobileCode(String username, String mobileCode,
			String password, final ResultCallback<String> callback) {
		RequestParams2 rp = new RequestParams2();
		rp.setPassportUrl("passwd/mbVerifyMcode");
		rp.putParam("un", username);
		// ac carries the mobile code and pw the new password. As in verifySecurityQuestion,
		// success forwards null.
		rp.putParam("ac", mobileCode);
		rp.putParam("pw", password);

		HttpHelper.postJson(rp, new ResultCallback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) {
				if (callback != null)
					callback.onSuccess(null);
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				if (callback != null)
					callback.onError(errorCode, errorMsg);
			}
		});
	}
}
