// Stand-in for the host SDK's com.mirorix.sj.callinterface.IPay (the host SDK is not served): the
// pay plug-in the host creates as plug-in type 2.
package com.mirorix.sj.callinterface;

import com.mirorix.sj.bean.SJPayParams;

public interface IPay {

    boolean isSupportMethod(String methodName);

    void pay(SJPayParams data);
}
