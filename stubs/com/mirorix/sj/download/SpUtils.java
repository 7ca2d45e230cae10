// Stand-in for the host SDK's com.mirorix.sj.download.SpUtils (the host SDK is not served): the
// host's stored values, a SharedPreferences file named "sjsdk_sp" (e.g. the KSSDK_channel_id,
// KSSDK_currency_type and KSSDK_game_id of a channel).
package com.mirorix.sj.download;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {

    public static final String PREFS_NAME = "sjsdk_sp";

    private final SharedPreferences preferences;

    private SpUtils(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SpUtils getInstance(Context context) {
        return new SpUtils(context);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
