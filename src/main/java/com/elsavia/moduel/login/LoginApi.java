/*
 * Builds passport requests to register and log in. The register and login calls post
 * asynchronously through HttpHelper.postMap with a LoginCallback, except fastRegister, which
 * blocks on postSync and returns the account parsed from the JSON reply. LoginCallback turns the
 * reply map into a stored or updated SavedAccount in UserStore and session values in SdkContext.
 * It then hands the first_login value to the caller's callback, or reports an error when required
 * fields are missing.
 */
package com.elsavia.moduel.login;

import android.content.Context;
import android.text.TextUtils;

import com.elsavia.http.HttpHelper;
import com.elsavia.http.RequestParams2;
import com.elsavia.http.RequestSyncResult;
import com.elsavia.http.ResultCallback;
import com.elsavia.local.LocalPrefs;
import com.elsavia.local.SdkContext;
import com.elsavia.local.UserStore;
import com.elsavia.utils.JsonUtils;
import com.elsavia.utils.SdkLogger;
import com.elsavia.utils.Validator;

import java.util.Map;

import org.json.JSONObject;

public class LoginApi {
  public static final int TYPE_AUTO = 0;
  public static final int TYPE_NORMAL = 1;
  /**
   * Same value as TYPE_NORMAL, so LoginCallback treats verify-code and normal results the same
   * way.
   */
  public static final int TYPE_VERIFY_CODE = 1;
  public static final String TAG = "g";
  
  public static String getTag() {
		return TAG;
  }

  /**
   * Returns null when the request fails or the reply has no body.
   */
  public static String fastRegister() {
    RequestParams2 params = new RequestParams2();
    params.setPassportUrl("register/fastReg");
    params.addPlatformParam();
    params.addDeviceNo();
    params.putParam("plan_id", LocalPrefs.getGameChannel(SdkContext.getInstance().getContext()));
    RequestSyncResult<JSONObject> result = HttpHelper.postSync(params);
    
    if (result.isSuccess() && result.result != null) {
      return JsonUtils.getUserAccount(result.result);
    }
    return null;
  }

  public static void normalRegister(final String account, final String password, ResultCallback<String> callback) {
    RequestParams2 params = new RequestParams2();
    params.setPassportUrl("register/normalReg");
    params.addPlatformParam();
    params.addDeviceNo();
    params.addReserved();
    params.addSimParams();
    params.addSidAndGvParams(true, false);
    params.putParam("pw", password);
    params.putParam("un", account);
    params.putParam("plan_id", LocalPrefs.getGameChannel(SdkContext.getInstance().getContext()));
    HttpHelper.postMap(params, new LoginCallback(TYPE_NORMAL, account, password, callback));
  }
  
  public static void verifyCodeRegister(String account, String password, ResultCallback<String> callback) {
    RequestParams2 params = new RequestParams2();
    params.setPassportUrl("register/verifyCode");
    params.addPlatformParam();
    params.addDeviceNo();
    params.addReserved();
    params.addSimParams();
    params.addTokenAndUserIdParams();
    params.addSidAndGvParams(true, false);
    params.putParam("ac", password);
    params.putParam("un", account);
    params.putParam("plan_id", LocalPrefs.getGameChannel(SdkContext.getInstance().getContext()));
    // The code goes out as "ac", but an empty password is passed on, so credentials are stored
    // only when the reply carries "passwd".
    HttpHelper.postMap(params, new LoginCallback(TYPE_VERIFY_CODE, account, "", callback));
  }
  
  public static void autoLogin(final String account, String token, ResultCallback<String> callback) {
    RequestParams2 params = new RequestParams2();
    params.setPassportUrl("login/autoLogin");
    
    params.addSimParams();
    params.addReserved();
    params.addDeviceNo();
    
    params.putParam("un", account);
    params.putParam("at", token);
    // ut is 2 when Validator accepts the account as a phone number, otherwise 1; here it is sent
    // as an int, while normalLogin sends the same value as a string.
    params.putIntParam("ut", Validator.isValidPhone(account) ? 2 : 1);
    params.putParam("plan_id", LocalPrefs.getGameChannel(SdkContext.getInstance().getContext()));
    // The null password means an auto-login never creates a stored entry; it only refreshes the
    // token of an existing one.
    HttpHelper.postMap(params, new LoginCallback(TYPE_AUTO, account, null, callback));
  }

