package com.sj.sdk;

import android.app.Activity;

import com.mirorix.sj.bean.SJUserExtraData;
import com.mirorix.sj.callinterfaceimpl.SJUserAdapter;
import com.mirorix.sj.log.Log;
import com.mirorix.sj.platform.SJSDK;
import com.mirorix.sj.utils.Util;

/**
 * User plugin backed by ElsaViaSDK. Only the methods listed in supportedMethods report as
 * supported.
 */
public class ElsaViaUser extends SJUserAdapter {
    private String [] supportedMethods={"login","switchLogin","submitExtraData"};
    private Activity context;

    public ElsaViaUser(Activity activity) {
        context=activity;
        Log.e("ElsaViaU","ElsaViaUSer_context"+activity);
        // Constructing this object initialises the ElsaVia SDK with this activity.
        ElsaViaSDK.getInstance().initSDKFromApplication(activity, SJSDK.getInstance().getSDKParams());
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        return Util.contain(supportedMethods, methodName);
    }

    @Override
    public void login() {
        ElsaViaSDK.getInstance().login(context);
    }

    @Override
    public void switchLogin() {
        ElsaViaSDK.getInstance().switchLogin(context);
    }

    @Override
    public void submitExtraData(SJUserExtraData data) {
        ElsaViaSDK.getInstance().submitGameData(data,context);
    }
}
