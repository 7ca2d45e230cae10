// Stand-in for the host SDK's com.mirorix.sj.RetrofitManager.KTCSNetWorkManager (the host SDK is
// not served): POSTs a map as a form to the host's game server (base address from the system
// property sjsdk.server.url) on a background thread, parses its {"state", "data", "msg"} answer
// and calls back on the main looper; a network, HTTP status or parse failure is onNetResponseErr.
package com.mirorix.sj.RetrofitManager;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class KTCSNetWorkManager {

    public static final String SERVER_URL_PROPERTY = "sjsdk.server.url";
    public static final String DEFAULT_SERVER_URL = "https://sjsdk.mirorix.com";
    private static final int TIMEOUT = 10000;

    private static KTCSNetWorkManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized KTCSNetWorkManager getnet() {
        if (instance == null) {
            instance = new KTCSNetWorkManager();
        }
        return instance;
    }

    public void sendRequests(String path, Map<String, String> params, final KTCSNetResponse response) {
        String base = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        final String url = base + path;
        final String body = formBody(params);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final KTBaseResponseModel model = parse(post(url, body));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            response.onNetResponse(model);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            response.onNetResponseErr(String.valueOf(e));
                        }
                    });
                }
            }
        }, "KTCSNetWorkManager");
        thread.setDaemon(true);
        thread.start();
    }

    private static String formBody(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (status >= 300) {
                throw new java.io.IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static KTBaseResponseModel parse(String text) throws Exception {
        JSONObject json = new JSONObject(text);
        Object data = json.opt("data");
        return new KTBaseResponseModel(json.getInt("state"), data == null || data == JSONObject.NULL ? "" : data.toString(),
                json.optString("msg"));
    }
}
