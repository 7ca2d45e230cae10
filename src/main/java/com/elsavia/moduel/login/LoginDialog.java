/*
 * Runs a login dialog with three screens that share one pair of input fields, chosen by mode: 1
 * for account and password, 2 for fast login with a generated or fetched account, and 3 for phone
 * number and SMS code. Each show method rewrites the labels, hints, icons and field contents for
 * its screen. submitLogin then validates according to the current mode before calling LoginApi.
 * Account mode prefills from localConfig's saved accounts and sends the stored password while the
 * password field still holds PWD_PLACEHOLDER. On a successful request the dialog is dismissed and
 * the account, with localConfig's user id and token, goes to doLogin; an error goes to onFailed.
 */
package com.elsavia.moduel.login;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elsavia.api.LoginCallBack;
import com.elsavia.http.ResultCallback;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.account.ForgotPasswordDialog;
import com.elsavia.moduel.phone.SmsCodeRequest;
import com.elsavia.moduel.phone.TimestampHolder;
import com.elsavia.moduel.web.ProxyWebActivity;
import com.elsavia.utils.CryptoUtils;
import com.elsavia.utils.DeviceUtil;
import com.elsavia.utils.ImageUtils;
import com.elsavia.utils.NetworkUtils;
import com.elsavia.utils.SdkLogger;
import com.elsavia.utils.Validator;
import com.elsavia.utils.ViewUtils;
import com.elsavia.widget.LoadingDialog2;
import com.elsavia.widget.ToastUtil;
import com.qq.gdt.action.ActionUtils;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class LoginDialog extends BaseLoginDialog implements View.OnClickListener {
    // 已保存密码时密码框中显示的占位文本
    public static final String PWD_PLACEHOLDER = "###pwd###";
    /**
     * Static hook that initViews binds to fillSavedAccount and dismiss sets back to null, so code
     * holding only the class can put an account into the dialog that is set up.
     */
    public static PwdListener sPwdListener;
    public ImageView clearIcon;
    public EditText pwdEdit;
    public View operateLayout;
    public TextView enterGameButton;
    public CheckBox agreeCheckBox;
    public TextView forgetOrSendCodeView;
    public TextView serviceText;
    public TextView protocolText;
    public TextView agreeText;
    /**
     * Saved accounts, loaded from localConfig only in showAccountLogin. The popup adapter and its
     * item clicks index into this same list, and it stays null until account mode has been shown.
     */
    public List<SavedAccount> accounts;
    public AccountListAdapter accountAdapter;
    public ListView accountList;
    public EditText userEdit;
    public TextView pwdLabel;
    public ImageView forgotPwdIcon;
    public TextView accountLabel;
    public View forgotPwdLayout;
    public ImageView fastLoginIcon;
    public ImageView accountLoginIcon;
    public ImageView phoneLoginIcon;
    public View rootLayout;
    public ImageView dropdownIcon;
    /**
     * Stored password of the account now filled in; submitLogin sends it unchanged when the
     * password field shows PWD_PLACEHOLDER. Each account pick overwrites it, even with an empty
     * value.
     */
    public String savedPassword;
    public PopupWindow popupWindow;
    public View anchorView;
    public boolean pwdVisible = false;

    /**
     * The layout is looked up by its resource name, cw_dialog_login, at runtime.
     */
    public LoginDialog(Activity activity, LoginCallBack loginCallBack) {
        super(activity, loginCallBack, ViewUtils.getLayoutId(activity, "cw_dialog_login"));
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the static field stops it from keeping the dismissed dialog reachable through
        // the method reference bound in initViews.
        sPwdListener = null;
    }

    @Override
    public void initViews() {
        // The method reference ties the static hook to this instance; dismiss clears it.
        sPwdListener = this::fillSavedAccount;
        anchorView = findViewByName("@ch_dialog_login_anchor");
        forgotPwdLayout = findViewByName("ch_dialog_login_showpsd_layout");
        operateLayout = findViewByName("ch_dialog_login_operate_layout");
        rootLayout = findViewByName("ch_dialog_login_whole_layout");
        accountLabel = findViewByName("ch_dialog_login_tv_account");
        userEdit = findViewByName("ch_dialog_login_edit_user");
        dropdownIcon = findViewByName("ch_dialog_login_operate");
        clearIcon = findViewByName("ch_dialog_login_del");

        pwdLabel = findViewByName("ch_dialog_login_tv_pwd");
        pwdEdit = findViewByName("ch_dialog_login_edit_pwd");
        forgetOrSendCodeView = findViewByName("ch_dialog_login_forget");
        agreeCheckBox = findViewByName("ch_dialog_login_cbx");
        agreeText = findViewByName("ch_dialog_login_cbx_des");
        protocolText = findViewByName("ch_dialog_login_cbx_item");
        // Underlines the agreement link text; anti-aliasing keeps the underlined glyphs smooth.
        protocolText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        protocolText.getPaint().setAntiAlias(true);
        serviceText = findViewByName("ch_dialog_login_kefu");
        enterGameButton = findViewByName("ch_dialog_login_entergame");
        fastLoginIcon = findViewByName("ch_dialog_login_fast");
        accountLoginIcon = findViewByName("ch_dialog_login_account");
        phoneLoginIcon = findViewByName("ch_dialog_login_Phone");
        forgotPwdIcon = findViewByName("ch_dialog_login_showpsd");

        dropdownIcon.setOnClickListener(this);
        clearIcon.setOnClickListener(this);
        forgetOrSendCodeView.setOnClickListener(this);
        agreeText.setOnClickListener(this);
        protocolText.setOnClickListener(this);
        enterGameButton.setOnClickListener(this);
        fastLoginIcon.setOnClickListener(this);
        accountLoginIcon.setOnClickListener(this);
        phoneLoginIcon.setOnClickListener(this);
        forgotPwdLayout.setOnClickListener(this);
        serviceText.setOnClickListener(this);
        // mode picks the starting screen: 1 is account login, 2 is fast login with an account
        // filled or fetched at once, and any other value is phone login.
        if (mode == 1) {
            showAccountLogin();
        } else if (mode == 2) {
            showFastLogin();
            fillOrFetchAccount(false);
        } else {
            showPhoneLogin();
        }
    }

    @Override
    public void onClick(View in) {
        // Views are matched by identity against the fields set in initViews. A mode icon acts only
        // when its mode is not already active, so tapping the current tab keeps what was typed.
        // forgetOrSendCodeView and forgotPwdLayout both go to onSendCodeClick, which branches on
        // mode.
        if (in == dropdownIcon) {
            onOperateClick();
        } else if (in == clearIcon) {
            userEdit.setText("");
            pwdEdit.setText("");
        } else if (in == forgetOrSendCodeView) {
            onSendCodeClick();
        } else if (in == agreeText) {
            agreeCheckBox.setChecked(!agreeCheckBox.isChecked());
        } else if (in == protocolText) {
            ProxyWebActivity.openLocalPage(activity, "Protocol");
        } else if (in == enterGameButton) {
            submitLogin();
        } else if (in == fastLoginIcon && mode != 2) {
            showFastLogin();
            fillOrFetchAccount(false);
        } else if (in == accountLoginIcon && mode != 1) {
            showAccountLogin();
        } else if (in == phoneLoginIcon && mode != 3) {
            showPhoneLogin();
        } else if (in == forgotPwdLayout) {
            onSendCodeClick();
        } else if (in == serviceText) {
            ProxyWebActivity.openCustomerService(activity, true);
        }
    }

    private void onOperateClick() {
        // In fast mode the dropdown passes refresh true, so a new account is fetched even when one
        // is stored.
        if (mode == 1) {//账号登录模式
            showAccountPopup();
        } else if (mode == 2) {//极速登录模式
            fillOrFetchAccount(true);
        } else if (mode == 3) {//手机号登陆模式
            pwdEdit.setText("");
            userEdit.setText("");
        }
    }

    /**
     * Keeps the cursor in the user field only when it is empty, so a prefilled account does not
     * take focus.
     */
    private void toggleUserFocus() {
        if (!userEdit.getText().toString().isEmpty()) {
            userEdit.clearFocus();
        } else {
            userEdit.requestFocus();
        }
    }

    /**
     * Both fields are trimmed, so spaces around a password are dropped before hashing. Checks run
     * in order and only the first failure is toasted, with the agreement box checked first in
     * every mode. Mode 1 accepts any non-empty input, mode 2 registers with the typed password
     * hashed, and mode 3 sends the code as typed.
     */
    private void submitLogin() {
        String user = userEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        if (mode == 1) {
            if (!agreeCheckBox.isChecked()) {
                ToastUtil.show(activity, "请阅读并同意用户协议");
            } else if (TextUtils.isEmpty(user)) {
                ToastUtil.show(activity, "用户名不能为空");
            } else if (TextUtils.isEmpty(pwd)) {
                ToastUtil.show(activity, "密码不能为空");
            } else {
                DeviceUtil.hideKeyboard(activity.getApplicationContext(), pwdEdit);
                // The placeholder means a saved credential is in use. It is sent as stored, while
                // typed passwords go through CryptoUtils.md5String.
                loginWithPassword(user, PWD_PLACEHOLDER.equals(pwd) ? savedPassword : CryptoUtils.md5String(pwd));
            }
        } else if (mode == 2) {
            if (!agreeCheckBox.isChecked()) {
                ToastUtil.show(activity, "请阅读并同意用户协议");
            } else if (!Validator.isValidUsername(user)) {
                ToastUtil.show(activity, "用户名需要输入5-12位");
            } else if (Validator.isValidPhone(user)) {
                ToastUtil.show(activity,
                        "不能使用手机号进行快速注册");
            } else if (!Validator.isValidPassword(pwd)) {
                ToastUtil.show(activity, "密码需要输入6-16位");
            } else if (!Pattern.compile("[a-zA-Z0-9_.]{5,16}").matcher(pwd).matches()) {
                ToastUtil.show(activity, "密码包含非法字符");
            } else {
                DeviceUtil.hideKeyboard(activity.getApplicationContext(), pwdEdit);
                registerWithPassword(user, CryptoUtils.md5String(pwd));
            }
        } else if (mode == 3) {
            if (!agreeCheckBox.isChecked()) {
                ToastUtil.show(activity, "请阅读并同意用户协议");
            } else if (!Validator.isValidPhone(user)) {
                ToastUtil.show(activity, "请输入正确的手机号");
            } else if (TextUtils.isEmpty(pwd)) {
                ToastUtil.show(activity, "请输入正确的验证码");
            } else {
                // The SMS code is sent as typed and is not hashed, unlike both password paths.
                loginWithSmsCode(user, pwd);
            }
        }
    }

    /**
     * Fast mode hides the forgot-password and code links and shows the password in plain text, so
     * the default password filled in stays readable. The dropdown icon becomes a refresh button.
     * Both fields are cleared, and callers run fillOrFetchAccount next.
     */
    private void showFastLogin() {
        mode = 2;
        rootLayout.setBackgroundResource(resolveResource("cw_dialog_login_fast_bg"));
        fastLoginIcon.setImageResource(resolveResource("cw_dialog_login_btn_fastlogin_s"));
        accountLoginIcon.setImageResource(resolveResource("cw_dialog_login_btn_accountlogin_n"));
        phoneLoginIcon.setImageResource(resolveResource("cw_dialog_login_btn_phonelogin_n"));
        accountLabel.setText("账号：");
        pwdLabel.setText("密码：");
        forgetOrSendCodeView.setVisibility(View.GONE);
        forgotPwdLayout.setVisibility(View.GONE);
        operateLayout.setVisibility(View.VISIBLE);
        dropdownIcon.setImageResource(resolveResource("cw_dialog_login_btn_roll"));
        clearIcon.setVisibility(View.GONE);
        userEdit.setText("");
        userEdit.setHint("请输入账号");
        userEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        pwdEdit.setText("");
        pwdEdit.setHint("请输入密码");
        pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    /**
     * 显示账号登录
     */
    private void showAccountLogin() {
        mode = 1;
        rootLayout.setBackgroundResource(resolveResource("cw_dialog_login_account_bg"));
        fastLoginIcon.setImageResource(resolveResource("cw_dialog_login_btn_fastlogin_n"));
        accountLoginIcon.setImageResource(resolveResource("cw_dialog_login_btn_accountlogin_s"));
        phoneLoginIcon.setImageResource(resolveResource("cw_dialog_login_btn_phonelogin_n"));
        accountLabel.setText("账号：");
        pwdLabel.setText("密码：");
        // Re-enables the link in case a phone-mode countdown left it disabled, though it stays
        // hidden here; forgot-password is reached through forgotPwdLayout.
        forgetOrSendCodeView.setEnabled(true);
        forgetOrSendCodeView.setVisibility(View.GONE);
        forgetOrSendCodeView.setText("忘记密码");
        forgotPwdLayout.setVisibility(View.VISIBLE);
        operateLayout.setVisibility(View.VISIBLE);
        dropdownIcon.setImageResource(resolveResource("cw_dialog_autologin_expand"));
        clearIcon.setVisibility(View.GONE);
        userEdit.setText("");
        userEdit.setHint("请输入账号");
        userEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        pwdEdit.setText("");
        pwdEdit.setHint("请输入密码");
        pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // The first saved account is prefilled. When it has a stored password, the field gets the
        // placeholder instead of the real value. With no saved accounts, the dropdown area is
        // hidden.
        accounts = localConfig.getLoginAccounts();
        if (accounts != null && accounts.size() != 0) {
            operateLayout.setVisibility(View.VISIBLE);
            dropdownIcon.setImageResource(resolveResource("cw_dialog_autologin_expand"));
            String acc = accounts.get(0).account;
            savedPassword = accounts.get(0).password;
            userEdit.setText(acc);
            if (!TextUtils.isEmpty(savedPassword)) {
                pwdEdit.setText(PWD_PLACEHOLDER);
            }
        } else {
            operateLayout.setVisibility(View.GONE);
        }
        toggleUserFocus();
    }

    /**
     * 显示手机登录
     */
    private void showPhoneLogin() {
        // Phone mode: the user field takes a phone number, the password field takes the SMS code
        // in plain text, and forgetOrSendCodeView becomes the send-code button.
        mode = 3;
        rootLayout.setBackgroundResource(resolveResource("cw_dialog_login_phone_bg"));
        fastLoginIcon.setImageResource(resolveResource("cw_dialog_login_btn_fastlogin_n"));
        accountLoginIcon.setImageResource(resolveResource("cw_dialog_login_btn_accountlogin_n"));
        phoneLoginIcon.setImageResource(resolveResource("cw_dialog_login_btn_phonelogin_s"));
        accountLabel.setText("号码：");
        pwdLabel.setText("验证：");
        forgetOrSendCodeView.setVisibility(View.VISIBLE);
        forgetOrSendCodeView.setText("获取验证码");
        forgotPwdLayout.setVisibility(View.GONE);
        operateLayout.setVisibility(View.GONE);
        clearIcon.setVisibility(View.GONE);
        userEdit.setText("");
        userEdit.setHint("请输入手机号");
        userEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        pwdEdit.setText("");
        pwdEdit.setHint("请输验证码");
        pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    /**
     * With refresh false and a stored fast-login account, it reuses that account with DeviceUtil's
     * default password and makes no request. Otherwise it shows a loading dialog and runs
     * LoginDataTask. For example, the fast-mode dropdown passes true, so a new account is fetched
     * even when one is already stored.
     */
    private void fillOrFetchAccount(boolean refresh) {
        String acc = localConfig.getFastLoginAccount();
        if (!refresh && !TextUtils.isEmpty(acc)) {
            userEdit.setText(acc);
            pwdEdit.setText(DeviceUtil.getDefaultPassword());
            toggleUserFocus();
        } else {
            // This instance is closed by applyResult on both outcomes, separate from the static
            // LoadingDialog2 used by the request methods.
            final LoadingDialog2 loading = new LoadingDialog2(activity, "");
            loading.show();
            new LoginDataTask(new ResultCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    applyResult(result);
                }

                @Override
                public void onError(int statusCode, String errorMessage) {
                    applyResult(null);
                }

                // Success and error both end here so the loading dialog is always dismissed. A
                // non-empty string becomes the account and is stored. An empty one, or an error, is
                // replaced by DeviceUtil.generateAccount().
                private void applyResult(String str) {
                    loading.dismiss();
                    final String acc;
                    if (!TextUtils.isEmpty(str)) {
                        acc = str;
                        localConfig.setFastLoginAccount(acc);
                    } else {
                        acc = DeviceUtil.generateAccount();
                        localConfig.setFastLoginAccount(acc);
                    }
                    userEdit.setText(acc);
                    pwdEdit.setText(DeviceUtil.getDefaultPassword());
                    toggleUserFocus();
                }
            }).execute();
        }
    }

    /**
     * Builds a new popup on each call, listing accounts with the current user field marked as
     * selected. It is as wide as anchorView and -2 (wrap content) high, drops below the anchor,
     * and keeps the collapse icon until its dismiss listener restores the expand icon.
     */
    private void showAccountPopup() {
        dropdownIcon.setImageResource(ViewUtils.getDrawableId(activity, "cw_dialog_autologin_pack"));
        LayoutInflater inflater = LayoutInflater.from(activity);
        View popupView = inflater.inflate(ViewUtils.getLayoutId(activity, "cw_dialog_login_pop_list"), null);
        accountList = popupView.findViewById(ViewUtils.getViewId(activity, "ch_pop_list"));
        accountAdapter = new AccountListAdapter(activity, accounts, new AccountListAdapter.AccountActionListener() {
            @Override
            public void onAccountDeleted(String acc, boolean noneLeft) {
                // Clears both fields only when the deleted account is the one shown, then closes
                // the popup.
                String editAccount = userEdit.getText().toString();
                if (!TextUtils.isEmpty(editAccount) && editAccount.equals(acc)) {
                    userEdit.setText("");
                    pwdEdit.setText("");
                }
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                if (noneLeft) {
                    // INVISIBLE rather than GONE keeps the icon's space in the layout.
                    dropdownIcon.setVisibility(View.INVISIBLE);
                } else {
                    // When noneLeft is false, the first entry left in accounts is filled in, along
                    // with its placeholder if it has a saved password.
                    if (accounts != null && accounts.size() > 0) {
                        String acc1 = accounts.get(0).account;
                        savedPassword = accounts.get(0).password;
                        userEdit.setText(acc1);
                        if (!TextUtils.isEmpty(savedPassword)) {
                            pwdEdit.setText(PWD_PLACEHOLDER);
                        }
                    }
                }
            }
        });
        String account = userEdit.getText().toString().trim();
        accountAdapter.setSelectedAccount(account);
        accountList.setAdapter(accountAdapter);
        popupWindow = new PopupWindow(popupView, anchorView.getWidth(), -2);
        // Focusable, so touches and the back key go to the popup; the background drawable is fully
        // transparent.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        dropdownIcon.setImageResource(ViewUtils.getDrawableId(activity, "cw_dialog_autologin_pack"));
        popupWindow.showAsDropDown(anchorView);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dropdownIcon.setImageResource(ViewUtils.getDrawableId(activity, "cw_dialog_autologin_expand"));
            }
        });
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes accounts, the same list given to the adapter. The placeholder
                // is written only when a password is stored; otherwise pwdEdit keeps its current
                // text.
                final String account = accounts.get(position).account;
                userEdit.setText(account);
                savedPassword = accounts.get(position).password;
                if (!TextUtils.isEmpty(savedPassword)) {
                    pwdEdit.setText(PWD_PLACEHOLDER);
                }
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Handler behind sPwdListener, and an empty account does nothing. Otherwise it clears the
     * password, fills the account and looks it up in accounts. The first match sets savedPassword
     * and, if that is non-empty, the placeholder. With no match, or a null or empty list, the
     * password field stays empty and savedPassword keeps its old value.
     */
    private void fillSavedAccount(String account) {
        if (!TextUtils.isEmpty(account)) {
            pwdEdit.setText("");
            userEdit.setText(account);
            if (accounts != null && accounts.size() > 0) {
                Iterator<SavedAccount> iterator = accounts.iterator();
                // Acts as a for-each loop that stops at the first match.
                do {
                    if (!iterator.hasNext()) break;
                    SavedAccount sa = iterator.next();
                    if (account.equals(sa.account)) {
                        savedPassword = sa.password;
                        if (!TextUtils.isEmpty(savedPassword)) {
                            pwdEdit.setText(PWD_PLACEHOLDER);
                        }
                        break;
                    }
                } while (true);
            }
        }
    }

    /**
     * In mode 1 the dialog is hidden rather than dismissed, so its state survives while
     * ForgotPasswordDialog is open, and the runnable passed in shows it again. Mode 3 checks the
     * phone number before requesting a code. Mode 2 does nothing.
     */
    private void onSendCodeClick() {
        if (mode == 1) {
            dialog.hide();
            new ForgotPasswordDialog(activity, new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            }).show();
        } else if (mode == 3) {
            String phone = userEdit.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                ToastUtil.show(activity, "请输入手机号码");
            } else if (!Validator.isValidPhone(phone)) {
                ToastUtil.show(activity, "请输入正确的手机号码");
            } else {
                sendSmsCode(phone);
            }
        }
    }

    /**
     * pwd arrives either hashed or as the saved value. On error the loading dialog is closed, and
     * the message is toasted and passed to onFailed.
     */
    private void loginWithPassword(final String acc, String pwd) {
        LoadingDialog2.show(activity);
        LoginApi.normalLogin(acc, pwd, new ResultCallback<String>() {
            @Override
            public void onError(int statusCode, String errorMessage) {
                LoadingDialog2.dismiss();
                ToastUtil.show(activity,
                        "进入游戏失败：" + errorMessage);
                onFailed(errorMessage);
            }

            @Override
            public void onSuccess(String result) {
                SdkLogger.logDebug("logResult" + result);
                LoadingDialog2.dismiss();
                onLoginSuccess();
                //统计成功接口
                if (!TextUtils.isEmpty(result) && "1".equals(result)) {
                    int switchConfig = SdkContext.getInstance().getAccountInfo().getReportFlags();
                    if ((switchConfig & 0x20) == 32) {
                        ActionUtils.onRegister("Mobile", true);
                    }
                }
            }

            private void onLoginSuccess() {
                dismiss();
                // The user id and token are read from localConfig only after the request has
                // succeeded.
                doLogin(acc, localConfig.getUserId(), localConfig.getToken());
            }
        });
    }

    /**
     * Fast-mode registration, with the password already hashed by submitLogin; errors take the
     * same path as loginWithPassword.
     */
    private void registerWithPassword(final String acc, String pwd) {
        LoadingDialog2.show(activity);
        LoginApi.normalRegister(acc, pwd, new ResultCallback<String>() {
            @Override
            public void onError(int statusCode, String errorMessage) {
                LoadingDialog2.dismiss();
                ToastUtil.show(activity,
                        "进入游戏失败：" + errorMessage);
                onFailed(errorMessage);
            }

            @Override
            public void onSuccess(String result) {
                LoadingDialog2.dismiss();
                onRegisterSuccess();
            }

            private void onRegisterSuccess() {
                // Unlike the login paths, the registration event is reported on any success, gated
                // only by bit 0x20.
                int switchConfig = SdkContext.getInstance().getAccountInfo().getReportFlags();
                if ((switchConfig & 0x20) == 32) {
                    ActionUtils.onRegister("Mobile", true);
                }
                // Once the fast-login account is registered it is cleared from storage, so the
                // next fast-mode screen fetches a new account instead of reusing it.
                if (acc.equals(localConfig.getFastLoginAccount())) {
                    localConfig.setFastLoginAccount(null);
                }
                // The decor view is fetched before dismiss() runs. The image is saved on a
                // background thread.
                saveScreenshot(dialog.getWindow().getDecorView(), acc);
                dismiss();
                doLogin(acc, localConfig.getUserId(), localConfig.getToken());
            }
        });
    }

    /**
     * Sends the phone number and code to verifyCodeRegister. Success and error follow the same
     * steps as loginWithPassword, with the phone number passed to doLogin as the account.
     */
    private void loginWithSmsCode(final String phone, String code) {
        LoadingDialog2.show(activity);
        LoginApi.verifyCodeRegister(phone, code, new ResultCallback<String>() {
            @Override
            public void onError(int statusCode, String errorMessage) {
                LoadingDialog2.dismiss();
                ToastUtil.show(activity,
                        "进入游戏失败：" + errorMessage);
                onFailed(errorMessage);
            }

            @Override
            public void onSuccess(String result) {
                LoadingDialog2.dismiss();
                onLoginSuccess();
                SdkLogger.logDebug("phoneLoginResult" + result);
                if (!TextUtils.isEmpty(result) && "1".equals(result)) {
                    int switchConfig = SdkContext.getInstance().getAccountInfo().getReportFlags();
                    if ((switchConfig & 0x20) == 32) {
                        ActionUtils.onRegister("Mobile", true);
                    }
                }
            }

            private void onLoginSuccess() {
                dismiss();
                doLogin(phone, localConfig.getUserId(), localConfig.getToken());
            }
        });
    }

    /**
     * Redraws the send-code button once per second from the last successful send time held by
     * TimestampHolder. It stops rescheduling once the dialog is not showing or mode is no longer
     * 3. Elapsed time is in whole seconds by integer division: at 12 s the button is disabled and
     * shows "48s", and at 60 s or more it is enabled again.
     */
    private void updateCountdown() {
        if (dialog != null && dialog.isShowing() && mode == 3) {
            int elapsed = (int) ((System.currentTimeMillis() - TimestampHolder.getLastTimestamp()) / 1000L);
            if (elapsed > 59) {
                forgetOrSendCodeView.setEnabled(true);
                forgetOrSendCodeView.setText("发送验证码");
            } else {
                forgetOrSendCodeView.setEnabled(false);
                forgetOrSendCodeView.setText(60 - elapsed + "s");
                forgetOrSendCodeView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateCountdown();
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Connectivity is checked first. Only a successful request records the timestamp and starts
     * the countdown, so after an error the button stays as it was.
     */
    private void sendSmsCode(String phone) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtil.show(activity, "请检查您当前的网络");
            return;
        }
        SmsCodeRequest request = new SmsCodeRequest(activity, phone, 1, new ResultCallback<String>() {
            @Override
            public void onError(int statusCode, String errorMessage) {
            }

            @Override
            public void onSuccess(String result) {
                TimestampHolder.recordTimestamp();
                updateCountdown();
            }
        });
        request.execute();
    }

    // 将账号密码界面截图保存到相册，成功后提示用户
    private void saveScreenshot(final View view, final String account) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Activity act = activity;
                // saveViewAsImage runs off the UI thread. A non-empty return is taken as success,
                // and only then is the toast posted back to the UI thread.
                if (act != null && !TextUtils.isEmpty(ImageUtils.saveViewAsImage(act.getApplicationContext(), view, account))) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // activity is read again on the UI thread before the toast is shown.
                            Activity act = activity;
                            if (act != null) {
                                ToastUtil.show(act,
                                        "您的账号密码的截图以保存到您的手机相册中");
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Looks up a drawable id by resource name; the three show methods make every background and
     * icon change through it.
     */
    private int resolveResource(String name) {
        return ViewUtils.getDrawableId(activity, name);
    }

    /**
     * Callback type of sPwdListener; onResult receives the account to fill in.
     */
    public static interface PwdListener {
        void onResult(String account);
    }
}
