/*
 * Gates token refreshes behind a network check and a 10-second throttle stored in lastRefreshTime,
 * then hands off to GameApi. tryRefreshToken runs the blocking request and returns its result,
 * while refreshToken starts the asynchronous one with a callback. Both read and write the same
 * timestamp, so a call of either kind holds off the other for 10 seconds.
 */
package com.elsavia.moduel.game;

import com.elsavia.http.ResultCallback;
import com.elsavia.local.SdkContext;
import com.elsavia.utils.NetworkUtils;
import com.elsavia.utils.SdkLogger;

import java.util.Map;

public class TokenRefresher {
    public static final String TAG = "f";
    public static long lastRefreshTime;

    public static boolean tryRefreshToken(){
        boolean hasNetwork = NetworkUtils.isNetworkAvailable(SdkContext.getInstance().getContext());
        if(!hasNetwork){
            SdkLogger.logErrorScoped(TAG, "refresh token: no network");
            return false;
        }

        SdkLogger.logErrorScoped(TAG, "refresh token");
        // skip refreshes requested within 10 seconds of the last one
        if(System.currentTimeMillis()-lastRefreshTime<0){
            lastRefreshTime = System.currentTimeMillis();
        }else if(System.currentTimeMillis()-lastRefreshTime>10000){
            lastRefreshTime = System.currentTimeMillis();
        }else if(System.currentTimeMillis()-lastRefreshTime<10000){
            SdkLogger.logErrorScoped(TAG, "refresh token 10s interval");
            return false;
        }

        return GameApi.refreshTokenSync();
    }

    /**
     * Synchronized so two threads cannot pass the throttle check together; every refusal calls
     * onError with code 0 and a null message, so callers cannot tell no network from throttling.
     */
    public synchronized static void refreshToken(ResultCallback<Map<String, String>> callback){
        boolean hasNetwork = NetworkUtils.isNetworkAvailable(SdkContext.getInstance().getContext());
        if(!hasNetwork){
            SdkLogger.logErrorScoped(TAG, "refresh token: no network");
            if(callback!=null){
                callback.onError(0, null);
            }
            return;
        }

        SdkLogger.logErrorScoped(TAG, "refresh token");
        if(System.currentTimeMillis()-lastRefreshTime<0){
            lastRefreshTime = System.currentTimeMillis();
        }else if(System.currentTimeMillis()-lastRefreshTime>10000){
            lastRefreshTime = System.currentTimeMillis();
        }else if(System.currentTimeMillis()-lastRefreshTime<10000){
            SdkLogger.logErrorScoped(TAG, "refresh token 10s interval");
            if(callback!=null){
                callback.onError(0, null);
            }
            return;
        }
        GameApi.refreshToken(callback);
    }
}
