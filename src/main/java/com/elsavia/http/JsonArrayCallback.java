/*
 * Parses the reply as JSON and, when JsonUtils reads code 200, passes JsonUtils.getDataArray's
 * result to the callback. Other codes go to handleFailure with the server's message, where a token
 * error leads to refresh and retry. An unparseable body fails with -4.
 */
package com.elsavia.http;

import com.elsavia.utils.JsonUtils;
import com.elsavia.utils.SdkLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayCallback extends ApiCallback<JSONArray> {

    public static final String TAG = JsonArrayCallback.class.getSimpleName();
	
    public JsonArrayCallback(RequestParams2 request, ResultCallback<JSONArray> callback) {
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
            // jsonObject stays null after this, so the block below is skipped and the failure is
            // reported only once.
            handleFailure(-4, "");
        }

        if (jsonObject != null && callback != null) {
            int code = JsonUtils.getCode(jsonObject);
            String message = JsonUtils.getMsg(jsonObject);

            if (code == 200) {
                JSONArray data = JsonUtils.getDataArray(jsonObject);
                callback.onSuccess(data);
            } else {
                handleFailure(code, message);
            }
        }
    }

    @Override
    public void retryRequest() {
        HttpHelper.postJsonArray(request, callback);
    }

}
