/*
 * Parses the reply as JSON and, when its code is 200, converts JsonUtils.getDataObject's result
 * into a string map for the callback. Other codes go to handleFailure with the server's message,
 * which may refresh the token and retry. An unparseable body fails with -4.
 */
package com.elsavia.http;

import com.elsavia.utils.JsonUtils;
import com.elsavia.utils.SdkLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapCallback extends ApiCallback<Map<String, String>> {

    public static final String TAG = JsonMapCallback.class.getSimpleName();

	public JsonMapCallback(RequestParams2 request, ResultCallback<Map<String, String>> callback) {
		super(request, callback);
	}

	@Override
	public void handleSuccess(String result) {
	    JSONObject jsonObject = null;
	    try {
	        jsonObject = new JSONObject(result);
	    } catch (JSONException e) {
	        SdkLogger.logDebugScoped(TAG, "onSuccess: JSONException:"
	                + e.getMessage() + ", result_" + result);
	        handleFailure(-4, "");
	    }

	    // With a null callback, a parsed reply is dropped with no report on either branch.
	    if (jsonObject != null && callback != null) {
	        int code = JsonUtils.getCode(jsonObject);
	        String message = JsonUtils.getMsg(jsonObject);

	        final int OK = 200;
	        if (code == OK) {
	            JSONObject data = JsonUtils.getDataObject(jsonObject);
	            Map<String, String> map = JsonUtils.toStringMap(data);
	            callback.onSuccess(map);
	        } else {
	            handleFailure(code, message);
	        }
	    }
    }

    @Override
    public void retryRequest() {
        HttpHelper.postMap(request, callback);
    }

}
