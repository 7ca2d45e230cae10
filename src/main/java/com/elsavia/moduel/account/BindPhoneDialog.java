/*
 * Binds a phone number to the signed-in account in two server steps: sendBindCode asks for an SMS
 * code, then bindPhone submits the number with that code. The send button's 60-second countdown
 * runs from a timestamp kept through static TimestampHolder calls, and updateCountdown re-checks
 * it once a second. On success the number is stored in SdkContext's UserInfo, the callback is
 * told, and the parent dialog is shown again.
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
import com.elsavia.moduel.phone.TimestampHolder;
import com.elsavia.widget.LoadingDialog2;

import java.util.Map;

public class BindPhoneDialog extends DialogController {
    public EditText phoneInput;
    public EditText codeInput;
    public TextView sendButton;
    /**
     * Optional; when it is null the dialog closes without reporting.
     */
    public BindPhoneCallback callback;
    /**
     * Shown again whenever this dialog closes through back or a successful bind; may be null.
     */
    public DialogController parentDialog;

    public BindPhoneDialog(Activity activity, DialogController parentDialog) {
        super(activity);
        this.parentDialog = parentDialog;
    }

    public void setCallback(BindPhoneCallback callback) {
        this.callback = callback;
    }

    @Override
    public String getLayoutName() {
        return "cw_dialog_bound";
    }

    @Override
    public void initViews() {
        // Back reports "" to the callback, so a caller can tell that no number was bound.
        findViewByName("ch_dialog_info_goback").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (parentDialog != null) {
                    parentDialog.show();
                }
                if (callback != null) {
                    callback.onPhoneBound("");
                }
            }
        });
        sendButton = findViewByName("ch_dialog_bound_btn_send");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here, and the number's format is left to the server.
                String phone = phoneInput.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    sendBindCode(phone);
                }
            }
        });
        findViewByName("ch_dialog_bound_btn_ok").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = phoneInput.getText().toString();
                if (TextUtils.isEmpty(phoneNumber)) {
                    Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    String code = codeInput.getText().toString();
                    if (TextUtils.isEmpty(code)) {
                        Toast.makeText(activity, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        bindPhone(phoneNumber, code);
                    }
                }
            }
        });
        // These fields are filled after the listeners are set, which works because the listeners
        // read them only when clicked.
        phoneInput = findViewByName("ch_dialog_bound_edit_phone");
        codeInput = findViewByName("ch_dialog_bound_edit_code");
    }

    private void sendBindCode(String phoneNumber) {
        // Both callbacks close the loading overlay.
        LoadingDialog2.show(activity);
        RequestParams2 params = new RequestParams2();
        params.setPassportUrl("user/bindAuthCode");
        params.addTokenAndUserIdParams();
        params.putParam("bm", phoneNumber);
        HttpHelper.postMap(params, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                LoadingDialog2.dismiss();
                Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LoadingDialog2.dismiss();
                Toast.makeText(activity, "发送失败:" + errorMessage, Toast.LENGTH_SHORT).show();
                // A failed send frees the button at once, so the user can send again.
                TimestampHolder.resetTimestamp();
                updateCountdown();
            }
        });
        // The timestamp is recorded right after the request is posted, not on success, so the
        // button is disabled at once while the request is in flight.
        TimestampHolder.recordTimestamp();
        updateCountdown();
    }

    /**
     * Returns without rescheduling once the dialog is gone or hidden, which ends the once-a-second
     * loop. For example, a send recorded 15.4 s ago gives elapsedSeconds 15 and the label "45s";
     * from 60 s on, the button is enabled again with its normal text.
     */
    private void updateCountdown() {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        final int countdownTime = 60;
        int elapsedSeconds = (int) ((System.currentTimeMillis() - TimestampHolder.getLastTimestamp()) / 1000);
        if (elapsedSeconds > countdownTime - 1) {
            sendButton.setEnabled(true);
            sendButton.setText("发送验证码");
            return;
        }
        sendButton.setEnabled(false);
        sendButton.setText(countdownTime - elapsedSeconds + "s");
        // Each pass schedules the next one on the button's own handler.
        sendButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCountdown();
            }
        }, 1000);
    }

    /**
     * phoneNumber is final because the success callback normalizes it later.
     */
    private void bindPhone(final String phoneNumber, String code) {
        LoadingDialog2.show(activity);
        RequestParams2 params = new RequestParams2();
        params.setPassportUrl("user/bindVerifyCode");
        params.addTokenAndUserIdParams();
        params.putParam("bm", phoneNumber);
        params.putParam("ac", code);
        HttpHelper.postMap(params, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                LoadingDialog2.dismiss();
                Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
                // The number that is stored and reported is the normalized form from
                // ContactHelper, not the raw input.
                String handledPhone = ContactHelper.normalizePhone(phoneNumber);
                UserInfo userInfo = SdkContext.getInstance().getUserInfo();
                // Creates a UserInfo when none is cached, so the mobile can still be saved.
                if (userInfo == null)
                    userInfo = new UserInfo();
                userInfo.mobile = handledPhone;
                SdkContext.getInstance().setUserInfo(userInfo);
                // Marks the account as bound with the flag value "1".
                SdkContext.getInstance().setMobileBoundFlag("1");
                if (callback != null) {
                    callback.onPhoneBound(handledPhone);
                }
                dismiss();
                if (parentDialog != null) {
                    parentDialog.show();
                }
            }

            // On failure the dialog stays open with the inputs intact, so the user can retry.
            @Override
            public void onError(int errorCode, String errorMessage) {
                LoadingDialog2.dismiss();
                Toast.makeText(activity, "绑定失败:" + errorMessage,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
