// Stand-in for the ByteDance AppLog SDK's com.bytedance.applog.GameReportHelper (game event
// reporting of an ad and analytics service, not served): nothing is reported; each call is
// written to the Android log with its values.
package com.bytedance.applog;

import android.util.Log;

public class GameReportHelper {

    private static final String TAG = "GameReportHelper";

    public static void onEventRegister(String method, boolean isSuccess) {
        Log.i(TAG, "onEventRegister method=" + method + " success=" + isSuccess);
    }

    public static void onEventUpdateLevel(int level) {
        Log.i(TAG, "onEventUpdateLevel level=" + level);
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId, int contentNumber,
            String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        Log.i(TAG, "onEventPurchase contentType=" + contentType + " contentName=" + contentName + " contentId="
                + contentId + " contentNumber=" + contentNumber + " paymentChannel=" + paymentChannel
                + " currency=" + currency + " success=" + isSuccess + " amount=" + currencyAmount);
    }
}
