package com.elsavia.moduel.pay;

import com.elsavia.api.PayCallBack;
import com.elsavia.local.LocalPrefs;
import com.elsavia.local.SdkContext;

/**
 * Routes a payment result to one of two one-shot callbacks, chosen by payMode.
 */
public class PayManager {

    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static int payMode;
    public static void setPayMode(int mode) {
        payMode = mode;
    }

    public static PayCallBack pendingCallback;
    public static String orderId;

    /**
     * The parameter orderId shadows the static field of the same name.
     */
    public static void onPayResult(String orderId, boolean state) {

        // Wallet and coupons are reloaded only when the SDK version equals this exact string.
        if (SdkContext.getInstance().getSdkVersion().equals("2008200"))
            PayApi.loadWalletAndCoupons(true);

        // Any payMode other than the two constants notifies nobody.
        if (payMode == MODE_FIRST)
            notifyPending(orderId, state);
        else if (payMode == MODE_SECOND)
            notifyDirect(orderId, state);
    }

    public static void setPendingCallback(PayCallBack payCallBack) {
        pendingCallback = payCallBack;
    }

    public static void setOrderId(String id) {
        orderId = id;
    }

    public static void notifyPending(String orderid, boolean state) {
        if (pendingCallback != null) {
            if (state) {
                // The success counter is increased before the callback runs.
                LocalPrefs.increaseAuthPay(SdkContext.getInstance().getContext());
                pendingCallback.success(orderid);
            } else {
                pendingCallback.failed(orderid);
            }
            // Both fields are cleared after one delivery, so a second result for the same payment
            // is ignored.
            pendingCallback = null;
            orderId = null;
        }
    }

    public static String getOrderId() {
        return orderId;
    }

    public static PayCallBack directCallback;

    public static void setDirectCallback(PayCallBack payCallBack) {
        directCallback = payCallBack;
    }

    public static void notifyDirect(String orderid, boolean state) {
        if (directCallback != null) {
            if (state)
                directCallback.success(orderid);
            else
                directCallback.failed(orderid);
            // Cleared after use, so each direct callback fires at most once.
            directCallback = null;
        }
    }
}
