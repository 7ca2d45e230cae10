/*
 * Static entry point through which a game drives the SDK. onApplicationCreate resets the shared
 * SdkContext and sets up reporting and device ids, and init checks the network and permissions
 * before starting InitTask. Later calls log in, enter the game, update the role, pay, switch
 * account or exit. Payments run either straight through pay and startPay, or through onlinePay,
 * whose server check hands back to pay via PayCheckCallback. Shared state lives in the SdkContext
 * singleton and in three static fields that init fills for reInit, and bits in the account's
 * report flags decide whether AppLog and GDTAction are used.
 */
package com.elsavia.api;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.elsavia.http.ResultCallback;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.account.AccountInfo;
import com.elsavia.moduel.floatview.FloatViewManager;
import com.elsavia.moduel.game.GameEntryHelper;
import com.elsavia.moduel.game.GameInfo;
import com.elsavia.moduel.init.InitTask;
import com.elsavia.moduel.init.SwitchAccountTask;
import com.elsavia.moduel.login.LoginLauncher;
import com.elsavia.moduel.logout.LogoutManager;
import com.elsavia.moduel.pay.PayApi;
import com.elsavia.moduel.pay.PayDialog;
import com.elsavia.moduel.pay.PayDirectFlow;
import com.elsavia.moduel.pay.PayManager;
import com.elsavia.moduel.pay.PayOrder;
import com.elsavia.moduel.web.CWRequestPermisionActivity;
import com.elsavia.utils.DeviceUtils;
import com.elsavia.utils.IdsFetcher;
import com.elsavia.utils.NetworkUtils;
import com.elsavia.utils.SdkLogger;
import com.elsavia.widget.ToastUtil;
import com.qq.gdt.action.GDTAction;

import org.json.JSONObject;

/**
 * SDK对外接口：初始化、登录、支付、进入游戏、退出等
 */

public class CWSdk {

    public static final int LANDSCAPE = 2;
    public static final int PORTRAIT = 1;

    /**
     * Together with orientation and initCallback, this is filled by init only when a permission is
     * missing, and reInit reads all three back to resume initialization.
     */
    public static Activity currentActivity;

    public static int orientation;

    public static Runnable initCallback;

    /**
     * Every construction throws, so the class is used through its static members.
     */
    public CWSdk() {
        throw new CWException();
    }

    /**
     * 支付
     *
     * @param activity 当前游戏Activity
     * @param productName
     *            产品名称
     * @param price
     *            商品单价
     * @param amount
     *            购买数量
     * @param description
     *            产品描述
     * @param extraInfo
     *            接入方透传数据
     * @param payCallback
     *            回调函数,获取支付结果
     */
    public static void pay(Activity activity, String productName, float price, int amount,
            String description, String extraInfo, PayCallBack payCallback) {
        // Hands off to startPay with no real-name or recharge-limit check; onlinePay is the entry
        // that adds those checks first.
        startPay(activity, productName, price, amount, description, extraInfo, payCallback);
    }

    /**
     * 开始支付：记录回调、创建订单，并按SDK版本选择支付流程
     *
     * @param activity 当前游戏Activity
     * @param productName
     *            产品名称
     * @param price
     *            商品单价
     * @param amount
     *            购买数量
     * @param description
     *            产品描述
     * @param extraInfo
     *            接入方透传数据
     * @param payCallback
     *            回调函数,获取支付结果
     */
    public static void startPay(Activity activity, String productName, float price, int amount,
            String description, String extraInfo, PayCallBack payCallback) {

        // The mode and callback are registered with PayManager before any payment screen opens, so
        // they are already set for whichever flow reports the result, including handleCHPayStatus.
        PayManager.setPayMode(PayManager.MODE_PENDING);
        PayManager.setPendingCallback(payCallback);

        PayOrder payOrder = new PayOrder();
        payOrder.productName = productName;
        payOrder.price = price;
        payOrder.count = amount;
        payOrder.description = description;
        payOrder.extraInfo = extraInfo;
        // An empty SDK version selects PayDialog; any other version string opens PayDirectFlow
        // instead.
        if (SdkContext.getInstance().getSdkVersion().equals("")) {
            PayDialog dialog = new PayDialog(activity, payOrder);
            dialog.show();
        } else {
            PayDirectFlow flow = new PayDirectFlow(activity, payOrder);
            flow.show();
        }
    }

