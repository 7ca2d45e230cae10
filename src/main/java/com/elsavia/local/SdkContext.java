package com.elsavia.local;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.elsavia.moduel.account.AccountInfo;
import com.elsavia.moduel.game.GameInfo;
import com.elsavia.moduel.init.SourceInfo;
import com.elsavia.moduel.login.SavedAccount;
import com.elsavia.moduel.login.UserInfo;
import com.elsavia.moduel.pay.PayCallback;
import com.elsavia.moduel.web.WebParamEntry;
import com.elsavia.utils.SdkLogger;

import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton holding SDK state. reset() drops it, and the next getInstance builds a
 * fresh one with default field values.
 */
public class SdkContext {
    public static SdkContext instance;
    /**
     * Static, so it survives reset(), unlike the instance fields.
     */
    public static int initMode;
    public Context appContext;
    public String appKey;
    public String gameVersion;
    public String deviceToken;
    public String sessionKey;
    public String accountName;
    public String gameName;
    public String packageName;
    public String channel;
    public String region;
    public String platformTag;
    public String versionTag;
    public String pushToken;
    /**
     * Sent as the "v" request parameter.
     */
    public String sdkVersion = "2008200";
    public String payEnabledFlag;
    public String loginEnabledFlag;
    public int orientation;
    public GameInfo gameInfo;
    public SourceInfo initInfo;
    /**
     * Starts non-null; only setAccountManager can replace it.
     */
    public AccountInfo accountManager = new AccountInfo();
    public UserInfo loginCallback;
    public List<SavedAccount> loginAccounts;
    public WebParamEntry webConfig;
    public PayCallback payCallback;
    public boolean ready;
    /**
     * Starts as "". setExtraInfo may store null, and RequestParams2 sends that as "".
     */
    public String extraInfo = "";
    public Map<String, List<String>> stringListMap;
    public String uid;
    public String accountFace;
    /**
     * Default 1, sent as "pf".
     */
    public int screenMode = 1;

    public static void initWithMode(Activity activity, int mode) {
        applyContext(activity);
        initMode = mode;
    }

    public static void reset() {
        // The shared list and map are cleared before the instance is dropped, so anyone still
        // holding them sees them empty.
        synchronized(SdkContext.class) {
            if(instance != null) {
                if(instance.stringListMap != null) {
                    instance.stringListMap.clear();
                }

                if(instance.loginAccounts != null) {
                    instance.loginAccounts.clear();
                }

                instance.appContext = null;
            }

            instance = null;
        }
    }

    public static void applyContext(Activity activity) {
        SdkContext sdkContext = getInstance();
        Context applicationContext = activity.getApplicationContext();
        if(applicationContext == null) {
            SdkLogger.logError("init getApplicationContext null!!!");
            // Falls back to the Activity itself when it has no application context.
            sdkContext.appContext = activity;
        } else {
            sdkContext.appContext = applicationContext;
        }

    }

    public static SdkContext getInstance() {
        if(instance == null) {
            synchronized(SdkContext.class) {
                // The second check under the lock keeps two racing callers from each creating an
                // instance.
                if(instance == null) {
                    instance = new SdkContext();
                }
            }
        }

        return instance;
    }

    public String getSessionKeyValue() {
        return this.sessionKey;
    }

    public List<SavedAccount> getLoginAccounts() {
        return this.loginAccounts;
    }

    public String getPlatformTag() {
        return this.platformTag;
    }

    public boolean hasLoginAccounts() {
        return this.loginAccounts != null && this.loginAccounts.size() > 0;
    }

    public boolean isLoginEnabled() {
        // Only the exact text "1" enables it. Null or any other value means off.
        return "1".equals(this.loginEnabledFlag);
    }

    public boolean isPayEnabled() {
        return "1".equals(this.payEnabledFlag);
    }

    public int getInitMode() {
        return initMode;
    }

    public boolean isReady() {
        return this.ready;
    }

    public Context getContext() {
        return this.appContext;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public String getGameVersion() {
        return this.gameVersion;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGameName() {
        return this.gameName;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public GameInfo getGameInfo() {
        return this.gameInfo;
    }

    public String getChannel() {
        return this.channel;
    }

    public void setSdkVersionTag(String tag) {
        this.versionTag = tag;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setPlatformTag(String tag) {
        this.platformTag = tag;
    }

    public String getRegion() {
        return this.region;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    public SourceInfo getInitInfo() {
        return this.initInfo;
    }

    public String getPushToken() {
        return this.pushToken;
    }

    public String getVersionTag() {
        return this.versionTag;
    }

    public String getDeviceToken() {
        return this.deviceToken;
    }

    public UserInfo getLoginCallback() {
        return this.loginCallback;
    }

    public WebParamEntry getWebConfig() {
        return this.webConfig;
    }

    public PayCallback getPayCallback() {
        return this.payCallback;
    }

    public String getUid() {
        return this.uid;
    }

    public AccountInfo getAccountManager() {
        return this.accountManager;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public int getScreenMode() {
        return this.screenMode;
    }

    /**
     * Applies a context only when none is held, while initContext always replaces it.
     */
    public static void ensureContext(Activity activity) {
        SdkContext sdkContext = getInstance();
        if(sdkContext.getContext() == null) {
            applyContext(activity);
        }

    }

    public static void initContext(Activity activity) {
        applyContext(activity);
    }

    public void setLoginCallback(UserInfo loginCallback) {
        this.loginCallback = loginCallback;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setInitInfo(SourceInfo initInfo) {
        this.initInfo = initInfo;
    }

    public void setLoginAccounts(List<SavedAccount> loginAccounts) {
        this.loginAccounts = loginAccounts;
    }

    public boolean isLoginReady() {
        // Only the first saved account is checked. Login is ready only if that account has a
        // non-empty auto token.
        if(this.loginAccounts != null && this.loginAccounts.size() != 0) {
            SavedAccount account = this.loginAccounts.get(0);
            return !TextUtils.isEmpty(account.autoToken);
        } else {
            return false;
        }
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
    }

    public void setStringListMap(Map<String, List<String>> stringListMap) {
        this.stringListMap = stringListMap;
    }

    public List<String> getStringList(String key) {
        // Null when the map is unset or empty, or when the key is absent.
        return this.stringListMap != null && this.stringListMap.size() != 0?this.stringListMap.get(key):null;
    }

    public void setWebConfig(WebParamEntry webConfig) {
        this.webConfig = webConfig;
    }

    public void setAccountManager(AccountInfo accountManager) {
        this.accountManager = accountManager;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setRegion(String currentRegion) {
        this.region = currentRegion;
    }

    public void setExtraInfo(String oaid) {
        this.extraInfo = oaid;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setLoginEnabledFlag(String loginEnabled) {
        this.loginEnabledFlag = loginEnabled;
    }

    public void setGameVersion(String version) {
        this.gameVersion = version;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPayEnabledFlag(String favorEnabled) {
        this.payEnabledFlag = favorEnabled;
    }

    public void setPayCallbackRef(PayCallback callbackRef) {
        this.payCallback = callbackRef;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setAccountFace(String accountFace) {
        this.accountFace = accountFace;
    }
}
