package com.elsavia.moduel.account;

/**
 * Plain holder for one account's name, token, bound mobile and login type. The fields are public,
 * so the setters are not the only way in.
 */
public class AccountInfo {

    public String account;
    public String token;
    public String mobile;
    public int loginType;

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

    public int getLoginType() {
        return loginType;
    }

    public String getMobile() {
        return mobile;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }
}
