/*
 * Plain fields with no logic, read directly by the code that creates the order; a price of 6.0
 * yuan is 600 fen.
 */
package com.elsavia.moduel.pay;

/**
 * What the game asks to buy: filled by CWSdk.startPay and read by the pay screens and PayApi when
 * the order is created.
 */
public class PayOrder {

    /** 道具商品名, sent as "gp". */
    public String productName;

    /** Price in yuan; the order sends it in fen as "oa". */
    public float price;

    /** Amount of game money bought, sent as "gm". */
    public int count;

    /**
     * No wire key is noted for description here; AlipayTask sends it as body.
     */
    public String description;

    /** Passed through to the game server's callback, sent as "ge". */
    public String extraInfo;

    /** Sent as "co"; nothing sets it, so it goes out empty. */
    public String couponCode;
}
