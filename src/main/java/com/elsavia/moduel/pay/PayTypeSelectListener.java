/*
 * Callback that receives the pay-type code the user tapped in the picker.
 */
package com.elsavia.moduel.pay;

public interface PayTypeSelectListener {

    public void onPayTypeSelected(int payType);
}
