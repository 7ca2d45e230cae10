/*
 * Moves the account's bound phone to a new number. The user requests one code sent to the old
 * number and one sent to the new number, and submitChange then posts both codes with the new
 * number. Each send button runs its own 60-second countdown from the moment its request succeeded.
 * On success the normalized new number goes into SdkContext's UserInfo, the callback is told, and
 * the parent dialog returns.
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
import com.elsavia.moduel.login.UserInfo;
import com.elsavia.widget.LoadingDialog2;

import java.util.Map;

public class ChangePhoneDialog extends DialogController {
    /**
     * Snapshot taken at construction. initViews reads its mobile, so a UserInfo must be cached
     * before this dialog is created.
     */
    public UserInfo userInfo;
    public EditText newPhoneInput;
    public EditText oldCodeInput;
    public EditText newCodeInput;
    public TextView oldSendButton;
    public TextView newSendButton;
    public BindPhoneCallback callback;
    public String boundPhone;
    /**
     * Must be non-null, because back and a successful change both call show() on it without a
     * check.
     */
    public DialogController parentDialog;

    public ChangePhoneDialog(Activity activity, DialogController parentDialog) {
        super(activity);
        this.parentDialog = parentDialog;
        userInfo = SdkContext.getInstance().getUserInfo();
    }

    public void setCallback(BindPhoneCallback callback) {
        this.callback = callback;
    }

    @Override
    public String getLayoutName() {
        return "cw_dialog_bound_change";
    }

    @Override
    public void initViews() {
        TextView textView = findViewByName("ch_dialog_bound_change_show_phone");
        // Shows the number from the snapshot, not from a fresh read.
        textView.setText("原绑定号码：" + userInfo.mobile);
        oldCodeInput = findViewByName("ch_dialog_bound_edit_old_code");
        newPhoneInput = findViewByName("ch_dialog_bound_edit_new_phone");
        newCodeInput = findViewByName("ch_dialog_bound_edit_new_code");
        oldSendButton = findViewByName("ch_dialog_bound_btn_send_old");
        newSendButton = findViewByName("ch_dialog_bound_btn_send_new");
        findViewByName("ch_dialog_info_goback").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                parentDialog.show();
            }
        });
        // The old-number code needs no input, so this button sends at once.
        oldSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestOldCode();
            }
        });
        newSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = newPhoneInput.getText().toString();
                if(TextUtils.isEmpty(phoneNumber)) {
                    Toast.makeText(activity, "请输入手机号", Toast.LENGTH_SHORT).show();
                } else {
                    requestNewCode(phoneNumber);
                }
            }
        });
        // The checks run in the order old code, new phone, new code and stop at the first empty
        // field; the first and third share the same message.
        findViewByName("ch_dialog_bound_btn_ok").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldCode = oldCodeInput.getText().toString();
                String newPhoneNumber = newPhoneInput.getText().toString();
                String newCode = newCodeInput.getText().toString();
                if(TextUtils.isEmpty(oldCode)) {
                    Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show();
                } else if(TextUtils.isEmpty(newPhoneNumber)) {
                    Toast.makeText(activity, "请输入手机号", Toast.LENGTH_SHORT).show();
                } else if(TextUtils.isEmpty(newCode)) {
                    Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show();
                } else {
                    submitChange(oldCode, newPhoneNumber, newCode);
                }
            }
        });
    }

    private void requestNewCode(String newPhoneNumber) {
        LoadingDialog2.show(activity);
        RequestParams2 params = new RequestParams2();
        params.setPassportUrl("user/newMobileCode");
        params.addTokenAndUserIdParams();
        params.putParam("bm", newPhoneNumber);
        HttpHelper.postMap(params, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                LoadingDialog2.dismiss();
                Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show();
                // The countdown starts only after the server accepts, using this button's own
                // start time. The two buttons therefore count independently, and a failed send
                // leaves the button enabled.
                startCountdown(newSendButton, System.currentTimeMillis());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LoadingDialog2.dismiss();
                Toast.makeText(activity, "发送失败:" + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void requestOldCode() {
        LoadingDialog2.show(activity);
        RequestParams2 params = new RequestParams2();
        params.setPassportUrl("user/oldMobileCode");
        params.addTokenAndUserIdParams();
        // Only the token and user id are sent, with no phone number.
        HttpHelper.postMap(params, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                LoadingDialog2.dismiss();
                Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show();
                startCountdown(oldSendButton, System.currentTimeMillis());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LoadingDialog2.dismiss();
                Toast.makeText(activity, "发送失败:" + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void submitChange(String oldPhoneCode, final String newPhoneNumber, String newPhoneCode) {
        LoadingDialog2.show(activity);
        RequestParams2 params = new RequestParams2();
        params.setPassportUrl("user/reBindMobile");
        params.addTokenAndUserIdParams();
        // oac carries the old-number code, nac the new-number code and bm the new number.
        params.putParam("oac", oldPhoneCode);
        params.putParam("nac", newPhoneCode);
        params.putParam("bm", newPhoneNumber);
        HttpHelper.postMap(params, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                LoadingDialog2.dismiss();
                Toast.makeText(activity, "更换成功", Toast.LENGTH_SHORT).show();
                String handledPhoneNumber = ContactHelper.normalizePhone(newPhoneNumber);
                // Reads UserInfo afresh from SdkContext instead of using the snapshot field, and
                // writes the normalized number into it.
                UserInfo userInfo = SdkContext.getInstance().getUserInfo();
                userInfo.mobile = handledPhoneNumber;
                SdkContext.getInstance().setUserInfo(userInfo);
                if(callback != null) {
                    callback.onPhoneBound(handledPhoneNumber);
                }
                dismiss();
                parentDialog.show();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LoadingDialog2.dismiss();
                Toast.makeText(activity, "更换失败:" + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * startTime stays fixed for a countdown and is passed to every later pass, so elapsed time is
     * always measured from the original send. For example, with a start at t, at t+59.9 s elapsed
     * is 59 and the label reads "1s"; at t+60 s the view is enabled with its normal text. Stops
     * when the dialog is no longer showing.
     */
    private void startCountdown(final TextView countdownView, final long startTime) {
        if(dialog == null || !dialog.isShowing()) {
            return;
        }
        final int countdownTime = 60;
        int elapsedSeconds = Long.valueOf((System.currentTimeMillis() - startTime) / 1000).intValue();
        if (elapsedSeconds > countdownTime - 1) {
            countdownView.setEnabled(true);
            countdownView.setText("发送验证码");
            return;
        }
        countdownView.setEnabled(false);
        countdownView.setText(countdownTime - elapsedSeconds + "s");
        countdownView.postDelayed(new Runnable() {
            @Override
            public void run() {
                startCountdown(countdownView, startTime);
            }
        }, 1000);
    }
}
