/*
 * Builds the server requests for token refresh, role level upload, game heartbeat and game entry,
 * each as a RequestParams2 with its path and fields, and sends them through HttpHelper. Results
 * return through ResultCallback, or as a boolean from the blocking refreshTokenSync. Successful
 * token and entry replies are written into the SdkContext singleton. Both refresh variants take
 * the account from SdkContext and the saved password and autoToken from UserStore. enterGame also
 * starts the heartbeat scheduler once the entry data is stored.
 */
package com.elsavia.moduel.game;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.elsavia.http.HttpHelper;
import com.elsavia.http.RequestParams2;
import com.elsavia.http.RequestSyncResult;
import com.elsavia.http.ResultCallback;
import com.elsavia.local.SdkContext;
import com.elsavia.local.UserStore;
import com.elsavia.moduel.login.SavedAccount;
import com.elsavia.utils.DeviceUtil;
import com.elsavia.utils.NetworkUtils;
import com.elsavia.utils.SdkLogger;
import com.elsavia.utils.Validator;

import java.util.Map;

import org.json.JSONObject;

public class GameApi {
    public static final String TAG = "e";

    /**
     * 获取新的token
     */
    public static void refreshToken(final ResultCallback<Map<String,String>> callback){
        SdkContext context = SdkContext.getInstance();
        String userName = context.getAccount();

        RequestParams2 parameters = new RequestParams2();
        parameters.setPassportUrl("sdk/refreshToken");
        parameters.putIntParam("ut", Validator.isValidPhone(userName)?2:1);
        parameters.putParam("un", userName);
        // 读取保存的密码和autoToken
        String password = null;
        String autoToken = null;
        // When no account is saved under this name, both values stay null and are still passed to
        // putParam.
        SavedAccount savedAccount = UserStore.loadUser(context.getContext(), userName);
        if(savedAccount!=null){
            autoToken = savedAccount.autoToken;
            password = savedAccount.password;
        }
        parameters.putParam("pw", password);
        parameters.putParam("at", autoToken);


        HttpHelper.postMap(parameters, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                SdkLogger.logErrorScoped(TAG, "TokenRefresh success");
                // A success reply counts only if it carries a non-empty token; otherwise the
                // caller gets onError with code 0 and a fixed message, so onSuccess always comes
                // with a stored token.
                if(result!=null){
                    String token = result.get("token");
                    if(!TextUtils.isEmpty(token)){
                        // 更新token值
                        SdkContext.getInstance().setToken(token);
                        if(callback!=null){
                            callback.onSuccess(result);
                        }
                        return;
                    }
                }
                if(callback!=null){
                    callback.onError(0,"未知错误,接收参数失败(120)");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                SdkLogger.logErrorScoped(TAG, "TokenRefresh fail："+message);
                if(callback!=null){
                    callback.onError(errorCode,message);
                }
            }
        });
    }

    /**
     * Sends token, user id, platform and game fields; the reply body is ignored and the caller
     * gets onSuccess with null.
     */
    public static void uploadLevelUp(final ResultCallback<String> callback){
        RequestParams2 parameters = new RequestParams2();
        parameters.setPassportUrl("game/roleLevel");
        parameters.addTokenAndUserIdParams();
        parameters.addPlatformParam();
        parameters.addGameParams();
        HttpHelper.postMap(parameters, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                SdkLogger.logDebug("LevelUp请求成功");
                if(callback!=null){
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if(callback!=null){
                    callback.onError(errorCode,message);
                }
            }
        });
    }

    /**
     * Errors are dropped; on success a follow-up refresh goes through TokenRefresher, so its
     * network check and 10-second throttle apply.
     */
    public static void postGameHeart(final boolean needRefreshToken){
        SdkContext sdkContext = SdkContext.getInstance();
        RequestParams2 parameters = new RequestParams2();
        parameters.setPassportUrl("stat/gameHeart");
        parameters.addTokenAndUserIdParams();
        parameters.addGameParams();
        parameters.addDeviceNo();
        parameters.putParam("un", sdkContext.getAccount());
        parameters.putParam("mt", Build.MODEL);
        parameters.putParam("no", DeviceUtil.getNetworkOperator(sdkContext.getContext()));
        parameters.putParam("nw", NetworkUtils.getNetworkType(sdkContext.getContext()));
        HttpHelper.postMap(parameters, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                // 成功返回
                SdkLogger.logDebugScoped(TAG, "post_success");
                if(needRefreshToken){
                    TokenRefresher.refreshToken(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    /**
     * Blocking counterpart of refreshToken with the same request fields; returns true only when
     * the reply succeeded and held a non-empty token, which is then stored.
     */
    public static boolean refreshTokenSync(){
        SdkContext context = SdkContext.getInstance();
        String userName = context.getAccount();

        RequestParams2 parameters = new RequestParams2();
        parameters.setPassportUrl("sdk/refreshToken");
        parameters.putIntParam("ut", Validator.isValidPhone(userName)?2:1);
        parameters.putParam("un", userName);
        // 读取保存的密码和autoToken
        String password = null;
        String autoToken = null;
        SavedAccount savedAccount = UserStore.loadUser(context.getContext(), userName);
        if(savedAccount!=null){
            autoToken = savedAccount.autoToken;
            password = savedAccount.password;
        }
        parameters.putParam("pw", password);
        parameters.putParam("at", autoToken);


        RequestSyncResult<JSONObject> syncResult = HttpHelper.postSync(parameters);
        boolean success = syncResult.isSuccess();
        if(success){
            JSONObject jsonObject = syncResult.result;
            if(jsonObject!=null){
                // The empty default sends a missing token into the false path.
                String token = jsonObject.optString("token", "");
                if(!TextUtils.isEmpty(token)){
                    // 更新token值
                    SdkContext.getInstance().setToken(token);
                    return true;
                }
            }
        }
        return false;
    }

    public static void enterGame(final Activity activity ,final ResultCallback<String> callback){
        Context context = SdkContext.getInstance().getContext();
        RequestParams2 parameters = new RequestParams2();

        // Uses a 10000 timeout and sends the common, device, SIM and network fields, with the
        // device token as mac.
        parameters.setTimeout(10000);
        parameters.setPassportUrl("game/enterGame");
        // 通用参数
        parameters.addTokenAndUserIdParams();
        parameters.addGameParams();
        parameters.addSidAndGvParams(true, false);
        parameters.addDeviceNo();
        parameters.addSimParams();
        parameters.addReserved();
        parameters.addPlatformParam();

        parameters.putParam("nw", NetworkUtils.getNetworkType(context));
        parameters.putParam("no", DeviceUtil.getNetworkOperator(context));
        parameters.putParam("mt", Build.MODEL);
        parameters.putIntParam("sysv", android.os.Build.VERSION.SDK_INT);
        parameters.putParam("mac", SdkContext.getInstance().getDeviceToken());

        HttpHelper.postMap(parameters, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                if(result!=null){
                    String serverId = result.get("server_id");
                    String paySort = result.get("pay_sort");
                    String roleId = result.get("role_id");
                    String sessionId = result.get("session_id");
                    String payIdentity = result.get("pay_identity_type");
                    boolean validResult = true;
                    // server_id and role_id are required; pay_sort and pay_identity_type may be
                    // null and are stored as they come.
                    if(TextUtils.isEmpty(serverId)){
                        validResult = false;
                    }else if(TextUtils.isEmpty(roleId)){
                        validResult = false;
                    }
                    if(validResult){
                        if(TextUtils.isEmpty(sessionId)){
                            // A missing session id becomes the current time in whole seconds, for
                            // example 1234567 ms gives "1234".
                            sessionId = String.valueOf(System.currentTimeMillis()/1000);
                        }
                        // Reuses any existing GameInfo so its other fields survive; only the four
                        // entry fields are overwritten.
                        GameInfo info = SdkContext.getInstance().getGameInfo();
                        if(info==null){
                            info = new GameInfo();
                        }
                        info.serverId = serverId;
                        info.paySort = paySort;
                        info.roleId = roleId;
                        info.sessionId = sessionId;
                        SdkContext.getInstance().setGameInfo(info);
                        SdkContext.getInstance().setPayIdentityType(payIdentity);
                        if(callback!=null){
                            callback.onSuccess(null);
                        }
                        // The heartbeat starts only on a valid reply and after the caller's
                        // onSuccess returns, with the activity as the context for the receiver and
                        // alarm.
                        HeartbeatScheduler.startHeartbeat(activity);
                        return;
                    }
                }
                if(callback!=null){
                    callback.onError(0,"未知错误,接收参数失败(120)");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if(callback!=null){
                    callback.onError(errorCode,message);
                }
            }
        });
    }
}
