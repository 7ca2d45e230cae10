// Stand-in for Tencent GDT's com.qq.gdt.action.ActionUtils (register/login conversion reports of
// an ad service, not served): nothing is reported; each call is written to the Android log with
// its values.
package com.qq.gdt.action;

import android.util.Log;

public class ActionUtils {

    private static final String TAG = "ActionUtils";

    public static void onRegister(String method, boolean isSuccess) {
        Log.i(TAG, "onRegister method=" + method + " success=" + isSuccess);
    }

    public static void onLogin(String method, boolean isSuccess) {
        Log.i(TAG, "onLogin method=" + method + " success=" + isSuccess);
    }
}
