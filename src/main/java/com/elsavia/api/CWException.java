/*
 * Unchecked exception the SDK throws when it is misused; without a message it carries the fixed
 * default text.
 */
package com.elsavia.api;

/**
 * SDK通用异常
 */
public class CWException extends RuntimeException {
    public static final long serialVersionUID = 1L;
    public static final String DEFAULT_MESSAGE = "cwsdk_exception";

    public CWException() {
        super(DEFAULT_MESSAGE);
    }

    public CWException(String msg) {
        super(msg);
    }
}
