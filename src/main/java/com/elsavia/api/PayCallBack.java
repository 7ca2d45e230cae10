package com.elsavia.api;

/**
 * 支付结果回调，由游戏实现
 */
public interface PayCallBack {

    /**
     * 支付成功
     *
     * @param orderNo 订单号
     */
    void success(String orderNo);

    /**
     * 支付失败或取消
     *
     * @param msg 失败信息
     */
    void failed(String msg);
}
