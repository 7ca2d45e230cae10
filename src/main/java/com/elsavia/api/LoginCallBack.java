package com.elsavia.api;

/**
 * 登录结果回调，由游戏实现
 */
public interface LoginCallBack {

    /**
     * 登录成功
     *
     * @param username 账号
     * @param memId 用户ID
     * @param token 登录凭证
     */
    void success(String username, String memId, String token);

    /**
     * 登录失败
     *
     * @param msg 失败信息
     */
    void failed(String msg);

    /**
     * 玩家退出登录界面
     */
    void exit();
}
