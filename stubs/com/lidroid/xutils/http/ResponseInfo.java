// Stand-in for xUtils' com.lidroid.xutils.http.ResponseInfo: the answer of a request handed to
// RequestCallBack.onSuccess; the body is in result.
package com.lidroid.xutils.http;

/**
 * Only the status and result; no headers.
 */
public final class ResponseInfo<T> {

    public final int statusCode;
    public final T result;

    public ResponseInfo(int statusCode, T result) {
        this.statusCode = statusCode;
        this.result = result;
    }
}
