// Stand-in for xUtils' com.lidroid.xutils.exception.HttpException (the xUtils HTTP library is not
// served): a failed request, keeping the underlying cause (UnknownHostException, timeouts, ...)
// and the HTTP status code when the server answered with an error status.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private int exceptionCode;

    public HttpException(Throwable cause) {
        super(cause);
    }

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    /** The HTTP status code of an error answer, 0 when the request itself failed. */
    public int getExceptionCode() {
        return exceptionCode;
    }
}