    /**
     * 进入游戏<br>
     *
     * @param activity 当前游戏Activity
     * @param roleId
     *            角色ID
     * @param serverId
     *            服务器ID
     * @param serverName
     *            服务器名称
     * @param roleName
     *            角色名
     * @param roleLevel
     *            角色等级
     * @param back
     *            回调函数
     */
    public static void enterGame(Activity activity, String roleId, String serverId,
            String serverName, String roleName, int roleLevel, EnterGameCallBack back) {

        // The stored GameInfo is reused when present, so fields not set here keep their earlier
        // values; the level is stored as text, e.g. 45 becomes "45".
        GameInfo info = SdkContext.getInstance().getGameInfo();
        if (info == null) {
            info = new GameInfo();
        }
        info.roleId = roleId;
        info.serverId = serverId;
        info.serverName = serverName;
        info.roleName = roleName;
        info.roleLevel = String.valueOf(roleLevel);

        // Saved before the entry call, so SdkContext already holds the new role and server when
        // GameEntryHelper runs.
        SdkContext.getInstance().setGameInfo(info);

        GameEntryHelper.enterGame(activity, back, false);

        // Wallet and coupons are loaded only on the empty-version path, the same case that uses
        // PayDialog in startPay.
        if (SdkContext.getInstance().getSdkVersion().equals(""))
            PayApi.loadWalletAndCoupons(false);

    }

    /**
     * 返回AppID
     *
     * @return int
     */
    public static int getAppId() {
        return SdkContext.getInstance().getAppId();
    }

    /**
     * 返回AppKey
     *
     * @return String
     */
    public static String getAppKey() {
        return SdkContext.getInstance().getAppKey();
    }

    /**
     * 处理返回操作：发起登出请求，无论结果如何都清除会话、上报退出事件并回调exit
     * 
     * @param activity 当前游戏Activity
     * @param exitCallBack 退出回调接口
     */
    public static void handleBackAction(final Activity activity,
            final ExitCallBack exitCallBack) {
        SdkContext.ensureContext(activity);

        LogoutManager.logout(activity, new ResultCallback<String>() {

            @Override
            public void onSuccess(String result) {
                reportExit();
            }

            @Override
            public void onError(int code, String error) {
                reportExit();

            }

            private void reportExit() {
                LogoutManager.clearSession();

                try {
                    JSONObject extra = new JSONObject();
                    extra.put("account", SdkContext.getInstance().getUserId());
                    AppLog.onEventV3("exit", extra);

                } catch (Exception e) {
                    // If building the extra data fails, an "error" event with an empty object is
                    // sent instead of "exit", and the exit callback below still runs.
                    AppLog.onEventV3("error", new JSONObject());
                }

                // A null exitCallBack is allowed; the exit step is then skipped.
                if (exitCallBack != null) {
                    exitCallBack.exit();
                }

            }
        });

    }

