/*
 * Static accessors over SpHelper that keep small per-install SDK state under fixed keys:
 * floating-logo position, update notice, ad timing and links, pay type, an auth-pay counter and
 * various flags. Each getter supplies its own default, so reads before any write are defined;
 * getFloatY returns 400 and getGameChannel returns "0". Two keys carry a suffix, html_ plus a page
 * name and bound_tips_time plus an account, which gives one entry per name. getLoginAccountNames
 * is the only method that reads SdkContext instead of storage.
 */
package com.elsavia.local;

import android.content.Context;

import com.elsavia.moduel.login.SavedAccount;
import com.elsavia.utils.SpHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalPrefs {
    /**
     * The constants hold the same strings that the methods below write as literals, so a key
     * renamed in one place has to be renamed in the other.
     */
    public static final String FILE_KEY = "fil_";
    public static final String HTML_KEY_PREFIX = "html_";
    public static final String IMEI_KEY = "imei_";
    public static final String FIRST_TIME_KEY = "ft_";
    public static final String BOUND_TIPS_TIME_KEY = "bound_tips_time";
    public static final String FX_KEY = "fx_";
    public static final String FY_KEY = "fy_";
    public static final String AUTH_PAY_KEY = "auth_pay_";
    public static final String OLD_VERSION_KEY = "old_";
    public static final String AD_TIME_KEY = "ad_time_";
    public static final String AD_URL_KEY = "ad_url_";
    public static final String AD_LINK_KEY = "ad_link_";
    public static final String PAY_TYPE_KEY = "pt_";
    public static final String GAME_CHANNEL_KEY = "game_channel";
    public static final String REGIST_LOGIN_KEY = "tt_registLogin";
    public static final String UPDATE_CONTENT_KEY = "update_content_";
    public static final String UPDATE_URL_KEY = "update_url_";
    public static final String UPDATE_VERSION_KEY = "update_version_";
    public static final String UPDATE_FORCE_KEY = "update_force_";
    /**
     * The pattern has day precision, so two saves on the same calendar day in the default time
     * zone give equal strings, and isBoundTipsToday compares exactly those strings.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static void setUpdateVersion(Context context, float version) {
        SpHelper.putFloat(context, "update_version_", version);
    }

    public static long getAdTime(Context context) {
        return SpHelper.getLong(context, "ad_time_", 0L);
    }

    public static void setUpdateForce(Context context, int force) {
        SpHelper.putInt(context, "update_force_", force);
    }

    public static void setAdUrl(Context context, String url) {
        SpHelper.putString(context, "ad_url_", url);
    }

    public static String getGameChannel(Context context) {
        return SpHelper.getString(context, "game_channel", "0");
    }

    public static int getFloatX(Context context) {
        return SpHelper.getInt(context, "fx_", 0);
    }

    public static void saveHtmlTime(Context context, String htmlName) {
        // Stores wall-clock milliseconds per page name; getHtmlTime returns 0 for a name that was
        // never saved.
        SpHelper.putLong(context, "html_" + htmlName, System.currentTimeMillis());
    }

    public static void setUpdateContent(Context context, String content) {
        SpHelper.putString(context, "update_content_", content);
    }

    public static void setUpdateUrl(Context context, String url) {
        SpHelper.putString(context, "update_url_", url);
    }

    public static int getUpdateForce(Context context) {
        return SpHelper.getInt(context, "update_force_", 0);
    }

    public static String getUpdateUrl(Context context) {
        return SpHelper.getString(context, "update_url_", "");
    }

    public static float getUpdateVersion(Context context) {
        return SpHelper.getFloat(context, "update_version_", 0.0F);
    }

    public static boolean isFirstTime(Context context) {
        // Defaults to false, so nothing counts as a first run until setFirstTime(true) is called.
        return SpHelper.getBoolean(context, "ft_", false);
    }

    public static boolean isFloatOnLeft(Context context) {
        // Defaults to true, so the logo stays on the left until saveFloatPosition stores false.
        return SpHelper.getBoolean(context, "fil_", true);
    }

    public static boolean isImeiSet(Context context) {
        return SpHelper.getBoolean(context, "imei_", false);
    }

    public static boolean isOldVersion(Context context) {
        return SpHelper.getBoolean(context, "old_", false);
    }

    public static void markOldVersion(Context context) {
        SpHelper.putBoolean(context, "old_", true);
    }

    public static void saveAdTime(Context context) {
        SpHelper.putLong(context, "ad_time_", System.currentTimeMillis());
    }

    /**
     * Caps the counter at 2: a stored 0 becomes 1, a 1 becomes 2, and at 2 or above nothing is
     * written.
     */
    public static void increaseAuthPay(Context context) {
        int times = getAuthPay(context);
        if (times <= 1) {
            ++times;
            SpHelper.putInt(context, "auth_pay_", times);
        }

    }

    public static void markImeiSet(Context context) {
        SpHelper.putBoolean(context, "imei_", true);
    }

    public static void setPayType(Context context, int type) {
        SpHelper.putInt(context, "pt_", type);
    }

    public static void setAdLink(Context context, String link) {
        SpHelper.putString(context, "ad_link_", link);
    }

    public static String getAdUrl(Context context) {
        // Unlike the update getters, the ad URL and ad link default to null, so callers must
        // handle null.
        return SpHelper.getString(context, "ad_url_", null);
    }

    public static void saveBoundTipsTime(Context context, String account) {
        // Each account gets its own key, and a null account gives the suffix "null".
        SpHelper.putString(context, "bound_tips_time" + account, DATE_FORMAT.format(new Date()));
    }

    public static void setGameChannel(Context context, String channel) {
        SpHelper.putString(context, "game_channel", channel);
    }

    public static int getFloatY(Context context) {
        // y defaults to 400 while x defaults to 0, and saveFloatPosition writes the side, x and y
        // together.
        return SpHelper.getInt(context, "fy_", 400);
    }

    public static int getAuthPay(Context context) {
        return SpHelper.getInt(context, "auth_pay_", 0);
    }

    public static String getUpdateContent(Context context) {
        return SpHelper.getString(context, "update_content_", "");
    }

    public static long getHtmlTime(Context context, String htmlName) {
        return SpHelper.getLong(context, "html_" + htmlName, 0L);
    }

    /**
     * True only when the saved date string equals today's; an account never saved reads "" and
     * gives false.
     */
    public static boolean isBoundTipsToday(Context context, String account) {
        String nowDate = DATE_FORMAT.format(new Date());
        String savedDate = SpHelper.getString(context, "bound_tips_time" + account, "");
        return nowDate.equals(savedDate);
    }

    public static String getAdLink(Context context) {
        return SpHelper.getString(context, "ad_link_", null);
    }

    public static void saveFloatPosition(Context context, boolean onLeft, int x, int y) {
        SpHelper.putBoolean(context, "fil_", onLeft);
        SpHelper.putInt(context, "fx_", x);
        SpHelper.putInt(context, "fy_", y);
    }

    public static void setFirstTime(Context context, boolean first) {
        SpHelper.putBoolean(context, "ft_", first);
    }

    /**
     * The caller chooses the default here, unlike the other getters.
     */
    public static int getPayType(Context context, int defaultType) {
        return SpHelper.getInt(context, "pt_", defaultType);
    }

    /**
     * Returns null rather than an empty list when there are no saved accounts; otherwise it
     * returns one name per account in list order, including null names.
     */
    public static List<String> getLoginAccountNames() {
        List<SavedAccount> accounts = SdkContext.getInstance().getLoginAccounts();
        List<String> names = null;
        if (accounts != null && accounts.size() > 0) {
            names = new ArrayList<>();
            for (SavedAccount account : accounts) {
                names.add(account.account);
            }
        }

        return names;
    }
}
