/*
 * Gives typed accessors for fields of org.json response objects, such as code, msg, data, update
 * details and user details. Most getters check for a null object and then call optString, optInt
 * or optFloat. A null object gives null or 0, while a missing key gives "" or 0, or NaN for
 * floats. getDataArray and getDataObject return "data" only when it has the expected JSON type.
 * toStringMap flattens an object into string values.
 */
package com.elsavia.utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description json工具类
 */
public class JsonUtils {

	public static String getChb(JSONObject jsonObj) {
        // A null object gives null, but an object without "chb" gives "" from optString.
        return jsonObj == null ? null : optString(jsonObj, "chb");
    }

	public static String getUserId(JSONObject jsonObj) {
		return jsonObj == null ? null : optString(jsonObj, "userid");
	}
	
    public static JSONArray getDataArray(JSONObject jsonObj) {
        JSONArray array = null;

        if (jsonObj != null) {
            // opt returns null for a missing key, which fails the instanceof check and leaves
            // array null.
            Object object = jsonObj.opt("data");

            if (object instanceof JSONArray) {
                array = (JSONArray) object;
            }
        }

        return array;
    }
	
	public static JSONObject getDataObject(JSONObject jsonObj) {
        JSONObject object = null;

        if (jsonObj != null) {
            Object tmpObject = jsonObj.opt("data");

            // Anything under "data" other than an object (an array, a string, a number) is treated
            // as no object. A missing key also gives null, because opt returns null.
            if (!(tmpObject instanceof JSONObject)) {
            	object = null;
            } else {
            	object = (JSONObject) jsonObj.opt("data");
            }
        }

        return object;
    }

	/** {"code":1,"username":"...","data":"ok"} **/
	public static int getCode(JSONObject jsonObj) {
		// There is no local null check; optInt returns 0 for a null object, a missing key or a
		// value that cannot be converted to a number.
		return optInt(jsonObj, "code");
	}
	
	public static String getMsg(JSONObject jsonObj) {
		// A null object or a missing "msg" both give "".
		return optString(jsonObj,"msg");
	}


	/** 检查是否强制更新，关键判断 */
	public static int getForceUpdate(JSONObject jsonObj) {
		return jsonObj == null ? 0 : optInt(jsonObj, "force_update");
	}

	public static String getVersionState(JSONObject jsonObj) {
		return jsonObj == null ? null : optString(jsonObj, "version_state");
	}

	public static float getVersionCode(JSONObject jsonObj) {
		// A missing or non-numeric "version_code" gives NaN rather than 0, because optFloat passes
		// through optDouble's default.
		return jsonObj == null ? 0 : optFloat(jsonObj, "version_code");
	}

	public static String getApkUrl(JSONObject jsonObj) {
		return jsonObj == null ? null : optString(jsonObj, "apk_url");
	}
	
	public static String getUsername(JSONObject jsonObj) {
		return jsonObj == null ? null : optString(jsonObj, "username");
	}
	
	public static String getSilver(JSONObject jsonObj) {
		return jsonObj == null ? null : optString(jsonObj, "silver");
	}
	
	public static String getUserAccount(JSONObject jsonObj) {
		// Reads the same "username" key as getUsername, so both return the same value.
		return jsonObj == null ? null : optString(jsonObj, "username");
	}

	public static float optFloat(JSONObject jsonObject, String name) {
        // optDouble returns NaN when the key is missing or cannot be converted, so only a null
        // object gives 0. Any comparison with NaN, such as value > 1, is false.
        return (jsonObject == null) ? 0 : (float) jsonObject.optDouble(name);
    }

    public static int optInt(JSONObject jsonObject, String name) {
        return (jsonObject == null) ? 0 : jsonObject.optInt(name);
    }

    public static String optString(JSONObject jsonObject, String name) {
        // Non-string values come back in text form, so a numeric 5 returns "5".
        return (jsonObject == null) ? "" : jsonObject.optString(name, "");
    }
    
    public static HashMap<String, String> toStringMap(JSONObject jsonObject) {
    	HashMap<String, String> map = null;
    	
    	if (jsonObject != null) {
    		Iterator<String> keyStrings = jsonObject.keys();
    		
    		// The map is created only when there is at least one key, so both a null object and {}
    		// return null rather than an empty map.
    		if (keyStrings.hasNext()) {
    			map = new HashMap<String, String>();
    		}
    		
    		while (keyStrings.hasNext()) {
				String attrName = keyStrings.next();
				
				// Every value is stored as a string, and a nested object or array is stored as its
				// JSON text.
				map.put(attrName, optString(jsonObject, attrName));
			}
    	}
    	
    	return map;
    }
	
}
