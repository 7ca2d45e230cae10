/*
 * Carries the arguments of one onlinePay call and acts on the server's check result. Depending on
 * that result it opens real-name certification, pays at once, or shows a limit notice and reports
 * failure. CertificationAdapter reads its public fields so that a finished certification can
 * resume the same payment.
 */
package com.elsavia.api;

import android.app.Activity;
import android.text.TextUtils;

import com.elsavia.http.ResultCallback;
import com.elsavia.moduel.account.LogoutDialog;
import com.elsavia.moduel.pay.RealNameDialog;

import java.util.Map;

public final class PayCheckCallback implements ResultCallback<Map<String, String>> {

    public final Activity activity;
    public final String productName;
    public final float price;
    public final int amount;
    public final String description;
    public final String extraInfo;
    public final PayCallBack payCallback;

    public PayCheckCallback(final Activity activity, final String productName, final float price, final int amount, final String description,
            final String extraInfo, final PayCallBack payCallback) {
        this.activity = activity;
        this.productName = productName;
        this.price = price;
        this.amount = amount;
        this.description = description;
        this.extraInfo = extraInfo;
        this.payCallback = payCallback;
    }

    @Override
    public void onSuccess(Map<String, String> result) {
        String isShow = result.get("isShow");//是否弹出实名认证;1:是
        String rechargeLimit = result.get("rechargeLimit");//充值限制;空或0：正常支付 1、2、3：对应的限制提示 其他：显示txt
        String txt = result.get("txt");//限制提示文案
        // Certification takes priority: rechargeLimit is then ignored and payCallback hears
        // nothing here, only later through CertificationAdapter.
        if ("1".equals(isShow)) {
            RealNameDialog dialog = new RealNameDialog(activity, new CertificationAdapter(this));
            dialog.show();
        } else {
            // e.g. isShow "0" with rechargeLimit null or "0" pays at once, while rechargeLimit "2"
            // shows the second notice and then reports failure.
            if (TextUtils.isEmpty(rechargeLimit) || "0".equals(rechargeLimit)) {
                CWSdk.pay(activity, productName, price, amount, description, extraInfo, payCallback);
            } else {
                if ("1".equals(rechargeLimit)) {
                    LogoutDialog dialog = new LogoutDialog(activity, 1, "根据《关于防止未成年人沉迷网络游戏的通知》规定网络游戏企业不得为<font color='#fdb23c'>未满8周岁</font>的用户提供游戏付费服务.");
                    dialog.show();
                } else if ("2".equals(rechargeLimit)) {
                    LogoutDialog dialog = new LogoutDialog(activity, 1, "根据《关于防止未成年人沉迷网络游戏的通知》<font color='#fdb23c'>8周岁以上未满16周岁的未成年人用户</font>单笔充值金额不得超过<font color='#fdb23c'>50元</font>人民币，每月充值金额累计不得超过<font color='#fdb23c'>200元</font>人民币。");
                    dialog.show();
                } else if ("3".equals(rechargeLimit)) {
                    LogoutDialog dialog = new LogoutDialog(activity, 1, "根据《关于防止未成年人沉迷网络游戏的通知》<font color='#fdb23c'>16周岁以上的未成年人用户</font>单笔充值金额不得超过<font color='#fdb23c'>100元</font>人民币，每月充值金额累计不得超过<font color='#fdb23c'>400元</font>人民币。");
                    dialog.show();
                } else {
                    LogoutDialog dialog = new LogoutDialog(activity, 1, txt);
                    dialog.show();
                }
                // Failure is reported right after the notice is shown, without waiting for the
                // dialog to close.
                if (payCallback != null) {
                    payCallback.failed("");
                }
            }
        }
    }

    @Override
    public void onError(int code, String error) {
        // A failed check never leads to a payment; the caller only gets the failure callback, with
        // no dialog shown.
        if (payCallback != null) {
            payCallback.failed("");
        }
    }
}
