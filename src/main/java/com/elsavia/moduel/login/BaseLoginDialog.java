/*
 * Gives login dialogs a shared AlertDialog shell and the steps that run once a login is accepted.
 * show() builds a dimmed dialog that cannot be cancelled, inflates layoutRes into it and then
 * calls the subclass's initViews, so views can only be looked up after show. doLogin reports
 * analytics and refreshes the token. It then goes through the phone-binding check and the
 * real-name check, which ends in the LoginCallBack. The back key instead logs out, closes the
 * dialog and reports exit through the same callback.
 */
package com.elsavia.moduel.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.elsavia.api.LoginCallBack;
import com.elsavia.http.ResultCallback;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.account.BindPhoneCallback;
import com.elsavia.moduel.account.BindPhoneDialog;
import com.elsavia.moduel.account.LogoutDialog;
import com.elsavia.moduel.floatview.FloatViewManager;
import com.elsavia.moduel.game.TokenRefresher;
import com.elsavia.moduel.logout.LogoutManager;
import com.elsavia.moduel.pay.PayApi;
import com.elsavia.utils.ViewUtils;
import com.qq.gdt.action.ActionUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Abstract base class for SDK login dialogs.
 * Provides common initialization, layout, back-key handling, and login success logic.
 */
public abstract class BaseLoginDialog {

    public Activity activity;
    public LoginCallBack callback;
    public View contentView;
    /**
     * Layout resource, inflated again on every show().
     */
    public int layoutRes;
    public int mode = 1;
    /**
     * Window gravity; zero keeps the theme default, while any positive value is applied together
     * with a y offset of 50 pixels.
     */
    public int gravity;
    public AlertDialog dialog;
    /**
     * SdkContext singleton, captured once at construction and shared with subclasses.
     */
    public SdkContext localConfig;

    public BaseLoginDialog(Activity activity, LoginCallBack callBack, int layoutRes) {
        this.activity = activity;
        this.callback = callBack;
        this.layoutRes = layoutRes;
        this.localConfig = SdkContext.getInstance();
    }

    /**
     * 设置背景圆角
     */
    public void setRoundedBackground() {
        ViewUtils.setBackgroundCompat(contentView,
                ViewUtils.createColorDrawable("#f4f4f4", true, ViewUtils.dpToPx(activity, 3)));
    }

    /**
     * 显示对话窗
     */
    public void show() {
        int theme = ViewUtils.getStyleId(activity, "ch_base_style");
        // A new AlertDialog is built on every call and replaces the previous reference in dialog.
        dialog = new AlertDialog.Builder(activity, theme).create();
        // Back and outside touches cannot cancel the dialog; the back key is handled only by
        // BackKeyListener.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new BackKeyListener());
        dialog.show();
        Window window = dialog.getWindow();
        // 设置背景变暗
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = 0.3f;
        if (this.gravity > 0) {
            layoutParams.gravity = this.gravity;
            layoutParams.y = 50;
        }
        window.setAttributes(layoutParams);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflation happens after the window is set up, and initViews runs last, so subclasses
        // always find contentView already set.
        contentView = inflater.inflate(layoutRes, null);
        window.setContentView(contentView);
        initViews();
    }

    public abstract void initViews();

    /**
     * 返回键监听
     */
    public class BackKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean isHandled = false;
            // Acts only on the key release, so one back press starts one logout; the press-down
            // event returns false.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP) {

                // Both outcomes close the dialog and report exit, so a failed server logout still
                // ends the login flow.
                LogoutManager.logout(activity, new ResultCallback<String>() {

                    @Override
                    public void onSuccess(String message) {
                        dismiss();
                        exitLogin();
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        dismiss();
                        exitLogin();
                    }

                });

