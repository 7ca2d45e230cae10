/*
 * One task per code request: doInBackground calls PhoneVerifyApi, and onPostExecute shows a toast
 * and passes the result, or the code and message, from RequestSyncResult to the callback if there
 * is one.
 */
package com.elsavia.moduel.phone;

import android.app.Activity;

import com.elsavia.base.BackgroundTask;
import com.elsavia.http.RequestSyncResult;
import com.elsavia.http.ResultCallback;
import com.elsavia.widget.ToastUtil;

/**
 * 申请短信验证码：在后台线程调用 PhoneVerifyApi.requestAuthCode，结果在主线程提示并回调。
 * type 同 requestAuthCode：1 注册登录，2 绑定手机，3 找回密码。
 */
public class SmsCodeRequest extends BackgroundTask<RequestSyncResult<String>> {

    public Activity activity;
    public String phone;
    public int type;
    public ResultCallback<String> callback;

    public SmsCodeRequest(Activity activity, String phone, int type, ResultCallback<String> callback) {
        this.activity = activity;
        this.phone = phone;
        this.type = type;
        this.callback = callback;
    }

    /**
     * Nothing to prepare; the fields set in the constructor are all the request needs.
     */
    @Override
    public void onPreExecute() {
    }

    @Override
    public RequestSyncResult<String> doInBackground() {
        return PhoneVerifyApi.requestAuthCode(phone, type);
    }

    @Override
    public void onPostExecute(RequestSyncResult<String> result) {
        // The toast is shown before the callback on success and on failure alike, so the caller
        // doesn't have to show its own.
        if (result.isSuccess()) {
            ToastUtil.show(activity, "发送成功");
            if (callback != null) {
                callback.onSuccess(result.result);
            }
        } else {
            ToastUtil.show(activity, "发送失败:" + result.message);
            if (callback != null) {
                // The server's resultCode and message are passed on unchanged, so callers can tell
                // failures apart by code.
                callback.onError(result.resultCode, result.message);
            }
        }
    }
}
