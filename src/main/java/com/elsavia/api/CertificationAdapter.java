/*
 * Bridges the real-name dialog back into payment: success repeats the payment with the arguments
 * held by PayCheckCallback, and cancel reports failure.
 */
package com.elsavia.api;

import com.elsavia.moduel.pay.CertificationCallback;
import com.elsavia.utils.SdkLogger;

public class CertificationAdapter implements CertificationCallback {
    public final PayCheckCallback outer;

    public CertificationAdapter(PayCheckCallback outer) {
        this.outer = outer;
    }
    
    @Override
    public void success() {
        // Calls pay rather than onlinePay, so the recharge-limit check is not run again.
        CWSdk.pay(outer.activity, outer.productName, outer.price, outer.amount, outer.description, outer.extraInfo, outer.payCallback);
    }

    @Override
    public void onCancelled() {
        SdkLogger.logDebug("Certification not finish");
        if (this.outer.payCallback != null) {
            this.outer.payCallback.failed("");
        }
    }
}
