// Stand-in for xUtils' com.lidroid.xutils.http.client.HttpRequest: one HTTP exchange over
// HttpURLConnection with the connect and read timeout. A connect timeout is reported with
// org.apache.http.conn.ConnectTimeoutException as cause (as xUtils' HttpClient did), a read
// timeout with SocketTimeoutException, an unknown host with UnknownHostException.
package com.lidroid.xutils.http.client;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;

import org.apache.http.conn.ConnectTimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpRequest {

    /**
     * Only POST here; xUtils' HttpMethod also has GET, PUT, DELETE and others.
     */
    public enum HttpMethod {
        POST
    }

    private final HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final int timeout;

    public HttpRequest(HttpMethod method, String url, RequestParams params, int timeout) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.timeout = timeout;
    }

    /** Sends the request; an answer with status 300 or above is an HttpException naming that status. */
    public ResponseStream execute() throws HttpException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method.name());
            connection.setUseCaches(false);
            byte[] body = (params == null ? "" : params.toFormBody()).getBytes(RequestParams.CHARSET);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=" + RequestParams.CHARSET);
            connection.setFixedLengthStreamingMode(body.length);
            try {
                connection.connect();
            } catch (SocketTimeoutException e) {
                ConnectTimeoutException timeoutException = new ConnectTimeoutException(e.getMessage());
                timeoutException.initCause(e);
                throw timeoutException;
            }
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int status = connection.getResponseCode();
            // xUtils' HttpException also carries the status as its exception code; here the status
            // is only in the message.
            if (status >= 300) {
                String reason = connection.getResponseMessage();
                connection.disconnect();
                throw new HttpException("HTTP " + status + " " + reason);
            }
            InputStream in = connection.getInputStream();
            return new ResponseStream(connection, in, status);
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw new HttpException(e);
        }
    }
}
