/*
 * Adapts the host's IPay interface to ElsaViaSDK. The activity given at construction is kept and
 * passed to every pay call.
 */
package com.sj.sdk;

import android.app.Activity;

import com.mirorix.sj.bean.SJPayParams;
import com.mirorix.sj.callinterface.IPay;
import com.mirorix.sj.utils.Util;

/**
 * Pay plugin backed by ElsaViaSDK, created by the host as plugin type 2. Only "pay" reports as
 * supported; the result comes back to SJSDK as 12 (success) or 13 (failure).
 */
public class ElsaViaPay implements IPay {
    private String [] supportedMethods={"pay"};
    private Activity context;

    public ElsaViaPay(Activity activity) {
        context=activity;
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        return Util.contain(supportedMethods, methodName);
    }

    @Override
    public void pay(SJPayParams data) {
        // The payment work and its result reporting happen in ElsaViaSDK; this method only
        // forwards the parameters and the activity.
        ElsaViaSDK.getInstance().pay(data,context);
    }
}
