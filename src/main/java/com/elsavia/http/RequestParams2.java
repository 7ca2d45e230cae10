/*
 * Builds the URL, timeout and string-to-string parameter map for one HTTP request, reading
 * identity, game and device values from the shared SdkContext singleton. The constructor sets a
 * timeout of 8000 and adds the base parameters at once. Callers then add optional groups (game,
 * SIM, token, platform, source) and choose a base URL before the sender reads getUrl, getParams
 * and getTimeout. Every value goes through putParam, so null or empty values are stored as "" and
 * never as null. A later put with the same key replaces the earlier value.
 */
package com.elsavia.http;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elsavia.local.SdkContext;
import com.elsavia.moduel.game.GameInfo;
import com.elsavia.moduel.init.SourceInfo;
import com.elsavia.utils.DeviceUtil;
import com.elsavia.utils.SpHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RequestParams2 {
    /**
     * Keys are short wire names, and putParam guarantees that no value is null.
     */
    public Map<String, String> params;
    public String url;
    public SdkContext sdk;
    public int timeout;

    /**
     * Order matters: params and sdk must be assigned before addBaseParams, which writes into the
     * map and reads from the singleton.
     */
    public RequestParams2() {
        this.timeout = 8000;
        this.params = new HashMap<>();
        this.sdk = SdkContext.getInstance();
        this.addBaseParams();
    }

    // Tries the telephony id, then the serial, then android_id, and finally a stored random UUID.
    private String getDeviceId() {
        Context context = this.sdk.getContext();
        String id = DeviceUtil.getImei(context);
        // The telephony id is rejected when it is empty, the text "unknown" or "null" in any case,
        // or shorter than 10 characters, while later sources only need 6; a 9-character id
        // therefore falls through to Build.SERIAL. isEmpty is tested first, so toLowerCase never
        // runs on null.
        if (TextUtils.isEmpty(id) || "unknown".equals(id.toLowerCase()) || "null".equals(id.toLowerCase()) || id.length() < 10) {
            id = Build.SERIAL;
        }

        if (TextUtils.isEmpty(id) || "unknown".equals(id.toLowerCase()) || "null".equals(id.toLowerCase()) || id.length() < 6) {
            // This reads android_id through Settings.System, while addBaseParams reads it through
            // Settings.Secure.
            id = Settings.System.getString(context.getContentResolver(), "android_id");
        }

        if (TextUtils.isEmpty(id) || "unknown".equals(id.toLowerCase()) || "null".equals(id.toLowerCase()) || id.length() < 6) {
            // The last step always yields a non-empty id, because getOrCreateDeviceId generates a
            // UUID when nothing is stored.
            id = this.getOrCreateDeviceId(context);
        }

        return id;
    }

    private void addBaseParams() {
        // Every request starts with g, v, ts, mac (filled from the device token) and cu, plus ai
        // when its lookup does not throw.
        this.putIntParam("g", this.sdk.getAppId());
        this.putParam("v", this.sdk.getSdkVersion());
        this.putParam("ts", DeviceUtil.getTimestamp());
        this.putParam("mac", SdkContext.getInstance().getDeviceToken());
        SourceInfo sourceInfo = this.sdk.getInitInfo();
        // cu falls back to 0 before init info exists, so the key is always present.
        if(sourceInfo != null)
            this.putIntParam("cu", sourceInfo.userId);
        else this.putIntParam("cu", 0);
        // Any exception here, such as one from a null context, only drops ai, because the rest of
        // the base set is already in the map.
        try {
            String ai = Settings.Secure.getString(this.sdk.getContext().getContentResolver(), "android_id");
            // Concatenating with "" turns a null android_id into the text "null" rather than "".
            this.putParam("ai", "" + ai);
        } catch (Exception e) {
            // ignored
        }
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setPayUrl(String partUrl) {
        // The base comes from the cwsdk.pay.url system property when it is set, otherwise from the
        // built-in host. partUrl is appended with no separator added, and the default already ends
        // in '/'.
        this.url = System.getProperty("cwsdk.pay.url", "https://pay-sdk.sdkvendor.example/") + partUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void addDeviceNo() {
        this.putParam("dn", this.sdk.getDeviceNo());
    }

    /**
     * Copies the current GameInfo fields into the map. With no GameInfo every key is still sent as
     * "", except si, which defaults to "0".
     */
    public void addGameParams() {
        String paySort = null;
        String serverName = null;
        String cr = null;
        String roleName = null;
        String roleLevel = null;
        String roleId = null;
        String serverId = null;
        String sessionId = null;
        GameInfo gameInfo = SdkContext.getInstance().getGameInfo();
        if (gameInfo != null) {
            paySort = gameInfo.paySort;
            serverName = gameInfo.serverName;
            cr = gameInfo.cr;
            roleName = gameInfo.roleName;
            roleLevel = gameInfo.roleLevel;
            roleId = gameInfo.roleId;
            serverId = gameInfo.serverId;
            sessionId = gameInfo.sessionId;
        }

        this.putParam("ps", paySort);
        this.putParam("pn", serverName);
        this.putParam("cr", cr);
        this.putParam("rn", roleName);
        this.putParam("rl", roleLevel);
        this.putParam("ri", roleId);
        this.putParam("si", serverId == null ? "0" : serverId);
        this.putParam("ssid", sessionId);
    }

    /**
     * di and ssn share one try block. If getDeviceId throws, di becomes "". If only the SIM call
     * throws, ssn becomes "" and di keeps the id that was already read.
     */
    public void addSimParams() {
        Context context = this.sdk.getContext();
        String deviceId = null;
        String sim = null;

        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
            deviceId = this.getDeviceId();
            // A null serial number becomes the text "null" through the concatenation.
            sim = "" + telephonyManager.getSimSerialNumber();
        } catch (Exception e) {
            sim = null;
        }

        this.putParam("di", deviceId);
        this.putParam("ssn", sim);
        // A null oaid is sent as "".
        this.putParam("oaid", this.sdk.getOaid() == null?"":this.sdk.getOaid());
    }

    public void addPlatformParam() {
        this.putIntParam("pf", this.sdk.getScreenMode());
    }

    /**
     * Sends only si, with the same "0" fallback as addGameParams; calling both methods writes the
     * same value twice.
     */
    public void addGameSiParam() {
        GameInfo gameInfo = SdkContext.getInstance().getGameInfo();
        String si = null;
        if (gameInfo != null) {
            si = gameInfo.serverId;
        }

        this.putParam("si", si == null ? "0" : si);
    }

    public void addTokenAndUserIdParams() {
        this.putParam("t", this.sdk.getToken());
        this.putParam("ui", this.sdk.getUserId());
    }

    public void setPassportUrl(String partUrl) {
        this.url = System.getProperty("cwsdk.passport.url", "https://passport-sdk.sdkvendor.example/") + partUrl;
    }

    public Map<String, String> getParams() {
        return this.params;
    }

    public int getTimeout() {
        return this.timeout;
    }

    /**
     * Null and empty both map to "", so a stored value is never null.
     */
    public void putParam(String key, String value) {
        this.params.put(key, TextUtils.isEmpty(value) ? "" : value);
    }

    public void putIntParam(String key, int value) {
        this.putParam(key, String.valueOf(value));
    }

    /**
     * Generates a random UUID only when nothing is stored under DeviceId and saves it, so later
     * calls read back the same id.
     */
    private String getOrCreateDeviceId(Context context) {
        String id = SpHelper.getString(context, "DeviceId", "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            SpHelper.putString(context, "DeviceId", id);
        }

        return id;
    }

    /**
     * Each flag controls one key. Without init info, sid is 0 and gv is "0"; an info version of 3
     * gives gv "3".
     */
    public void addSidAndGvParams(boolean withSid, boolean withGv) {
        int sid = 0;
        String version = null;
        SourceInfo info = this.sdk.getInitInfo();
        if (info != null) {
            version = String.valueOf(info.version);
            sid = info.sourceId;
        }

        if (withSid) {
            this.putIntParam("sid", sid);
        }

        if (withGv) {
            this.putParam("gv", version == null ? "0" : version);
        }

    }

    public void addReserved() {
    }

    /**
     * Removes sn if present; no method in this class adds that key, so it only exists if a caller
     * put it.
     */
    public void removeSn() {
        this.params.remove("sn");
    }
}
