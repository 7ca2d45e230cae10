/*
 * Holds data, not callbacks: each getter has a different name from its setter but returns the
 * field that setter wrote, e.g. setUseful and getAvailableCoupons share useful.
 */
package com.elsavia.moduel.pay;

import java.util.List;

/**
 * The user's wallet from ucenter/myb: the coin balance and the usable, used and expired coupons.
 * PayApi.loadWalletAndCoupons fills a new one each time and stores it in SdkContext.
 */
public class PayCallback {

    /**
     * The coin balance as text; it and the lists are null until their setters run.
     */
    public String myb;
    public List<CouponModel> useful;
    public List<CouponModel> used;
    public List<CouponModel> expired;

    public void setMyb(String myb) {
        this.myb = myb;
    }

    public String getCoinBalance() {
        return myb;
    }

    public void setUseful(List<CouponModel> useful) {
        this.useful = useful;
    }

    public List<CouponModel> getAvailableCoupons() {
        return useful;
    }

    public void setUsed(List<CouponModel> used) {
        this.used = used;
    }

    public List<CouponModel> getUsedCoupons() {
        return used;
    }

    public void setExpired(List<CouponModel> expired) {
        this.expired = expired;
    }

    public List<CouponModel> getExpiredCoupons() {
        return expired;
    }
}
