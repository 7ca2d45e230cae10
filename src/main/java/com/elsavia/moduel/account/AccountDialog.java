/*
 * Shows the account menu with the signed-in account name and entries for profile, password and
 * phone. Each entry hides this dialog and opens a child dialog that gets this one as its parent,
 * so the child can bring the menu back when it closes.
 */
package com.elsavia.moduel.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elsavia.base.DialogController;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.login.UserInfo;

public class AccountDialog extends DialogController {

    public AccountDialog(Activity activity) {
        super(activity);
    }

    @Override
    public String getLayoutName() {
        return "cw_dialog_account";
    }

    @Override
    public void initViews() {

        findViewByName("ch_dialog_info_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView textView = findViewByName("ch_dialog_info_user");
        // The label reads the account from SdkContext once, when the views are built.
        textView.setText("账号：" + SdkContext.getInstance().getAccount());
        findViewByName("ch_dialog_info_my").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏父弹框
                hide();
                new MyInfoDialog(AccountDialog.this.activity, AccountDialog.this).show();
            }
        });
        findViewByName("ch_dialog_info_pwd").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                new PasswordDialog(AccountDialog.this.activity, AccountDialog.this).show();
            }
        });
        // The choice is made at click time from the UserInfo cached in SdkContext.
        findViewByName("ch_dialog_info_phone").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                UserInfo userInfo = SdkContext.getInstance().getUserInfo();
                // With no UserInfo or an empty mobile, BindPhoneDialog opens. Otherwise
                // ChangePhoneDialog opens, and it reads userInfo.mobile straight away, so it needs
                // the non-null UserInfo this branch ensures.
                if(userInfo == null || TextUtils.isEmpty(userInfo.mobile)) {
                    // 绑定
                    new BindPhoneDialog(activity, AccountDialog.this).show();
                } else {
                    // 更换绑定
                    new ChangePhoneDialog(activity, AccountDialog.this).show();
                }
            }
        });
    }
}
