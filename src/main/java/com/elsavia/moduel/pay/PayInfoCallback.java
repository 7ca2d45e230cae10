/*
 * Defines the callbacks from the order summary page to its host: submit, open the coupon page, and
 * open the pay-type page.
 */
package com.elsavia.moduel.pay;

public interface PayInfoCallback {
    void onSubmit();

    void showCouponPage();

    void showPayTypePage();
}
