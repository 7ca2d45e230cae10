package com.elsavia.moduel.game;

/**
 * 游戏角色与区服信息：由CWSdk.enterGame/updateLevel和game/enterGame的结果写入，随请求发送
 */
public class GameInfo {
    /** 角色ID，发送为"ri" */
    public String roleId;
    /** 区服ID，发送为"si" */
    public String serverId;
    /** 区服名称，发送为"pn" */
    public String serverName;
    /** 角色名，发送为"rn" */
    public String roleName;
    /** 角色等级，发送为"rl" */
    public String roleLevel;
    /** 支付方式的JSON数组(game/enterGame的pay_sort)，发送为"ps" */
    public String paySort;
    /** 会话ID(game/enterGame的session_id)，发送为"ssid" */
    public String sessionId;
    /** 发送为"cr"，没有写入方 */
    public String cr;
}
