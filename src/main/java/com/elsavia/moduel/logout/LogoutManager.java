/*
 * logout posts the passport userLogout request with the token, user id, account and account type
 * while a loading dialog is shown. It dismisses the dialog on either outcome and forwards the
 * result. When no user id is set, it reports success at once without a request. clearSession only
 * tears down local state: it stops the heartbeat, dismisses the float view and resets SdkContext.
 * logout does not call it, so a full logout needs both calls.
 */
package com.elsavia.moduel.logout;

import android.app.Activity;
import android.text.TextUtils;

import com.elsavia.http.HttpHelper;
import com.elsavia.http.RequestParams2;
import com.elsavia.http.ResultCallback;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.floatview.FloatViewManager;
import com.elsavia.moduel.game.HeartbeatScheduler;
import com.elsavia.utils.Validator;
import com.elsavia.widget.LoadingDialog2;

import org.json.JSONObject;

/**
 * 登出管理
 * 
 */
public class LogoutManager {
    /**
     * 调用登出接口
     */
    public static void logout(final Activity activity,
            final ResultCallback<String> callback) {
        SdkContext context = SdkContext.getInstance();

        // 尚未登录时，无需进行退出
        if (TextUtils.isEmpty(context.getUserId())) {
            // Reported as a success so callers handle "not logged in" the same as a finished
            // logout.
            if (null != callback) {
                callback.onSuccess(null);
            }
            return;
        }

        final LoadingDialog2 dialog = new LoadingDialog2(activity, "正在退出游戏");
        dialog.show();

        RequestParams2 params = new RequestParams2();
        params.setPassportUrl("login/userLogout");
        params.addTokenAndUserIdParams();

        String account = context.getAccount();
        // Same rule as at login: 2 for an account Validator accepts as a phone number, otherwise
        // 1.
        int type = Validator.isValidPhone(account) ? 2 : 1;
        params.putIntParam("ut", type);
        params.putParam("un", account);

        HttpHelper.postJson(params, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // Dismissed in both branches so the dialog never stays open after the request
                // ends.
                dialog.dismiss();
                if (null != callback) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(int errType, String errMsg) {
                dialog.dismiss();
                if (null != callback) {
                    callback.onError(errType, errMsg);
                }
            }
        });
    }

    /**
     * 仅销毁session（不调用logout接口）
     */
    public static void clearSession() {
        // 停掉登录心跳
        HeartbeatScheduler.stopHeartbeat(SdkContext.getInstance().getContext());
        FloatViewManager.dismissAndSaveFloat(true);
        // Runs last, after the heartbeat stop has read its context from the current SdkContext
        // instance.
        SdkContext.reset();
    }
}
