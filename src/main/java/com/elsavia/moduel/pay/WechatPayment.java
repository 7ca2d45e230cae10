/*
 * Static launcher only: it starts WechatPayActivity for a result and returns at once, and the
 * outcome comes back later in the activity's onActivityResult.
 */
package com.elsavia.moduel.pay;

import android.app.Activity;
import android.content.Intent;

import standin.WechatPayActivity;

/**
 * The other payment (types 23 and 26): starts the payment service for a result with the order's
 * token id. The game hands that result to CWSdk.handleCHPayStatus, which reports it through
 * PayManager.
 */
public class WechatPayment {

    /**
     * The requestCode that marks this payment's result when it returns to the activity.
     */
    public static final int REQUEST_CODE = 0x1a6;

    /**
     * price (yuan) goes along as the extra "price".
     */
    public static void pay(Activity activity, String tokenId, float price) {
        Intent intent = new Intent(activity, WechatPayActivity.class);
        intent.putExtra("token_id", tokenId);
        // price is put as a float extra, so the receiver has to read it with getFloatExtra.
        intent.putExtra("price", price);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
