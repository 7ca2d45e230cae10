// Stand-in for the host SDK's log (com.mirorix.sj.log.Log; the host SDK is not served): the host's
// own log, open from init(context) to destory(). While open, messages go to the Android log;
// before init and after destory they are dropped.
package com.mirorix.sj.log;

import android.content.Context;

public class Log {

    private static volatile boolean opened;

    public static void init(Context context) {
        opened = true;
        android.util.Log.i("SJSDK", "log opened for " + context.getPackageName());
    }

    public static void destory() {
        android.util.Log.i("SJSDK", "log closed");
        opened = false;
    }

    public static void d(String tag, String msg) {
        if (opened) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (opened) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (opened) {
            android.util.Log.e(tag, msg);
        }
    }
}
