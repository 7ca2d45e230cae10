// Stand-in for the host SDK's com.mirorix.sj.pluginimpl.SimpleDefaultPay (the host SDK is not
// served): the pay plug-in used when no channel pay plug-in exists; it supports nothing and
// answers every payment as failed (13).
package com.mirorix.sj.pluginimpl;

import com.mirorix.sj.bean.SJPayParams;
import com.mirorix.sj.callinterface.IPay;
import com.mirorix.sj.log.Log;
import com.mirorix.sj.platform.SJSDK;

public class SimpleDefaultPay implements IPay {

    @Override
    public boolean isSupportMethod(String methodName) {
        return false;
    }

    @Override
    public void pay(SJPayParams data) {
        Log.e("SJSDK", "no pay plugin, pay not supported: " + data);
        SJSDK.getInstance().onPayResult(13, "pay not supported");
    }
}
