/*
 * Bridges SJSDK user and pay calls to CWSdk and passes CWSdk results back to SJSDK. initSDK must
 * run first: it stores the activity, starts CWSdk and reports init success from its callback, and
 * registers activity callbacks that forward pause, resume and activity results. login,
 * switchLogin, submitGameData and pay then act on the single shared instance, whose fields keep
 * the login flag, the auto-login choice and the last role and pay values between calls.
 */
package com.sj.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.elsavia.api.CWSdk;
import com.elsavia.api.EnterGameCallBack;
import com.elsavia.api.LoginCallBack;
import com.elsavia.api.PayCallBack;
import com.elsavia.api.SwitchAccountCallBack;
import com.elsavia.api.UpdateRoleCallBack;
import com.mirorix.sj.bean.SJPayParams;
import com.mirorix.sj.bean.SJSDKParams;
import com.mirorix.sj.bean.SJUserExtraData;
import com.mirorix.sj.callinterfaceimpl.ActivityCallbackAdapter;
import com.mirorix.sj.platform.SJSDK;

import org.json.JSONObject;

public class ElsaViaSDK {

    private static  final String TAG="ElsaViaSDK";
    private static ElsaViaSDK instance;
    private Activity context;
    private boolean isLogin;
    private String SERVER_NAME = "";
    private String SERVER_NO = "";
    private String ROLE_NAME = "";
    private String ROLE_ID = "";
    private int ROLE_LEVEL = 0;
    private String GAME_PAY_EXTRA = "";
    private String GAME_MONEY_NAME = "元宝";
    private int GAME_MONEY = 1;
    private int MONEY=1;
    private String payNo="";
    private boolean allowAutoLogin = true;

    private ElsaViaSDK() {

    }

    public static ElsaViaSDK getInstance() {
        if (instance == null) {
            instance = new ElsaViaSDK();
            Log.e(TAG,"getInstance");
        }
        return instance;
    }

    /**
     * The params argument is not used; this only delegates to initSDK.
     */
    public void initSDKFromApplication(Activity activity, SJSDKParams params) {
        initSDK(activity);
    }

