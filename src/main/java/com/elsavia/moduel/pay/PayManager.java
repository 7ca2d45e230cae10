/*
 * Static hub that routes a finished payment to one of two callbacks chosen by payMode, which
 * callers set beforehand together with the matching callback. A stored callback is cleared once it
 * fires, so a later result with no new callback set is dropped.
 */
package com.elsavia.moduel.pay;

import com.elsavia.api.PayCallBack;
import com.elsavia.local.LocalPrefs;
import com.elsavia.local.SdkContext;

public class PayManager {

    public static final int MODE_PENDING = 0;
    public static final int MODE_DIRECT = 1;
    public static int payMode;
    public static void setPayMode(int mode) {
        payMode = mode;
    }

    public static PayCallBack pendingCallback;
    public static String orderId;

    public static void onPayResult(String result, boolean state) {

        // When the SDK version equals this fixed value, the wallet and coupons are reloaded before
        // any callback runs.
        if (SdkContext.getInstance().getSdkVersion().equals("2008200"))
            PayApi.loadWalletAndCoupons(true);

        // A payMode other than the two constants notifies nobody.
        if (payMode == MODE_PENDING)
            notifyPending(result, state);
        else if (payMode == MODE_DIRECT)
            notifyDirect(result, state);
    }

    public static void setPendingCallback(PayCallBack payCallBack) {
        pendingCallback = payCallBack;
    }

    public static void setOrderId(String id) {
        orderId = id;
    }

    public static void notifyPending(String result, boolean state) {
        if (pendingCallback != null) {
            if (state) {
                // Only successful payments increase the auth-pay count.
                LocalPrefs.increaseAuthPay(SdkContext.getInstance().getContext());
                pendingCallback.success(result);
            } else {
                pendingCallback.failed(result);
            }
            pendingCallback = null;
            // orderId is cleared only here, after a pending callback has fired; notifyDirect
            // leaves it set.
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

    public static void notifyDirect(String result, boolean state) {
        if (directCallback != null) {
            if (state)
                directCallback.success(result);
            else
                directCallback.failed(result);
            directCallback = null;
        }
    }
}
