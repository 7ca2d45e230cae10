/*
 * Asks for an account name and checks with the passport service whether a mobile number is bound
 * to it. The confirm button rejects an empty account, then checkBoundMobile posts it. When the
 * response map holds a non-empty mobile, it hands the mobile and account to ResetPasswordDialog
 * and dismisses itself. The finishCallback given at construction travels on to that dialog and is
 * run on back without a null check, so it must not be null.
 */
package com.elsavia.moduel.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elsavia.base.DialogController;
import com.elsavia.http.HttpHelper;
import com.elsavia.http.RequestParams2;
import com.elsavia.http.ResultCallback;
import com.elsavia.moduel.web.ProxyWebActivity;
import com.elsavia.widget.LoadingDialog2;

import java.util.Map;

public class ForgotPasswordDialog extends DialogController {

    public EditText accountEdit;
    /**
     * Run after this dialog is dismissed by the back button, and passed to ResetPasswordDialog so
     * that flow ends the same way.
     */
    public Runnable finishCallback;

    public ForgotPasswordDialog(Activity activity, Runnable finishCallback) {
        super(activity);
        this.finishCallback = finishCallback;
    }

    @Override
    public String getLayoutName() {
        return "cw_dialog_forgetpwd";
    }

    @Override
    public void initViews() {

        accountEdit = findViewByName("ch_dialog_bound_edit_phone");

        findViewByName("ch_dialog_btn_kf").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens customer service with the boolean passed as given; this dialog stays open.
                ProxyWebActivity.openCustomerService(getActivityForService(ForgotPasswordDialog.this), true);
            }
        });
        findViewByName("ch_dialog_info_goback").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                finishCallback.run();
            }
        });
        findViewByName("ch_dialog_bound_btn_ok").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = accountEdit.getText().toString();
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(getActivityForEmptyAccount(ForgotPasswordDialog.this), "账号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                invokeCheckBound(ForgotPasswordDialog.this, account);
            }
        });
    }

    /**
     * Shows the loading dialog, then posts the account as "un" to passwd/gateWay; each callback
     * path dismisses the loading dialog before anything else.
     */
    private void checkBoundMobile(final String account) {
        LoadingDialog2.show(activity);
        RequestParams2 requestParams = new RequestParams2();
        requestParams.setPassportUrl("passwd/gateWay");
        requestParams.putParam("un", account);
        HttpHelper.postMap(requestParams, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> value) {
                LoadingDialog2.dismiss();
                String mobile = null;
                // A null map and a missing or empty "mobile" entry are treated alike as not bound.
                if (value != null) {
                    mobile = value.get("mobile");
                }

                if (TextUtils.isEmpty(mobile)) {
                    // Routing through onError gives this case the same dismiss and toast as a
                    // server error. LoadingDialog2.dismiss is therefore called a second time.
                    onError(0, "未绑定手机，请联系客服");
                } else {
                    invokeShowFindPassword(ForgotPasswordDialog.this, mobile, account);
                }
            }

            @Override
            public void onError(int code, String message) {
                LoadingDialog2.dismiss();
                Toast.makeText(getActivityForError(ForgotPasswordDialog.this), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Lets the confirm listener reach the private checkBoundMobile.
     */
    public static void invokeCheckBound(ForgotPasswordDialog dialog, String account) {
        dialog.checkBoundMobile(account);
    }

    /**
     * The new dialog is shown before this one is dismissed, and receives the same activity and
     * finishCallback.
     */
    private void showFindPasswordDialog(String mobile, String username) {
        new ResetPasswordDialog(activity, finishCallback, mobile, username).show();
        dismiss();
    }

    /**
     * Called from the response callback to open the reset step.
     */
    public static void invokeShowFindPassword(ForgotPasswordDialog dialog, String mobile, String username) {
        dialog.showFindPasswordDialog(mobile, username);
    }

    /**
     * Static accessors used by the anonymous listeners; each returns this dialog's activity.
     */
    public static Activity getActivityForError(ForgotPasswordDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForService(ForgotPasswordDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForEmptyAccount(ForgotPasswordDialog dialog) {
        return dialog.activity;
    }

}
