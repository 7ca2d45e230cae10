/*
 * Carries a synchronous request's status code, message and typed result, and only a code of
 * exactly 200 counts as success.
 */
package com.elsavia.http;

public class RequestSyncResult<Result> {
    public int resultCode;
    public String message;
    public Result result;

    public boolean isSuccess() {
        return this.resultCode == 200;
    }

    @Override
    public String toString() {
        return " RequestSyncResult: code_" + this.resultCode + ", msg_" + this.message + ", obj_" + this.result;
    }
}
