package com.elsavia.api;

/**
 * 进入游戏回调，由游戏实现
 */
public interface EnterGameCallBack {

    /**
     * 进入游戏成功
     */
    void success();

    /**
     * 玩家放弃进入游戏，SDK已退出
     */
    void exit();
}
