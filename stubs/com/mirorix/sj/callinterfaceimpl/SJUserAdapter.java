// Stand-in for the host SDK's com.mirorix.sj.callinterfaceimpl.SJUserAdapter (the host SDK is not
// served): the base of the user plug-in the host creates as plug-in type 1; SJSDK calls a method
// only when isSupportMethod names it.
package com.mirorix.sj.callinterfaceimpl;

import com.mirorix.sj.bean.SJUserExtraData;

public abstract class SJUserAdapter {

    public abstract boolean isSupportMethod(String methodName);

    public abstract void login();

    public abstract void switchLogin();

    public abstract void submitExtraData(SJUserExtraData data);
}
