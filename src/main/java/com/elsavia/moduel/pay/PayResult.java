/*
 * Holder for the order answer; isPaid is its one check.
 */
package com.elsavia.moduel.pay;

import java.util.List;

/**
 * The answer to pay/orderInfo. params holds what the chosen payment needs: partner, seller, RSA
 * key and notify URL for Alipay (type 2), the token id for types 23 and 26.
 */
public class PayResult {

    public String orderNo;

    /** "pay_status": "1" when the order is already paid. */
    public String payStatus;

    public String payAmount;

    public List<String> params;

    /**
     * Only the exact text "1" counts as paid; null or any other value gives false.
     */
    public boolean isPaid() {
        return "1".equals(payStatus);
    }
}
