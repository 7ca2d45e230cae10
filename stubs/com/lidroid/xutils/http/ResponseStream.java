// Stand-in for xUtils' com.lidroid.xutils.http.ResponseStream: the open body of a successful
// answer (HttpUtils.sendSync); readString() reads it whole, close() releases the connection.
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ResponseStream {

    private final HttpURLConnection connection;
    private final InputStream inputStream;
    private final int statusCode;

    public ResponseStream(HttpURLConnection connection, InputStream inputStream, int statusCode) {
        this.connection = connection;
        this.inputStream = inputStream;
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String readString() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(charsetOf(connection.getContentType()));
    }

    public void close() throws IOException {
        try {
            inputStream.close();
        } finally {
            connection.disconnect();
        }
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length()).replace("\"", "").trim();
                }
            }
        }
        return RequestParams.CHARSET;
    }
}
