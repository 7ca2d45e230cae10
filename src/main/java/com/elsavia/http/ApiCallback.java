/*
 * Takes a raw HTTP reply as a string and routes it to a ResultCallback. onFailure and onSuccess
 * turn transport errors and null or empty bodies into negative codes; otherwise handleSuccess
 * delivers the body. Subclasses override handleSuccess to parse the body and retryRequest to
 * resend through their own typed path. Every failure passes through handleFailure. There, a token
 * error flagged by TokenErrorChecker starts a token refresh that updates the request and resends
 * it instead of reporting the error.
 */
package com.elsavia.http;

import android.text.TextUtils;

import com.elsavia.moduel.game.TokenRefresher;
import com.elsavia.utils.SdkLogger;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.Map;

public class ApiCallback<T > extends RequestCallBack<String> {
	
	public static final String TAG = ApiCallback.class.getSimpleName();
	
	public ResultCallback<T> callback;
	
	public RequestParams2 request;
	
	public ApiCallback(RequestParams2 request, ResultCallback<T> callback) {
		super();
		this.request = request;
		this.callback = callback;
	}
	
	public static String getTag() {
		return TAG;
	}
	
	@Override
	public void onFailure(HttpException exception, String errorMsg) {
	    String message = HttpHelper.getErrorMessage(exception, errorMsg);
	    handleFailure(-1, message);
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		// Codes used here: -1 for a transport failure, -2 for a null response, -3 for an empty
		// body.
		if (null == responseInfo) {
			SdkLogger.logDebugScoped(TAG, "onSuccess: responseInfo null");
			handleFailure(-2, "");
			return;
		}
		
		String result = responseInfo.result;
		if (TextUtils.isEmpty(result)) {
			SdkLogger.logDebugScoped(TAG, "onSuccess: result null");
			handleFailure(-3, "");
			return;
		}
		
		SdkLogger.logDebugScoped(TAG, "onSuccess:" + result.replace("\n", ""));
        handleSuccess(result);
	}

    @SuppressWarnings("unchecked")
    public void handleSuccess(String result) {
        SdkLogger.logDebugScoped(TAG, "seccess: code:" + result);
        callback.onSuccess((T)result);
    }

    public void handleFailure(int code, String errorMsg) {
        SdkLogger.logDebugScoped(TAG, "onFailure: code:" + code + ", errorMsg:" + errorMsg);
        
        if (TokenErrorChecker.isTokenError(code, errorMsg)) { 
            handleTokenError(errorMsg);
        } else {
            if (callback != null) {
                callback.onError(code, errorMsg);
            }
        }
    }
    
    public void handleTokenError(final String errorMsg) {
        SdkLogger.logDebugScoped(TAG, "handleTokenError");

        // If the refresh succeeds, the request gets fresh token and user-id parameters and
        // removeSn is called before resending, which encodes and signs the parameters again. If it
        // fails, the caller gets the refresh's code with the original request's message.
        TokenRefresher.refreshToken(new ResultCallback<Map<String, String>>() {
            
            @Override
            public void onSuccess(Map<String, String> result) {
                SdkLogger.logDebugScoped(TAG, "handleTokenError refresh success");
                request.addTokenAndUserIdParams();
                request.removeSn();
                retryRequest();
            }
            
            @Override
            public void onError(int code, String refreshError) {
                SdkLogger.logDebugScoped(TAG, "handleTokenError failed:" + refreshError + ", code:" + code);
                if (callback != null) {
                    callback.onError(code, errorMsg);
                }
            }
        });
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void retryRequest() {
        HttpHelper.postString(request, (ResultCallback) callback);
    }

}
