// Stand-in for Tencent GDT's com.qq.gdt.action.GDTAction (an ad conversion reporting service, not
// served): nothing is reported; each call is written to the Android log with its values.
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class GDTAction {

    private static final String TAG = "GDTAction";

    public static void init(Context context, String userActionSetId, String appSecretKey) {
        Log.i(TAG, "init userActionSetId=" + userActionSetId + " appSecretKey=" + appSecretKey);
    }

    public static void logAction(String actionType) {
        Log.i(TAG, "logAction " + actionType);
    }

    public static void logAction(String actionType, JSONObject actionParam) {
        Log.i(TAG, "logAction " + actionType + " " + actionParam);
    }
}
