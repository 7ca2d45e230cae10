// Stand-in for the host SDK's com.mirorix.sj.platform.SJSDK (the host SDK that loads the plug-in in
// com.sj.sdk is not served). It does the host's part only:
// - app hooks (SJApplication) and the host's log;
// - init(gameActivity, params): keeps the game activity (getContext(); the host runs it embedded,
//   so its getParent() is the host activity) and the host's configuration, creates the user
//   plug-in (type 1) and initialises SJPay (pay plug-in type 2);
// - forwards the game's calls (login, switchLogin, submitExtraData, pay) and the host activity's
//   events (onCreate, onPause, onResume, onActivityResult) to the plug-ins;
// - hands the plug-ins' results (onInitResult, onLoginResult, onPayResult) to the game through
//   the ResultListener it set, and logs them.
// After a login success (3, {"mem_id":..., "user_token":...}) the stand-in keeps mem_id as both
// the plug-in's and the host's user id, user_token as the SDK token and the whole answer as the
// host extension (the real host has its server map them).
package com.mirorix.sj.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.mirorix.sj.bean.SJPayParams;
import com.mirorix.sj.bean.SJSDKParams;
import com.mirorix.sj.bean.SJUserExtraData;
import com.mirorix.sj.callinterfaceimpl.ActivityCallbackAdapter;
import com.mirorix.sj.callinterfaceimpl.SJUserAdapter;
import com.mirorix.sj.log.Log;
import com.mirorix.sj.plugin.PluginFactory;
import com.mirorix.sj.plugin.SJPay;

import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class SJSDK {

    /** What the game learns from the host: 1 init, 3/4 login success/failure, 12/13 pay success/failure. */
    public interface ResultListener {
        void onResult(int code, String msg);
    }

    private static final String TAG = "SJSDK";
    private static SJSDK instance;

    private Activity context;
    private SJSDKParams sdkParams = new SJSDKParams();
    private SJUserAdapter userPlugin;
    private ActivityCallbackAdapter activityCallback;
    private ResultListener resultListener;
    private String sdkUserID = "";
    private String sjUserID = "";
    private String sdkToken = "";
    private String sjExtension = "";

    public static synchronized SJSDK getInstance() {
        if (instance == null) {
            instance = new SJSDK();
        }
        return instance;
    }

    // ---- application hooks (SJApplication)

    public void onAppAttachBaseContext(Application app, Context base) {
        Log.d(TAG, "onAppAttachBaseContext " + base.getPackageName());
    }

    public void onAppCreate(Application app) {
        Log.d(TAG, "onAppCreate " + app.getPackageName());
    }

    public void onAppConfigurationChanged(Application app, Configuration newConfig) {
        Log.d(TAG, "onAppConfigurationChanged orientation=" + newConfig.orientation);
    }

    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        userPlugin = null;
        activityCallback = null;
        context = null;
    }

    // ---- the game's calls

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void init(Activity gameActivity, SJSDKParams params) {
        context = gameActivity;
        sdkParams = params;
        Log.d(TAG, "init " + gameActivity);
        userPlugin = (SJUserAdapter) PluginFactory.getInstance().initPlugin(PluginFactory.TYPE_USER);
        SJPay.getInstance().init();
    }

    public void login() {
        if (isUserSupport("login")) {
            userPlugin.login();
        }
    }

    public void switchLogin() {
        if (isUserSupport("switchLogin")) {
            userPlugin.switchLogin();
        }
    }

    public void submitExtraData(SJUserExtraData data) {
        if (isUserSupport("submitExtraData")) {
            userPlugin.submitExtraData(data);
        }
    }

    public void pay(SJPayParams params) {
        SJPay.getInstance().pay(params);
    }

    private boolean isUserSupport(String method) {
        boolean support = userPlugin != null && userPlugin.isSupportMethod(method);
        if (!support) {
            Log.e(TAG, "user plugin does not support " + method);
        }
        return support;
    }

    // ---- the host activity's events, forwarded to the plug-in that asked for them

    public void setActivityCallback(ActivityCallbackAdapter callback) {
        activityCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (activityCallback != null) {
            activityCallback.onCreate(savedInstanceState);
        }
    }

    public void onResume() {
        if (activityCallback != null) {
            activityCallback.onResume();
        }
    }

    public void onPause() {
        if (activityCallback != null) {
            activityCallback.onPause();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityCallback != null) {
            activityCallback.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---- results from the plug-ins

    public void onInitResult(int code, String msg) {
        Log.i(TAG, "onInitResult " + code + " " + msg);
        deliver(code, msg);
    }

    public void onLoginResult(int code, String msg) {
        Log.i(TAG, "onLoginResult " + code + " " + msg);
        if (code == 3) {
            try {
                JSONObject json = new JSONObject(msg);
                sdkUserID = json.optString("mem_id");
                sjUserID = sdkUserID;
                sdkToken = json.optString("user_token");
                sjExtension = msg;
            } catch (Exception e) {
                Log.e(TAG, "login result unreadable: " + e);
            }
        }
        deliver(code, msg);
    }

    public void onPayResult(int code, String msg) {
        Log.i(TAG, "onPayResult " + code + " " + msg);
        deliver(code, msg);
    }

    private void deliver(int code, String msg) {
        ResultListener listener = resultListener;
        if (listener != null) {
            listener.onResult(code, msg);
        }
    }

    // ---- values the plug-ins read

    public Activity getContext() {
        return context;
    }

    public SJSDKParams getSDKParams() {
        return sdkParams;
    }

    public int getAppID() {
        return sdkParams.getInt(SJSDKParams.APP_ID);
    }

    public String getAppKey() {
        return valueOf(SJSDKParams.APP_KEY);
    }

    public String getPrivateKey() {
        return valueOf(SJSDKParams.PRIVATE_KEY);
    }

    public String getPChannel() {
        return valueOf(SJSDKParams.P_CHANNEL);
    }

    public String getVersion() {
        return valueOf(SJSDKParams.VERSION);
    }

    public String getSDKUserID() {
        return sdkUserID;
    }

    public String getSjUserID() {
        return sjUserID;
    }

    public String getSdkToken() {
        return sdkToken;
    }

    public String getSjExtension() {
        return sjExtension;
    }

    /** The device's first non-loopback IPv4 address, "" when it has none. */
    public String getNetIP() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "no network address: " + e);
        }
        return "";
    }

    private String valueOf(String key) {
        String value = sdkParams.getString(key);
        return value == null ? "" : value;
    }
}
