/*
 * Sends signed POST requests and loads signed URLs in a WebView. Every path encodes the parameter
 * map the same way: joinParams sorts and joins the pairs, and sign hashes that string with the app
 * key. encodeParams then adds the hash to the map as sn and Base64-encodes the map as JSON, and
 * the result travels as one field named data. The async posts differ only in which ApiCallback
 * subclass parses the reply, while postSync parses on the calling thread and reports failures as
 * result codes.
 */
package com.elsavia.http;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.elsavia.local.SdkContext;
import com.elsavia.moduel.game.TokenRefresher;
import com.elsavia.utils.CryptoUtils;
import com.elsavia.utils.JsonUtils;
import com.elsavia.utils.SdkLogger;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
	
	public static final String LOG_TAG = "";
	
	/**
	 * Each async post builds a new HttpUtils with the request's timeout. On a token error the
	 * typed callback resends through this same method.
	 */
	public static void postJson(RequestParams2 request, ResultCallback<JSONObject> callback) {
		HttpUtils httpUtils = new HttpUtils(request.getTimeout());
		RequestParams params = createParams(request.getParams());
		httpUtils.send(HttpMethod.POST, request.getUrl(), params, new JsonObjectCallback(request, callback));
	}
	
	public static void postJsonArray(RequestParams2 request, ResultCallback<JSONArray> callback) {
		HttpUtils httpUtils = new HttpUtils(request.getTimeout());
		RequestParams params = createParams(request.getParams());
		httpUtils.send(HttpMethod.POST, request.getUrl(), params, new JsonArrayCallback(request, callback));
	}
	
	public static void postMap(RequestParams2 request, ResultCallback<Map<String, String>> callback) {
		HttpUtils httpUtils = new HttpUtils(request.getTimeout());
		RequestParams params = createParams(request.getParams());
		httpUtils.send(HttpMethod.POST, request.getUrl(), params, new JsonMapCallback(request, callback));
	}

	public static void postString(RequestParams2 request, ResultCallback<String> callback) {
		HttpUtils httpUtils = new HttpUtils(request.getTimeout());
		RequestParams params = createParams(request.getParams());
		httpUtils.send(HttpMethod.POST, request.getUrl(), params, new ApiCallback<String>(request, callback));
	}
	
	public static void loadGetUrl(WebView webView, RequestParams2 request) {
		// The encoded data is URI-encoded so that the Base64 characters + / = survive in the query
		// string.
		String query = "?data=" + Uri.encode(encodeParams(request.getParams()));
		String url = request.getUrl() + query;
		webView.loadUrl(url);
	}
		
	public static void postToWebView(WebView webView, RequestParams2 request) {
		String param = encodeParams(request.getParams());
		param = "data=" + Uri.encode(param);
		// Builds a form-style body data=<encoded>; getBytes uses the platform default charset.
		webView.postUrl(request.getUrl(), param.getBytes());
	}
	
	/**
	 * Blocks the calling thread until the reply arrives. Codes: -1 I/O error, -2 HttpException, -3
	 * empty body, -4 unparseable JSON, -5 token refresh failed. Otherwise the server's own code
	 * and message are kept, and result is filled only for 200.
	 */
	public static RequestSyncResult<JSONObject> postSync(RequestParams2 request) {
		SdkLogger.logDebugScoped(LOG_TAG, "postSyncJson: url_" + request.getUrl());
		
		HttpUtils httpUtils = new HttpUtils(request.getTimeout());
		RequestParams params = createParams(request.getParams());
				
		RequestSyncResult<JSONObject> requestSyncResult = new RequestSyncResult<JSONObject>();
		
		String result = null;
		
		try {
			ResponseStream responseStream = httpUtils.sendSync(HttpMethod.POST, request.getUrl(), params);
			result = responseStream.readString();
			responseStream.close();
			
			if (TextUtils.isEmpty(result)) {
				requestSyncResult.resultCode = -3;
				requestSyncResult.message = "";
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					
					int resultCode = JsonUtils.getCode(jsonObject);
					String message = JsonUtils.getMsg(jsonObject);
					requestSyncResult.resultCode = resultCode;
					requestSyncResult.message = message;
					
					if (requestSyncResult.resultCode == 200 ) {
						requestSyncResult.result = JsonUtils.getDataObject(jsonObject);
					} else {
						// On a token error it refreshes synchronously and calls postSync again,
						// returning the nested result directly and skipping this call's final log.
						if (TokenErrorChecker.isTokenError(requestSyncResult.resultCode, message)) {
							// Refresh the token and send the request again with fresh parameters
							boolean ok = TokenRefresher.tryRefreshToken();
							if (ok) {
								request.addTokenAndUserIdParams();
								request.removeSn();
								return postSync(request);
							} else {
								requestSyncResult.resultCode = -5;
							}
						}
					}
				} catch (JSONException e) {
					SdkLogger.logErrorScoped(LOG_TAG, "postSyncJson: JSONException_" + e.getMessage() + ", result_" + result);
					requestSyncResult.resultCode = -4;
					requestSyncResult.message = "";
				}
			}
			
		} catch (IOException e) {
			requestSyncResult.resultCode = -1;
			requestSyncResult.message = "";
			SdkLogger.logErrorScoped(LOG_TAG, "postSync IOException_" + e.getMessage());
		} catch (HttpException e) {
			requestSyncResult.resultCode = -2;
			requestSyncResult.message = getErrorMessage(e, null);
			SdkLogger.logErrorScoped(LOG_TAG, "postSync HttpException_" + e.getMessage());
		}
		
		SdkLogger.logDebugScoped(LOG_TAG, "postSync: result_" + result + ", msg:" + requestSyncResult.message);
		
		return requestSyncResult;
	}
		
	/**
	 * The whole encoded map goes into one body field named data, so the server receives no
	 * separate parameters.
	 */
	public static RequestParams createParams(Map<String, String> queryMap) {
		RequestParams params = new RequestParams();
		String data = encodeParams(queryMap);
		params.addBodyParameter("data", data);
		return params;
	}
	
	public static String buildQuery(RequestParams2 request) {
	    return encodeParams(request.getParams());
	}
	
	/**
	 * Mutates queryMap, because sn is put into it after signing, and a later call on the same map
	 * would include sn in the signed string. Example: {b=2, a=1} joins to a=1&b=2; sn is the
	 * uppercase MD5 of that string plus the app key, and the JSON of {a, b, sn} is Base64-encoded.
	 */
	public static String encodeParams(Map<String, String> queryMap) {
		String param = HttpHelper.joinParams(queryMap);
		
		SdkLogger.logDebugScoped(LOG_TAG, "post: params_" + param);
		
		param = sign(param);
		queryMap.put("sn", param);
		
		JSONObject data = new JSONObject(queryMap);
	
		return CryptoUtils.encodeBase64String(data.toString());
	}
	
	/**
	 * The signature is the MD5 of the joined parameters followed directly by the app key,
	 * uppercased with a fixed locale so the hex letters don't depend on the device locale.
	 */
	public static String sign(String param) {
		SdkContext context = SdkContext.getInstance();
		param = CryptoUtils.md5String(param + context.getAppKey());
		return param.toUpperCase(Locale.ENGLISH);
	}
	
	/**
	 * Keys are sorted in natural String order so the string does not depend on map iteration
	 * order. A null or empty map gives an empty string, and StringBuilder writes a null value as
	 * the text null.
	 */
	public static String joinParams(Map<String, String> queryMap) {
		if (queryMap == null || queryMap.size() == 0) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		Object[] keys = queryMap.keySet().toArray();
		Arrays.sort(keys);
		
		for (int i = 0, length = keys.length; i < length; ++i) {
			if (i != 0) {
				sb.append("&");
			}
			Object key = keys[i];
			sb.append(key);
			sb.append("=");
			sb.append(queryMap.get(key));
		}
		
		return sb.toString();
	}
	
	/**
	 * If an exception is given, its cause selects one of three fixed network messages (unknown
	 * host, connect timeout, socket timeout). Any other cause, or none, leaves the empty string.
	 */
	public static String getErrorMessage(HttpException e, String errorMsg) {
	    String message = "";
	    if (e != null) {
	    	SdkLogger.logErrorScoped(LOG_TAG, "Request Exception:" + e.getMessage());
	
	    	Throwable throwable = e.getCause();
	    	if (throwable != null) {
	    		if (throwable instanceof UnknownHostException) {
	    			message = "您的网络可能有问题,请确认连接上有效网络后重试(101)";
	    		} else if (throwable instanceof ConnectTimeoutException) {
	    			message = "连接超时,您的网络可能有问题,请确认连接上有效网络后重试(102)";
	    		} else if (throwable instanceof SocketTimeoutException) {
	    			message = "请求超时,您的网络可能有问题,请确认连接上有效网络后重试(103)";
	    		}
	    	}
	    } else if (!TextUtils.isEmpty(errorMsg)) {
	    	SdkLogger.logErrorScoped(LOG_TAG, "Request Exception errorMsg: " + errorMsg);
	    	
	    	String errorMsgLowercased = errorMsg.toLowerCase(Locale.ENGLISH);
	    	if (errorMsgLowercased.contains("java") ||
	    			errorMsgLowercased.contains("exception") ||
	    			errorMsgLowercased.contains(".net") ||
	    			errorMsgLowercased.contains("java")) {
	    		message = "";
	    	}
	    }
	    return message;
	}
}
