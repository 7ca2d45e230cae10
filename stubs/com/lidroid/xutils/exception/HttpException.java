// Stand-in for xUtils' com.lidroid.xutils.exception.HttpException (the xUtils HTTP library is not
// served): a failed request, keeping the underlying cause (UnknownHostException, timeouts, ...),
// or the error status the server answered with in its message.
package com.lidroid.xutils.exception;

/**
 * There is no exception code, unlike xUtils' getExceptionCode().
 */
public class HttpException extends Exception {

    public HttpException(Throwable cause) {
        super(cause);
    }

    public HttpException(String message) {
        super(message);
    }
}