                isHandled = true;
            }
            return isHandled;
        }

    }

    /**
     * 关闭对话框
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * 查找控件通过资源文件中的id标签
     */
    public <T extends View> T findViewByName(String name) {
        int id = ViewUtils.getViewId(activity, name);
        // Resolves the id by name at runtime; contentView is null until show() has run.
        return contentView.findViewById(id);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * 登录成功后上报事件，并在回调前完成各项检查
     */
    public void doLogin(
            final String account,
            final String userId,
            final String token) {
        // When the activity is finishing, nothing runs: no reports, no callback and no float view.
        if (activity.isFinishing()) {
            return;
        }
        // 探针 注册: only a first login (first_login "1" in the login answer) is a registration
        UserInfo userInfo = SdkContext.getInstance().getUserInfo();
        // Bit 16 of the report flags gates the GameReportHelper registration, which also needs
        // firstLogin to be "1"; bit 32 gates the ActionUtils login report. For example, flags 48
        // allow both.
        if ((SdkContext.getInstance().getAccountInfo().getReportFlags() & 16) == 16
                && userInfo != null && "1".equals(userInfo.firstLogin)){
            GameReportHelper.onEventRegister("mobile", true);
        }
        if ((SdkContext.getInstance().getAccountInfo().getReportFlags() & 32) == 32){
            ActionUtils.onLogin("Mobile", true);
        }
        // The refresh result decides whether play may go on: timeOut "2" shows a LogoutDialog and
        // fails the callback, while any other value or an error moves on to the binding check.
        TokenRefresher.refreshToken(new ResultCallback< Map<String, String>>() {

            @Override
            public void onSuccess(Map<String, String> map) {
                String timeOut = map.get("timeOut");
                String txt = map.get("txt");
                if (!TextUtils.isEmpty(timeOut) && "2".equals(timeOut)) {
                    new LogoutDialog(activity, Integer.valueOf(timeOut), txt).show();
                    if (callback != null) {
                        callback.failed("今日不可继续游戏");
                    }
                } else {
                    recheckBinding(BaseLoginDialog.this, account, userId, token);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                recheckBinding(BaseLoginDialog.this, account, userId, token);
            }
        });
        // The float view is shown whatever the refresh outcome turns out to be.
        FloatViewManager.showFloat(activity);
    }

    /**
     * Static forwarders let the anonymous callbacks reach the private checks on a given dialog.
     */
    public static void recheckBinding(BaseLoginDialog loginDialog, String account,
            String userId, String token) {
        loginDialog.checkAccountBinding(account, userId, token);
    }

    public static void recheckRealName(BaseLoginDialog loginDialog, String account,
            String userId, String token) {
        loginDialog.checkRealName(account, userId, token);
    }

    /**
     * 检查账户绑定状态
     */
    private void checkAccountBinding(final String account, final String userId, final String token) {
        // The bind-phone dialog appears only when no phone is bound and the config asks for it;
        // the flow goes on to the real-name check only from onPhoneBound.
        if (!localConfig.isMobileBound() && localConfig.isShowBindMobile()) {
            BindPhoneDialog dialog = new BindPhoneDialog(activity, null);
            dialog.setCallback(new BindPhoneCallback() {
                @Override
                public void onPhoneBound(String phone) {
                    recheckRealName(BaseLoginDialog.this, account, userId, token);
                }
            });
            dialog.show();
        } else {
            checkRealName(account, userId, token);
        }
    }

    private void checkRealName(
            final String account,
            final String userId,
            String token) {
        // The login details travel inside RealNameCheckCallback, which delivers the final success
        // or failure.
        PayApi.checkCardInfo(1, new RealNameCheckCallback(
                this, account, userId, token));
    }

    /**
     * 退出登录，通知回调
     */
    public void exitLogin() {
        // 探针 退出
        if ((SdkContext.getInstance().getAccountInfo().getReportFlags() & 16) == 16) {
            // If building or sending the exit event throws, an empty error event is sent in its
            // place.
            try {
                JSONObject eventJson = new JSONObject();
                eventJson.put("account", SdkContext.getInstance().getUserId());
                AppLog.onEventV3("exit", eventJson);
            } catch (Exception e) {
                AppLog.onEventV3("error", new JSONObject());
            }
        }
        // 退出后清除session
        LogoutManager.clearSession();
        if (callback != null) {
            callback.exit();
        }
    }

    /**
     * 回调方法中处理错误
     */
    public void onFailed(String message) {
        // The message is dropped when the activity is finishing or no callback is set.
        if (!activity.isFinishing() && callback != null) {
            callback.failed(message);
        }
    }

    /**
     * 通过传入tag类型和tag名获取相应资源id
     *
     * @param tag  资源类型id,style,layout,drawable...
     * @param name 资源名
     */
    public int getResourceId(String tag, String name) {
        // Tags other than the four listed return 0, which is not a valid resource id.
        if (tag.equals("style")) {
            return ViewUtils.getStyleId(activity, name);
        } else if (tag.equals("id")) {
            return ViewUtils.getViewId(activity, name);
        } else if (tag.equals("layout")) {
            return ViewUtils.getLayoutId(activity, name);
        } else if (tag.equals("drawable")) {
            return ViewUtils.getDrawableId(activity, name);
        }
        return 0;
    }

    /**
     * 在View中查找控件的封装方法
     */
    public <T extends View> T findViewById(int id) {
        return contentView.findViewById(id);
    }

}
