/*
 * Holds one account's name, token, mobile number and an int of report flags as public fields, each
 * with a plain getter and setter that neither checks nor changes the value.
 */
package com.elsavia.moduel.account;

public class AccountInfo {

    public String account;
    public String token;
    public String mobile;
    /**
     * Defaults to 0 until setReportFlags is called.
     */
    public int reportFlags;

    //手机号
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    //用户名
    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }

    public int getReportFlags() {
        return reportFlags;
    }

    public String getMobile() {
        return mobile;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setReportFlags(int reportFlags) {
        this.reportFlags = reportFlags;
    }
}
