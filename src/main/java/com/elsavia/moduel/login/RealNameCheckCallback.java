/*
 * Handles the real-name status answer, the last step of the login chain. An isShow value of "1"
 * opens a RealNameDialog, whose own callback finishes the login. Any other value, including an
 * absent one, or a request error reports success straight to the dialog's LoginCallBack. The four
 * fields carry the account, user id and token from checkRealName.
 */
package com.elsavia.moduel.login;

import com.elsavia.http.ResultCallback;
import com.elsavia.moduel.pay.RealNameDialog;

import java.util.Map;

public class RealNameCheckCallback implements ResultCallback<Map<String, String>> {

    public final BaseLoginDialog loginDialog;
    public final String account;
    public final String userId;
    public final String token;

    public RealNameCheckCallback(BaseLoginDialog dialog,
            String account, String userId, String token) {
        this.loginDialog = dialog;
        this.account = account;
        this.userId = userId;
        this.token = token;
    }

    @Override
    public void onSuccess(Map<String, String> result) {
        String isShow = result.get("isShow");
        if ("1".equals(isShow)) {
            RealNameDialog realNameDialog = new RealNameDialog(
                    loginDialog.activity, new RealNameVerifyCallback(this));
            realNameDialog.show();
        } else {
            if (loginDialog.callback != null) {
                loginDialog.callback.success(account, userId, token);
            }
        }
    }

    @Override
    public void onError(int errorCode, String error) {
        if (loginDialog.callback != null) {
            loginDialog.callback.success(account, userId, token);
        }
    }

}
