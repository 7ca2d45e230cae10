package com.elsavia.api;

/**
 * 退出回调，由游戏实现
 */
public interface ExitCallBack {

    /**
     * SDK会话已清除，游戏可以退出
     */
    void exit();
}
