/*
 * Static helpers for phone numbers and for handing off to QQ and WeChat. The phone methods are
 * pure string work. The open methods each build an Intent, add FLAG_ACTIVITY_NEW_TASK so a
 * non-activity Context can start it, and start it only when an app can take it.
 */
package com.elsavia.moduel.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 手机号的整理与遮挡，以及打开QQ、QQ群和微信。每个打开方法在没有可处理的应用时返回false。
 */
public class ContactHelper {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * 去掉号码中的空格、横线等非数字字符，以及前面的国家码86。
     * 例如 "+86 138-0013-8000" 得到 "13800138000"。
     */
    public static String normalizePhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return phone;
        }
        String digits = phone.replaceAll("[^0-9]", "");
        // The length check keeps an 11-digit number that starts with 86 intact; only longer ones
        // lose the prefix, e.g. "8613800138000" (13 digits) gives "13800138000".
        if (digits.length() > 11 && digits.startsWith("86")) {
            digits = digits.substring(2);
        }
        return digits;
    }

    /**
     * 只显示前3位和后4位，例如 "13800138000" 显示为 "138****8000"。不足7位的号码原样返回。
     */
    public static String maskPhone(String phone) {
        // At exactly 7 characters the kept start and end cover the whole number, so "1234567"
        // becomes "123****4567".
        if (TextUtils.isEmpty(phone) || phone.length() < 7) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * 打开与该QQ号的会话
     */
    public static boolean openQQ(Context context, String qq) {
        if (TextUtils.isEmpty(qq)) {
            return false;
        }
        // The number is trimmed before it is appended, so spaces around it don't end up in the
        // URI.
        return openUri(context, "mqqwpa://im/chat?chat_type=wpa&uin=" + qq.trim());
    }

    /**
     * 加入QQ群：传入群key（客服弹窗）或网页给出的加群链接（含"://"，原样打开）
     */
    public static boolean openQQGroup(Context context, String groupKey) {
        if (TextUtils.isEmpty(groupKey)) {
            return false;
        }
        // Text containing "://" is opened as a ready link; anything else is treated as a key,
        // encoded by Uri.encode and appended to the fixed join link.
        if (groupKey.contains("://")) {
            return openUri(context, groupKey.trim());
        }
        return openUri(context, "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
                + Uri.encode(groupKey.trim()));
    }

    /**
     * 打开微信
     */
    public static boolean openWeChat(Context context) {
        // The launch intent is null when the WeChat package isn't installed or has no launcher
        // activity, and the method then returns false.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    private static boolean openUri(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // resolveActivity is null when no installed app handles the URI; checking first avoids the
        // ActivityNotFoundException that startActivity would throw.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
