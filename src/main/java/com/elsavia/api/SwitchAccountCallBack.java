package com.elsavia.api;

/**
 * 切换账号回调，由游戏实现
 */
public interface SwitchAccountCallBack {

    /**
     * SDK状态已重新加载，游戏可重新登录
     */
    void finish();
}