    public void initSDK(final Activity activity) {

        context=activity;
        Log.e(TAG,"context--"+context);
        Log.e(TAG,"sdk start init=---");

        // Init success is reported to SJSDK only from this callback, not when init returns.
        CWSdk.init(activity, CWSdk.PORTRAIT, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onInitResult is CODE_INIT_SUCCESS");
                SJSDK.getInstance().onInitResult(1,"CODE_INIT_SUCCESS");
            }
        });

        // Each override calls the adapter's method and then forwards the event to CWSdk with the
        // activity captured at init.
        SJSDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                Log.e(TAG,"setActivityCallback=---");
                Log.e(TAG,"sdk start init=---");
            }

            @Override
            public void onPause() {
                super.onPause();
                CWSdk.onActivityPause(activity);
            }

            @Override
            public void onResume() {
                super.onResume();
                CWSdk.onActivityResume(activity);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                CWSdk.handleCHPayStatus(activity, data, requestCode, resultCode);
            }
        });
    }

    /**
     * Packs the login result as JSON, e.g. memID "1001" and token "t" give
     * {"mem_id":"1001","user_token":"t"}.
     */
    private String encodeLoginResult(String mem_id, String user_token) {
        JSONObject json = new JSONObject();
        try {
            json.put("mem_id", mem_id);
            json.put("user_token", user_token);
        }catch(Exception e){
            e.printStackTrace();
        }
        return json.toString();
    }

    public void login(final Activity activity) {

        Log.e(TAG,"login");

        // isLogin is set before the call so repeated taps start only one login. It is cleared on
        // failure, exit or an account switch but stays true after success, so later calls are ignored.
        if (isLogin) {
            return;
        }
        isLogin=true;
        CWSdk.login(activity, new LoginCallBack() {
            @Override
            public void failed(String msg) {
                Log.e(TAG,"ElsaViaSDK fail login =---");
                SJSDK.getInstance().onLoginResult(4,"==msg=="+msg);
                isLogin=false;
            }

            @Override
            public void success(String username, String memID, String accesstoken) {
                // A successful login turns auto-login back on after a switch turned it off, and
                // passes the JSON result with code 3.
                allowAutoLogin = true;
                String loginResult = encodeLoginResult(memID, accesstoken);
                SJSDK.getInstance().onLoginResult(3, loginResult);
                isLogin=true;
            }

            @Override
            public void exit() {
                // The CWSdk exit callback closes the activity and clears the flag so login can run
                // again.
                activity.finish();
                isLogin = false;
            }
        },allowAutoLogin);
    }

    public void switchLogin(final Activity activity) {

        Log.e(TAG,"switchLogin");

        CWSdk.switchAccount(activity, new SwitchAccountCallBack() {
            @Override
            public void finish() {
                // After a switch the level is reset to 1, the next login runs without auto-login,
                // and isLogin is cleared so login is allowed again.
                ROLE_LEVEL=1;
                allowAutoLogin = false;
                isLogin = false;
            }
        });
    }

    /**
     * Copies the server and role values into fields, using "" for empty text and 0 for an empty
     * level; a non-numeric level such as "12a" makes Integer.parseInt throw.
     */
    public void submitGameData(SJUserExtraData extraData,final Activity activity) {

        int datatype=extraData.getDataType();
        Log.e(TAG,"datatype"+ datatype);

        SERVER_NO=String.valueOf(extraData.getServerID());

        if (TextUtils.isEmpty(extraData.getServerName())) {
            SERVER_NAME = "";
        } else {
            SERVER_NAME = extraData.getServerName();
        }
        if (TextUtils.isEmpty(extraData.getRoleID())) {
            ROLE_ID = "";
        } else {
            ROLE_ID=extraData.getRoleID();
        }

        if (TextUtils.isEmpty(extraData.getRoleName())) {
            ROLE_NAME = "";
        } else {
            ROLE_NAME=extraData.getRoleName();
        }

        if (TextUtils.isEmpty(extraData.getRoleLevel())) {
            ROLE_LEVEL=0;
        } else {
            ROLE_LEVEL = Integer.parseInt(extraData.getRoleLevel());
        }

        // Type 3 calls enterGame and type 4 calls updateLevel; type 2 and any other type only
        // update the stored fields.
        if (datatype == 3) {
            CWSdk.enterGame(activity, ROLE_ID, SERVER_NO, SERVER_NAME, ROLE_NAME, ROLE_LEVEL, new EnterGameCallBack() {
                @Override
                public void success() {

                }

                @Override
                public void exit() {
                    activity.finish();
                }
            });
        } else if(datatype == 2) {

        } else if (datatype == 4) {
            CWSdk.updateLevel(ROLE_NAME, ROLE_LEVEL, new UpdateRoleCallBack() {
                @Override
                public void success() {
                }

                @Override
                public void failed(String msg) {
                }
            });
        }
    }

    public void pay(SJPayParams data,final Activity activity) {

        // Null params return without reporting any pay result.
        if (data==null)
            return;

        Log.e(TAG,"pay--getPrice"+data.getPrice());
        // The SJ order ID is used both as the pay number and as the extra data.
        GAME_PAY_EXTRA=data.getOrderID();
        payNo = data.getOrderID();


        try {
            MONEY=(int) data.getPrice();
        }catch (Exception e) {
            e.printStackTrace();
        }

        GAME_MONEY_NAME=data.getProductName();
        // GAME_MONEY is the price times 100, e.g. a price of 6 gives 600.
        GAME_MONEY = MONEY*100;
        PayCallBack payCallBack =new PayCallBack() {
            @Override
            public void success(String chSdkOrderNo) {
                Log.e(TAG,"onPaySuccess--");
                SJSDK.getInstance().onPayResult(12,"onPaySuccess");
            }

            @Override
            public void failed(String msg) {
                Log.e(TAG,"onPayFail----msg--"+msg);
                SJSDK.getInstance().onPayResult(13, "onPayFail");

            }
        };

        // CWSdk success is reported to SJSDK as 12, failure as 13.
        CWSdk.onlinePay(activity,payNo,MONEY,GAME_MONEY,GAME_MONEY_NAME,GAME_PAY_EXTRA,payCallBack);
    }
}
