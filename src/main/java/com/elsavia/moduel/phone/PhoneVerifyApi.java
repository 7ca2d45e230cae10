/*
 * Sends passport requests for SMS verification codes used in phone binding, registration and
 * password recovery. sendBindVerifyCode posts asynchronously and only signals success or error to
 * its callback. requestAuthCode picks an endpoint by type, waits for the response and folds it
 * into a RequestSyncResult of String.
 */
package com.elsavia.moduel.phone;

import com.elsavia.http.HttpHelper;
import com.elsavia.http.RequestParams2;
import com.elsavia.http.RequestSyncResult;
import com.elsavia.http.ResultCallback;
import com.elsavia.utils.JsonUtils;

import org.json.JSONObject;

/**
 * 手机号绑定和找回密码验证相关
 */

public class PhoneVerifyApi {

    /**
     * @param phoneNum
     * @param callback
     * @description 绑定手机号发送验证码
     */
    public static void sendBindVerifyCode(String phoneNum, final ResultCallback<String> callback) {
        RequestParams2 requestParams = new RequestParams2();

        requestParams.setPassportUrl("user/bindVerifyCode");

        requestParams.addTokenAndUserIdParams();
        //手机号
        requestParams.putParam("ac", phoneNum);

        HttpHelper.postJson(requestParams, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                if (callback != null) {
                    // The response body is discarded, so callers only learn that the send
                    // succeeded.
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(int error, String msg) {
                if (callback != null) {
                    callback.onError(error, msg);
                }
            }
        });
    }


    /**
     * 同步申请验证码
     *
     * @param userAccount
     * @param type
     */
    public static RequestSyncResult<String> requestAuthCode(String userAccount, int type) {

        RequestParams2 requestParams = new RequestParams2();
        // Type 1 targets register/authCode with platform, device and sid/gv params and the account
        // as un. Type 2 targets user/bindAuthCode with token and user id and the account as bm.
        // Type 3 targets passwd/mbMobileCode with just un.
        if (type == 1) {
            requestParams.setPassportUrl("register/authCode");
            requestParams.addPlatformParam();
            requestParams.addDeviceNo();
            requestParams.addSidAndGvParams(true, false);
            requestParams.putParam("un", userAccount);
        } else if (type == 2) {
            requestParams.setPassportUrl("user/bindAuthCode");
            requestParams.addTokenAndUserIdParams();
            requestParams.putParam("bm", userAccount);
        } else if (type == 3) {

            requestParams.setPassportUrl("passwd/mbMobileCode");
            requestParams.putParam("un", userAccount);
        }
        RequestSyncResult<String> returnResult = new RequestSyncResult<>();
        RequestSyncResult<JSONObject> requestSyncResult = HttpHelper.postSync(requestParams);
        // Code and message are copied whatever the outcome, so a caller can show the server's
        // message on failure. result stays null unless the request succeeded and returned a body.
        returnResult.resultCode = requestSyncResult.resultCode;
        returnResult.message = requestSyncResult.message;
        returnResult.result = null;

        if (requestSyncResult.isSuccess()) {

            JSONObject jsonObject = requestSyncResult.result;
            if (jsonObject != null) {

                // The String result is whatever JsonUtils.getUserId extracts from the response
                // body.
                String resultText = JsonUtils.getUserId(jsonObject);
                returnResult.result = resultText;
            }
        }
        return returnResult;
    }
}
