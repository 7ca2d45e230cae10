/*
 * Lets the signed-in user change their password in one of two modes, chosen from SdkContext in
 * initViews. If a mobile number is bound, the user enters an SMS code; otherwise they enter the
 * old password. The confirm button checks the three fields and passes them to sendPasswordRequest,
 * which posts to a different passport endpoint for each mode. On success, the saved account's
 * password is updated in UserStore, this dialog closes and parentDialog is shown again. The
 * send-code button keeps its cooldown timestamp in TimestampHolder, and updateCountdown reads it
 * once a second while the dialog is showing.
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
import com.elsavia.local.SdkContext;
import com.elsavia.local.UserStore;
import com.elsavia.moduel.login.SavedAccount;
import com.elsavia.moduel.phone.TimestampHolder;
import com.elsavia.utils.CryptoUtils;
import com.elsavia.widget.LoadingDialog2;

import java.util.Map;

public class PasswordDialog extends DialogController {

    /**
     * This is the dialog returned to on back or after success; the back handler calls show on it
     * with no null check, so back needs it set.
     */
    public DialogController parentDialog;
    public EditText codeEdit;
    public EditText newPwdEdit;
    public EditText confirmPwdEdit;
    /**
     * When true, codeEdit holds an SMS code; when false, it holds the old password.
     */
    public boolean phoneBound;
    public TextView codeButton, codeHintText, titleText;

    public PasswordDialog(Activity activity, DialogController parentDialog) {
        super(activity);
        this.parentDialog = parentDialog;
    }

    @Override
    public void initViews() {
        // The mode is read every time initViews runs, not once per instance.
        phoneBound = SdkContext.getInstance().isMobileBound();

        findViewByName("ch_dialog_info_goback").setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                        parentDialog.show();
                    }
                });
        findViewByName("ch_dialog_pwd_ok").setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Inputs are trimmed, so whitespace-only entries count as empty, and
                        // spaces at either end of a password are dropped before sending.
                        String code = codeEdit.getText().toString().trim();
                        String newPwd = newPwdEdit.getText().toString().trim();
                        String confirmPwd = confirmPwdEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(code)) {
                            if (phoneBound) {
                                Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, "原始密码不能为空", Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                        if (TextUtils.isEmpty(newPwd)) {
                            Toast.makeText(activity, "新密码不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The comparison is made on trimmed values, so "abc " and "abc" match;
                        // apart from being non-empty and matching, no other rule is applied to the
                        // new password.
                        if (!newPwd.equals(confirmPwd)) {
                            Toast.makeText(activity, "两次新密码不一致", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        sendPasswordRequest(code, newPwd);

                    }
                });

        codeHintText = findViewByName("ch_dialog_pwd_code_des");
        codeEdit = findViewByName("ch_dialog_pwd_code_edit");
        newPwdEdit = findViewByName("ch_dialog_pwd_new_edit");
        confirmPwdEdit = findViewByName("ch_dialog_pwd_con_edit");

        codeButton = findViewByName("ch_dialog_pwd_code_text");
        titleText = findViewByName("ch_dialog_pwd_title");

        // The timestamp is recorded and the countdown started as soon as the request is queued,
        // not on success. A failed send frees the button again.
        codeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The loading dialog appears before the request, and each callback dismisses it.
                LoadingDialog2.show(activity);
                RequestParams2 params = new RequestParams2();
                params.setPassportUrl("passwd/mbMobileCode");
                // bm is the bound mobile from the user info and un is the account name.
                params.putParam("bm", SdkContext.getInstance()
                        .getUserInfo().mobile);
                params.putParam("un", SdkContext.getInstance()
                        .getAccount());
                HttpHelper.postMap(params, new ResultCallback<Map<String, String>>() {
                    @Override
                    public void onSuccess(Map<String, String> data) {
                        LoadingDialog2.dismiss();
                        Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        LoadingDialog2.dismiss();
                        Toast.makeText(activity, "发送失败:" + message, Toast.LENGTH_SHORT).show();
                        TimestampHolder.resetTimestamp();
                        updateCountdown();
                    }
                });
                TimestampHolder.recordTimestamp();
                updateCountdown();
            }
        });

        // Without a bound phone, the code field is relabelled as the old password, the send-code
        // button is removed, and the title is made invisible while keeping its space.
        if (!phoneBound) {
            titleText.setVisibility(View.INVISIBLE);
            codeHintText.setText("原密码：");
            codeButton.setVisibility(View.GONE);
        } else {
            titleText.setText("您绑定的手机号码为："
                    + SdkContext.getInstance().getUserInfo().mobile);
        }
    }

    /**
     * Returns as soon as the dialog is gone, which also ends the once-a-second repost chain below.
     */
    private void updateCountdown() {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        long cur = System.currentTimeMillis();
        // Whole seconds since the stored timestamp, for example 15400 ms gives 15, shown as "45s";
        // once elapsed reaches 60, the button is enabled again.
        int elapsed = (int) ((cur - TimestampHolder.getLastTimestamp()) / 1000);
        if (elapsed > 59) {
            codeButton.setEnabled(true);
            codeButton.setText("发送验证码");
        } else {
            codeButton.setEnabled(false);
            codeButton.setText(60 - elapsed + "s");
            // Repeats every 1000 ms, posted on the button, for as long as elapsed stays at 59 or
            // below and the dialog is showing.
            codeButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCountdown();
                }
            }, 1000);
        }
    }

    /**
     * oldPwdOrCode is read as the old password or the SMS code, depending on phoneBound.
     */
    private void sendPasswordRequest(String oldPwdOrCode, final String newPwd) {
        if (!phoneBound) {
            LoadingDialog2.show(activity);
            RequestParams2 params = new RequestParams2();
            params.setPassportUrl("passwd/modifyPwd");
            // Only the old-password path adds token and user-id parameters; the code path
            // identifies the user by un alone.
            params.addTokenAndUserIdParams();
            params.putParam("un", SdkContext.getInstance()
                    .getAccount());
            params.putParam("pw", oldPwdOrCode);
            params.putParam("npw", newPwd);

            HttpHelper.postMap(params, new ResultCallback<Map<String, String>>() {
                @Override
                public void onSuccess(Map<String, String> data) {
                    LoadingDialog2.dismiss();
                    Toast.makeText(activity, "修改成功", Toast.LENGTH_SHORT).show();
                    SavedAccount user = UserStore.loadUser(activity, SdkContext.getInstance().getAccount());
                    // If no saved record exists for the account, nothing is stored, but the dialog
                    // still closes and returns to the parent.
                    if (user != null) {
                        // Stores whatever the server returns under passwd; if that key is absent,
                        // Map.get yields null and null is saved.
                        user.password = data.get("passwd");
                        UserStore.updateUser(activity, user);
                    }
                    dismiss();
                    if (parentDialog != null) {
                        parentDialog.show();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    LoadingDialog2.dismiss();
                    Toast.makeText(activity, "修改失败:" + message, Toast.LENGTH_SHORT).show();
                }
            });


        } else {
            LoadingDialog2.show(activity);
            RequestParams2 params = new RequestParams2();
            params.setPassportUrl("passwd/mbVerifyMcode");
            params.putParam("un", SdkContext.getInstance()
                    .getAccount());
            params.putParam("ac", oldPwdOrCode);
            params.putParam("pw", newPwd);
            HttpHelper.postMap(params, new ResultCallback<Map<String, String>>() {
                @Override
                public void onSuccess(Map<String, String> data) {
                    LoadingDialog2.dismiss();
                    Toast.makeText(activity, "操作成功", Toast.LENGTH_SHORT).show();
                    SavedAccount user = UserStore.loadUser(activity, SdkContext.getInstance().getAccount());
                    if (user != null) {
                        // This path stores the MD5 string of the new password computed on the
                        // device, instead of a value from the response.
                        user.password = CryptoUtils.md5String(newPwd);
                        UserStore.updateUser(activity, user);
                    }
                    dismiss();
                    if (parentDialog != null) {
                        parentDialog.show();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    LoadingDialog2.dismiss();
                    // The server message is shown without the prefix that the old-password path
                    // adds.
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public String getLayoutName() {
        return "cw_dialog_pwd";
    }
}
