/*
 * Process-wide holder for SDK state: the application context, app and session identity, login
 * results, game and source info, web config and pay callback. getInstance lazily creates the
 * single instance with double-checked locking. reset clears the two collections, drops the context
 * and nulls the instance, so the next getInstance starts from defaults. appContext starts null, so
 * applyContext needs to run before callers of getContext such as RequestParams2. Most members are
 * plain getters and setters with no validation, and a few derive booleans from flags and saved
 * accounts.
 */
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

public class SdkContext {
    /**
     * Within this class it is set only by getInstance and reset, so code that reads the field
     * directly can see null.
     */
    public static SdkContext instance;
    /**
     * The field is static, so reset does not clear it and the value carries over to the next
     * instance.
     */
    public static int orientation;
    public Context appContext;
    public String appKey;
    public String fastLoginAccount;
    public String deviceToken;
    public String sessionKey;
    public String payIdentityType;
    public String userId;
    public String deviceNo;
    public String htmlRoot;
    public String nickname;
    public String account;
    public String userFlag;
    public String token;
    /**
     * RequestParams2 sends this default as v, and no method here changes it.
     */
    public String sdkVersion = "2008200";
    public String mobileBoundFlag;
    public String identityVerifiedFlag;
    /**
     * Stays 0 until setAppId is called; RequestParams2 sends it as g.
     */
    public int appId;
    public GameInfo gameInfo;
    public SourceInfo initInfo;
    /**
     * Starts non-null; only setAccountInfo can replace it.
     */
    public AccountInfo accountInfo = new AccountInfo();
    public UserInfo userInfo;
    /**
     * Order matters, because isLoginReady looks only at index 0.
     */
    public List<SavedAccount> loginAccounts;
    public WebParamEntry webConfig;
    public PayCallback wallet;
    public boolean showBindMobile;
    /**
     * Starts as "". setOaid may store null, and RequestParams2 sends that as "".
     */
    public String oaid = "";
    /**
     * Read through getStringList; reset empties it in place.
     */
    public Map<String, List<String>> stringListMap;
    public String identityType;
    public String accountFace;
    /**
     * RequestParams2 sends this as pf; it defaults to 1, and this class has no setter for it.
     */
    public int screenMode = 1;

    public static void initWithOrientation(Activity activity, int mode) {
        // The context is applied before the orientation is stored.
        applyContext(activity);
        orientation = mode;
    }

    public static void reset() {
        synchronized(SdkContext.class) {
            if(instance != null) {
                // The collections are cleared in place, so any caller holding the same list or map
                // sees it emptied too.
                if(instance.stringListMap != null) {
                    instance.stringListMap.clear();
                }

                if(instance.loginAccounts != null) {
                    instance.loginAccounts.clear();
                }

                // The context is dropped before instance is nulled, so a reference kept from
                // before reset also has no context afterwards.
                instance.appContext = null;
            }

            instance = null;
        }
    }

    public static void applyContext(Activity activity) {
        SdkContext sdkContext = getInstance();
        // Prefers the application context, which outlives the Activity; the Activity itself is
        // stored only when the application context is null.
        Context applicationContext = activity.getApplicationContext();
        if(applicationContext == null) {
            SdkLogger.logError("init getApplicationContext null!!!");
            sdkContext.appContext = activity;
        } else {
            sdkContext.appContext = applicationContext;
        }

    }

    public static SdkContext getInstance() {
        // The outer test skips the lock once the instance exists, and the inner test stops two
        // threads that both saw null from creating two instances.
        if(instance == null) {
            synchronized(SdkContext.class) {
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

    public String getAccount() {
        return this.account;
    }

    public boolean hasLoginAccounts() {
        // Same test as the start of isLoginReady, but without the token check.
        return this.loginAccounts != null && this.loginAccounts.size() > 0;
    }

    public boolean isIdentityVerified() {
        // Only the exact string "1" counts, and null or any other value gives false; isMobileBound
        // follows the same rule.
        return "1".equals(this.identityVerifiedFlag);
    }

    public boolean isMobileBound() {
        return "1".equals(this.mobileBoundFlag);
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isShowBindMobile() {
        return this.showBindMobile;
    }

    public Context getContext() {
        return this.appContext;
    }

    public int getAppId() {
        return this.appId;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public String getFastLoginAccount() {
        return this.fastLoginAccount;
    }

    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getDeviceNo() {
        return this.deviceNo;
    }

    public GameInfo getGameInfo() {
        return this.gameInfo;
    }

    public String getHtmlRoot() {
        return this.htmlRoot;
    }

    public void setUserFlag(String userFlag) {
        this.userFlag = userFlag;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getPayIdentityType() {
        return this.payIdentityType;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    public SourceInfo getInitInfo() {
        return this.initInfo;
    }

    public String getToken() {
        return this.token;
    }

    public String getUserFlag() {
        return this.userFlag;
    }

    public String getDeviceToken() {
        return this.deviceToken;
    }

    public UserInfo getUserInfo() {
        return this.userInfo;
    }

    public WebParamEntry getWebConfig() {
        return this.webConfig;
    }

    public PayCallback getWallet() {
        return this.wallet;
    }

    public String getIdentityType() {
        return this.identityType;
    }

    public AccountInfo getAccountInfo() {
        return this.accountInfo;
    }

    public String getOaid() {
        return this.oaid;
    }

    public int getScreenMode() {
        return this.screenMode;
    }

    /**
     * Unlike initContext, this keeps an existing context and applies the Activity's context only
     * when none is set.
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

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setInitInfo(SourceInfo initInfo) {
        this.initInfo = initInfo;
    }

    public void setLoginAccounts(List<SavedAccount> loginAccounts) {
        this.loginAccounts = loginAccounts;
    }

    public boolean isLoginReady() {
        // Ready only when the first saved account has a non-empty autoToken; later accounts are
        // not checked.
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

    public void setToken(String token) {
        this.token = token;
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
    }

    public void setStringListMap(Map<String, List<String>> stringListMap) {
        this.stringListMap = stringListMap;
    }

    public List<String> getStringList(String key) {
        // Returns null for a null or empty map as well as for a missing key.
        return this.stringListMap != null && this.stringListMap.size() != 0?this.stringListMap.get(key):null;
    }

    public void setWebConfig(WebParamEntry webConfig) {
        this.webConfig = webConfig;
    }

    public void setAccountInfo(AccountInfo accountInfo) {
        // There is no null check, so getAccountInfo can return null after this call.
        this.accountInfo = accountInfo;
    }

    public void setHtmlRoot(String htmlRoot) {
        this.htmlRoot = htmlRoot;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public void setPayIdentityType(String payIdentityType) {
        this.payIdentityType = payIdentityType;
    }

    public void setIdentityVerifiedFlag(String identityVerified) {
        this.identityVerifiedFlag = identityVerified;
    }

    public void setFastLoginAccount(String version) {
        this.fastLoginAccount = version;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setMobileBoundFlag(String mobileBound) {
        this.mobileBoundFlag = mobileBound;
    }

    public void setWallet(PayCallback wallet) {
        this.wallet = wallet;
    }

    public void setShowBindMobile(boolean showBindMobile) {
        this.showBindMobile = showBindMobile;
    }

    public void setAccountFace(String accountFace) {
        this.accountFace = accountFace;
    }
}
