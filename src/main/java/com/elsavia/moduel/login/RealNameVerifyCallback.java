/*
 * Finishes the login after the real-name dialog, using the account, user id and token held by the
 * RealNameCheckCallback. Completed verification reports success, while cancellation shows a toast
 * and reports failure. Both do nothing when no LoginCallBack is set.
 */
package com.elsavia.moduel.login;

import com.elsavia.moduel.pay.CertificationCallback;
import com.elsavia.widget.ToastUtil;

public class RealNameVerifyCallback implements CertificationCallback {

    public final RealNameCheckCallback checkCallback;

    public RealNameVerifyCallback(RealNameCheckCallback checkCallback) {
        this.checkCallback = checkCallback;
    }

    @Override
    public void success() {
        if (checkCallback.loginDialog.callback != null) {
            checkCallback.loginDialog.callback.success(
                    checkCallback.account, checkCallback.userId, checkCallback.token);
        }
    }

    @Override
    public void onCancelled() {
        if (checkCallback.loginDialog.callback != null) {
            ToastUtil.show(checkCallback.loginDialog.activity, "需实名认证后，才可进入游戏");
            checkCallback.loginDialog.callback.failed("未完成实名认证");
        }
    }

}
