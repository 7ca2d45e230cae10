package com.elsavia.api;

/**
 * 角色信息上报回调，由游戏实现
 */
public interface UpdateRoleCallBack {

    /**
     * 上报成功
     */
    void success();

    /**
     * 上报失败
     *
     * @param msg 失败信息
     */
    void failed(String msg);
}
