// Stand-in for xUtils' com.lidroid.xutils.HttpUtils (the xUtils HTTP library is not served): form
// POSTs over HttpURLConnection with one timeout (ms) for connecting and reading. send() runs on a
// background thread and calls back on the main looper; sendSync() runs on the calling thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpUtils");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final int timeout;

    public HttpUtils(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns nothing in this stub, whereas xUtils' send returns an HttpHandler; there are no
     * retries here, and only onSuccess or onFailure is called, never onStart or onLoading.
     */
    public void send(final HttpMethod method, final String url, final RequestParams params,
            final RequestCallBack<String> callBack) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpException failure;
                try {
                    ResponseStream stream = sendSync(method, url, params);
                    final ResponseInfo<String> info;
                    try {
                        info = new ResponseInfo<String>(stream.getStatusCode(), stream.readString());
                    } finally {
                        closeQuietly(stream);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(info);
                        }
                    });
                    return;
                } catch (HttpException e) {
                    failure = e;
                } catch (IOException e) {
                    failure = new HttpException(e);
                }
                final HttpException error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(error, error.getMessage());
                    }
                });
            }
        });
    }

    private static void closeQuietly(ResponseStream stream) {
        try {
            stream.close();
        } catch (IOException ignored) {
            // the body has been read; a failing close does not change the answer
        }
    }

    public ResponseStream sendSync(HttpMethod method, String url, RequestParams params) throws HttpException {
        return new HttpRequest(method, url, params, timeout).execute();
    }
}