    public static void onApplicationCreate(final Application application) {
        // Earlier SDK state is cleared first, so the account info and ids set below land on a
        // fresh context.
        SdkContext.reset();

        AccountInfo accountInfo = DeviceUtils.buildAccountInfo(application);
        SdkContext.getInstance().setAccountInfo(accountInfo);

        String packageName = application.getPackageName();

        try {
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);

            // Bit 0x10 of the report flags enables AppLog and bit 0x20 enables GDTAction; e.g.
            // flags 48 give 48 & 0x10 = 16 and 48 & 0x20 = 32, so both start, while flags 16 start
            // only AppLog.
            if ((accountInfo.getReportFlags() & 0x10) == 16) {
                initAppLog(application, info.metaData.getInt("", 0));
            }

            if ((accountInfo.getReportFlags() & 0x20) == 32) {
                if (info.metaData.containsKey("")) {
                    // A value that isn't a number makes valueOf throw; the catch at the end
                    // absorbs it, which also skips the id lookup below.
                    int app = Integer
                            .valueOf(String.valueOf(info.metaData.get("")));
                    String key = String.valueOf(info.metaData
                            .get(""));
                    SdkLogger.logDebug(app + "\n" + key);

                    // With an app id of 0 or an empty key, the first init call is used instead of
                    // passing the values that were read.
                    if (app == 0 || TextUtils.isEmpty(key)) {
                        GDTAction.init(application, "", "");
                    } else {
                        GDTAction.init(application, String.valueOf(app), key);
                    }
                }
            }

            // Stored ids are used directly; IdsFetcher runs only when none are stored, and its
            // result comes back through the callback.
            String ids = DeviceUtils.getStoredIds(application);
            if (TextUtils.isEmpty(ids)) {
                new IdsFetcher(new IdsFetcher.IdsCallback() {

                    @Override
                    public void onIdsReceived(String ids) {
                        SdkLogger.logDebug("ids=" + ids);
                        // An empty result is dropped, so neither SdkContext nor storage receives
                        // an empty id.
                        if (TextUtils.isEmpty(ids)) {
                            return;
                        }
                        SdkContext.getInstance().setOaid(ids);
                        DeviceUtils.saveIds(application, ids);
                    }
                }).fetch(application);
            } else {
                SdkContext.getInstance().setOaid(ids);
            }
        } catch (Throwable e) {
            // Any failure in this block, including the NameNotFoundException from
            // getApplicationInfo, is only printed, and application start carries on.
            e.printStackTrace();
        }

    }

    public static void onActivityPause(Context context) {
    }

    /**
     * Reads the flags that onApplicationCreate stored, so that call has to have run first.
     */
    public static void onActivityResume(Context context) {
        // 开启广点通上报时记录启动事件
        if ((SdkContext.getInstance().getAccountInfo().getReportFlags() & 0x20) == 32) {
            GDTAction.logAction("START_APP");
        }
    }

    public static void handleCHPayStatus(final Activity activity, Intent data, int requestCode,
            int resultCode) {
        SdkContext.ensureContext(activity);

        if (data != null) {
            Bundle ext = data.getExtras();
            // The result is compared ignoring case, so "SUCCESS" also counts; a null string counts
            // as failure, no result is reported when the extra is absent, and the result is tied
            // to PayManager's current order id.
            if (ext != null && ext.containsKey("resultCode")) {
                // 支付服务的结果: "success" 为支付成功，其他为失败
                PayManager.onPayResult(PayManager.getOrderId(), "success".equalsIgnoreCase(ext.getString("resultCode")));
            }
        }
    }

    /**
     * SDK初始化<br>
     * 网络不可用时给出提示；缺少存储或电话权限时先跳转权限申请页面，否则直接初始化<br>
     * 
     * @param activity 当前游戏Activity
     * @param orientation 屏幕方向
     * @param initCallback 回调函数
     */
    public static void init(final Activity activity, final int orientation,
            final Runnable initCallback) {
        if (activity == null) {
            throw new CWException(
                    "Argument 'activity' in Methed 'sdk.init' can't be null !!!");
        }

        // A missing network only shows a toast; initialization still continues.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtil.show(activity, "请检查当前的网络");
        }

        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE };
        // If either permission is missing, InitTask is not started here; the arguments are kept
        // and the permission activity opens instead.
        if (ContextCompat.checkSelfPermission(activity, permissions[0]) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, permissions[1]) != PackageManager.PERMISSION_GRANTED) {
            // 保存参数，权限申请完成后由reInit继续初始化
            currentActivity = activity;
            CWSdk.orientation = orientation;
            CWSdk.initCallback = initCallback;

            Intent intent = new Intent(activity, CWRequestPermisionActivity.class);
            activity.startActivity(intent);
        } else {
            InitTask.start(activity, orientation, initCallback);
        }
    }

    public static void login(Activity activity, LoginCallBack back, boolean autoLogin) {
        SdkContext.ensureContext(activity);
        LoginLauncher.showLogin(activity, back, autoLogin);
    }

    /**
     * 初始化AppLog上报
     */
    public static void initAppLog(Context context, int appId) {
        // The numeric id is sent as text, and AppLog logging is turned off and the config
        // completed before AppLog.init receives it.
        final InitConfig config = new InitConfig(String.valueOf(appId), "elsavia");
        config.setUriConfig(0);
        AppLog.setEnableLog(false);
        config.setEnablePlay(true);
        AppLog.init(context, config);
    }

    /**
     * 先检查实名认证与充值限制，通过后再发起支付
     */
    public static void onlinePay(final Activity activity, final String productName, final float price, final int amount, final String description,
            final String extraInfo, PayCallBack payCallback) {
        SdkContext.ensureContext(activity);
        // The check receives only the unit price, e.g. 6.0 for amount 5 rather than 30.0;
        // PayCheckCallback keeps every argument so it can call pay with the same values once
        // approved.
        PayApi.checkCardInfoWithAmount(2, price,
                new PayCheckCallback(activity, productName, price, amount, description, extraInfo, payCallback));
    }

    /**
     * Uses the same reuse of the stored GameInfo as enterGame, changing only the name and level.
     */
    public static void updateLevel(String roleName, int roleLevel, UpdateRoleCallBack back) {
        GameInfo info = SdkContext.getInstance().getGameInfo();
        if (info == null) {
            info = new GameInfo();
        }
        info.roleName = roleName;
        info.roleLevel = String.valueOf(roleLevel);

        SdkContext.getInstance().setGameInfo(info);
        // The level event goes to AppLog only when bit 0x10 of the report flags is set; the role
        // update below runs either way.
        if ((SdkContext.getInstance().getAccountInfo().getReportFlags() & 0x10) == 16)
            GameReportHelper.onEventUpdateLevel(roleLevel);
        GameEntryHelper.updateRole(back);

    }

    public static void orientationChanged(Activity activity) {
        SdkContext.ensureContext(activity);
        // Nothing happens unless the floating view is showing.
        if (FloatViewManager.isShowing()) {
            FloatViewManager.onOrientationChanged(activity);
        }
    }

    public static void reInit() {
        // Resumes with the activity, orientation and callback that init saved before opening the
        // permission screen; if init never saved them, the fields still hold null and 0.
        InitTask.start(currentActivity, orientation, initCallback);
    }

    public static void switchAccount(Activity activity, SwitchAccountCallBack callBack) {
        // The session is cleared before SwitchAccountTask starts, so the previous session is gone
        // by the time the task runs.
        LogoutManager.clearSession();
        SwitchAccountTask.start(activity, callBack);
    }

}
