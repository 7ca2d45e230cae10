/*
 * Second step of password recovery: shows the masked bound mobile, requests an SMS code for it and
 * submits the code with a new password. The mobile and user name come from the constructor. The
 * mobile is sent only with the code request, while the reset request identifies the account by
 * user name. Both the back button and a successful reset dismiss the dialog and run
 * finishCallback, so it must not be null.
 */
package com.elsavia.moduel.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elsavia.base.DialogController;
import com.elsavia.http.HttpHelper;
import com.elsavia.http.RequestParams2;
import com.elsavia.http.ResultCallback;
import com.elsavia.widget.LoadingDialog2;

import java.util.Map;

public class ResetPasswordDialog extends DialogController {

    public EditText codeEdit;
    public EditText newPasswordEdit;
    /**
     * Run after dismiss on back and after a successful reset, never on error.
     */
    public Runnable finishCallback;

    /**
     * Bound number from the constructor; shown on screen only through ContactHelper.maskPhone.
     */
    public String mobile;
    public String userName;

    public ResetPasswordDialog(Activity activity, Runnable finishCallback, String mobile, String userName) {
        super(activity);
        this.finishCallback = finishCallback;
        this.mobile = mobile;
        this.userName = userName;
    }

    @Override
    public String getLayoutName() {
        return "cw_dialog_findpwd";
    }

    @Override
    public void initViews() {
        ((TextView) findViewByName("ch_dialog_bound_change_show_phone")).setText("您绑定的手机号码为：" + ContactHelper.maskPhone(mobile));

        codeEdit = findViewByName("ch_dialog_bound_edit_old_code");
        newPasswordEdit = findViewByName("ch_dialog_bound_edit_new_code");
        findViewByName("ch_dialog_info_goback").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back skips the reset entirely; no request is sent.
                dismiss();
                finishCallback.run();
            }
        });
        // Does not look at the code field; it only asks the server to send a code to the bound
        // mobile.
        findViewByName("ch_dialog_bound_btn_send_old").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSmsCode(ResetPasswordDialog.this);
            }
        });
        findViewByName("ch_dialog_bound_btn_ok").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are sent as typed, with no trimming or length check.
                String code = codeEdit.getText().toString();
                String password = newPasswordEdit.getText().toString();

                // The code is checked before the password, so with both empty only the code prompt
                // appears.
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(getActivityForEmptyCode(ResetPasswordDialog.this), "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(getActivityForEmptyPassword(ResetPasswordDialog.this), "请输入新密码", Toast.LENGTH_SHORT).show();
                    return;
                }

                submitResetPassword(ResetPasswordDialog.this, code, password);
            }
        });
    }

    /**
     * Each request pairs one LoadingDialog2.show with a dismiss in both onSuccess and onError.
     * Keep that pairing if another outcome is added.
     */
    private void requestSmsCode() {
        LoadingDialog2.show(activity);
        RequestParams2 requestParams = new RequestParams2();
        // Sends the bound mobile as "bm" and the account as "un"; the response map is not read.
        requestParams.setPassportUrl("passwd/mbMobileCode");
        requestParams.putParam("bm", mobile);
        requestParams.putParam("un", userName);
        HttpHelper.postMap(requestParams, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> value) {
                LoadingDialog2.dismiss();
                Toast.makeText(getActivityForSendSuccess(ResetPasswordDialog.this), "发送成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int code, String message) {
                LoadingDialog2.dismiss();
                Toast.makeText(getActivityForSendFailure(ResetPasswordDialog.this), "发送失败:" + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts user name, code and new password as "un", "ac" and "pw". The dialog closes only on
     * success; on error it stays open with its input for another try, and the server message is
     * shown as is.
     */
    private void verifyAndResetPassword(String code, String password){
        LoadingDialog2.show(activity);
        RequestParams2 params = new RequestParams2();
        params.setPassportUrl("passwd/mbVerifyMcode");
        params.putParam("un", userName);
        params.putParam("ac", code);
        params.putParam("pw", password);
        HttpHelper.postMap(params, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> value) {
                // The loading dialog is dismissed first, then the toast shows, then this dialog is
                // dismissed before finishCallback runs.
                LoadingDialog2.dismiss();
                Toast.makeText(getActivityForResetSuccess(ResetPasswordDialog.this), "操作成功", Toast.LENGTH_SHORT).show();
                dismiss();
                finishCallback.run();
            }

            @Override
            public void onError(int code, String message) {
                LoadingDialog2.dismiss();
                Toast.makeText(getActivityForResetFailure(ResetPasswordDialog.this), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Static entry points and accessors for the anonymous listeners; each accessor returns this
     * dialog's activity.
     */
    public static void sendSmsCode(ResetPasswordDialog dialog) {
        dialog.requestSmsCode();
    }

    public static Activity getActivityForEmptyCode(ResetPasswordDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForEmptyPassword(ResetPasswordDialog dialog) {
        return dialog.activity;
    }

    public static void submitResetPassword(ResetPasswordDialog dialog, String code, String password) {
        dialog.verifyAndResetPassword(code, password);
    }

    public static Activity getActivityForSendSuccess(ResetPasswordDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForSendFailure(ResetPasswordDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForResetSuccess(ResetPasswordDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForResetFailure(ResetPasswordDialog dialog) {
        return dialog.activity;
    }

}
