/*
 * Plain holder of profile fields filled from the login answer; getGenderCode is its only logic.
 */
package com.elsavia.moduel.login;

/**
 * 登录返回的用户资料：绑定手机、性别、昵称、客服联系方式和网页地址。
 * LoginApi.LoginCallback 写入，保存在 SdkContext 中。
 */
public class UserInfo {
    // 绑定的手机号，未绑定时为空
    public String mobile;
    // 性别文本，"1" 男，"2" 女
    public String gender;
    public String nickname;
    // 客服QQ
    public String kfQq;
    // 客服QQ群号
    public String kfQqGroup;
    // 加入QQ群用的key
    public String kfGroupKey;
    // 客服微信公众号
    public String kfWchat;
    // 官网首页地址
    public String wapUrl;
    // 礼包页面地址
    public String giftUrl;
    // "1" 表示首次登录
    public String firstLogin;

    /**
     * 性别文本转为代码：女为 2，其余为 1。
     */
    public int getGenderCode() {
        // Accepts both the code "2" and the text 女; anything else, null included, counts as 1.
        return "2".equals(gender) || "女".equals(gender) ? 2 : 1;
    }
}