  public static void normalLogin(final String account, final String password, ResultCallback<String> callback) {
    RequestParams2 params = new RequestParams2();
    params.setPassportUrl("login/normalLogin");

    params.addReserved();
    params.addSimParams();
    params.addDeviceNo();

    params.putParam("pw", password);
    params.putParam("un", account);

    params.putParam("ut", String.valueOf(Validator.isValidPhone(account) ? 2 : 1));
    params.putParam("plan_id", LocalPrefs.getGameChannel(SdkContext.getInstance().getContext()));
    HttpHelper.postMap(params, new LoginCallback(TYPE_NORMAL, account, password, callback));
  }

  /**
   * Keeps the request's account, password and type so the reply can be matched to what was sent.
   */
  public static class LoginCallback implements ResultCallback<Map<String, String>> {
    public int loginType;
    public String account;
    public String password;
    public ResultCallback<String> callback;

    public LoginCallback(int type, String account, String password, ResultCallback<String> callback) {
      this.loginType = type;
      this.account = account;
      this.password = password;
      this.callback = callback;
    }

    @Override
    public void onSuccess(Map<String, String> map) {
      if (map != null) {
        String userid = (String)map.get("userid");
        String token = (String)map.get("token");
        String autoToken = (String)map.get("auto_token");
        String isBindMobile = (String)map.get("is_bind_mobile");
        String nickname = (String)map.get("nickname");
        String userFlag = (String)map.get("user_flag");
        String accountFace = (String)map.get("accountface");
        String authIdentity = (String)map.get("auth_identity");
        String identityType = (String)map.get("identity_type");
        // A password in the reply replaces the one the user typed, so the stored credentials
        // follow the server.
        if (map.containsKey("passwd"))
        {
          this.password = ((String)map.get("passwd"));
        }
        UserInfo userInfo = new UserInfo();
        userInfo.mobile = ((String)map.get("mobile"));
        userInfo.gender = ((String)map.get("gender"));
        userInfo.nickname = ((String)map.get("nickname"));
        userInfo.kfQq = ((String)map.get("kf_qq"));
        userInfo.kfQqGroup = ((String)map.get("kf_qqgroup"));
        userInfo.kfGroupKey = ((String)map.get("kf_group_key"));
        userInfo.kfWchat = ((String)map.get("kf_wchat"));
        userInfo.wapUrl = ((String)map.get("wapUrl"));
        userInfo.giftUrl = ((String)map.get("giftUrl"));
        
          if (map.containsKey("first_login"))
          {
            userInfo.firstLogin = ((String)map.get("first_login"));
          }
          // Session setup needs a non-empty account, userid and token; if any is missing, the code
          // falls through to onError(0, ...).
          if (!TextUtils.isEmpty(this.account) && !TextUtils.isEmpty(userid) && !TextUtils.isEmpty(token)) {
          Context context = SdkContext.getInstance().getContext();
          SavedAccount userEntry = UserStore.loadUser(context, this.account);
          // Example: a normal login for an account not yet stored saves a new entry; for a stored
          // account, only its password and autoToken are overwritten.
          if (((this.loginType == TYPE_NORMAL) || (this.loginType == TYPE_VERIFY_CODE)) && 
            (!TextUtils.isEmpty(this.password))) {
            if (userEntry == null) {
              SavedAccount user = new SavedAccount();
              user.account = this.account;
              user.password = this.password;
              user.autoToken = autoToken;
              UserStore.saveUser(context, user);
            } else {
              userEntry.password = this.password;
              userEntry.autoToken = autoToken;
              UserStore.updateUser(context, userEntry);
            }
          } else if ((this.loginType == TYPE_AUTO) && (userEntry != null)) {
            userEntry.autoToken = autoToken;
            UserStore.updateUser(context, userEntry);
          }

          // The session is filled in before the callback runs, so the caller already sees the
          // logged-in state in SdkContext.
          SdkContext sdk = SdkContext.getInstance();
          sdk.setUserInfo(userInfo);
          sdk.setToken(token);
          sdk.setAccount(this.account);
          sdk.setUserId(userid);
          sdk.setMobileBoundFlag(isBindMobile);
          sdk.setNickname(nickname);
          sdk.setUserFlag(userFlag);
          sdk.setAccountFace(accountFace);
          sdk.setIdentityVerifiedFlag(authIdentity);
          sdk.setIdentityType(identityType);

          if (this.callback != null) {
            // Passes first_login as given, or null when the reply had no such key.
            this.callback.onSuccess(userInfo.firstLogin);
          }
          return;
          }
        }
        // Reached when the map is null or a required field is empty.
        onError(0, "未知错误,接收参数失败(120)");
    }

    @Override
    public void onError(int code, String msg) {
      // Logs the failure, then forwards the same code and message unchanged.
      SdkLogger.logDebugScoped(getTag(), "failed:" + msg);
      if (this.callback != null)
        this.callback.onError(code, msg);
    }
  }
  
}
