// Stand-in for the host SDK's com.mirorix.sj.bean.SJSDKParams (the host SDK is not served): the
// host's configuration, key/value pairs the game hands to SJSDK.init (the real host reads them
// from its config file). SJSDK reads the keys below.
package com.mirorix.sj.bean;

import java.util.HashMap;
import java.util.Map;

public class SJSDKParams {

    public static final String APP_ID = "SJ_APPID";
    public static final String APP_KEY = "SJ_APPKEY";
    /** The host's RSA private key, PKCS#8 in Base64, that SJPay signs orders with. */
    public static final String PRIVATE_KEY = "SJ_PRIVATEKEY";
    public static final String P_CHANNEL = "SJ_PCHANNEL";
    public static final String VERSION = "SJ_VERSION";

    private final Map<String, String> values = new HashMap<String, String>();

    public SJSDKParams put(String key, String value) {
        values.put(key, value);
        return this;
    }

    public String getString(String key) {
        return values.get(key);
    }

    public int getInt(String key) {
        String value = values.get(key);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
    }
}
