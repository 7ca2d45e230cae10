/*
 * Picks and shows the first login dialog based on whether saved accounts exist and on usingCache.
 * Both true gives AutoLoginDialog, saved accounts alone give LoginDialog in account mode 1, and
 * none give LoginDialog in fast mode 2.
 */
package com.elsavia.moduel.login;

import android.app.Activity;

import com.elsavia.api.LoginCallBack;
import com.elsavia.local.SdkContext;

/**
 * 登录页面的入口
 */
public class LoginLauncher {
    public static void showLogin(Activity activity, LoginCallBack loginCallBack, boolean usingCache) {

        SdkContext sdkContext = SdkContext.getInstance();
        sdkContext.isLoginReady();
        boolean hasCachedUser = sdkContext.hasLoginAccounts();
        BaseLoginDialog dialog;
        if (hasCachedUser && usingCache) {//自动登录
            dialog = new AutoLoginDialog(activity, loginCallBack);
        } else if (hasCachedUser) {//有缓存的账号,进入登录账号页面
            dialog = new LoginDialog(activity, loginCallBack);
            dialog.setMode(1);
        } else {
            dialog = new LoginDialog(activity, loginCallBack);
            dialog.setMode(2);  //无缓存账号，极速模式
        }
        dialog.show();
    }

}
