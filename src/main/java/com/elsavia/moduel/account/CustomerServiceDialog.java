/*
 * Shows a customer service dialog with QQ, QQ group and WeChat entries, filled from the SDK's
 * current UserInfo when initViews runs. Each entry's click handler reads the text of its TextView
 * at click time, so the listeners can be registered before the views are looked up. The QQ and QQ
 * group entries first try to open the app through ContactHelper. If that does not succeed, they
 * copy the shown text to the clipboard and show a toast. The WeChat entry copies its text and then
 * opens WeChat. The static accessors return fields of the given dialog for use inside the
 * anonymous listeners.
 */
package com.elsavia.moduel.account;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elsavia.base.DialogController;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.login.UserInfo;

public class CustomerServiceDialog extends DialogController {

    public TextView qqView;
    public TextView qqClubView;
    public TextView wxView;
    /**
     * Key passed to ContactHelper.openQQGroup; stays null when no UserInfo exists and is otherwise
     * copied from kfGroupKey as is, empty or not.
     */
    public String qqClubKey;

    public CustomerServiceDialog(Activity activity) {
        super(activity);
    }

    @Override
    public String getLayoutName() {
        return "ch_dialog_kf";
    }

    @Override
    public void initViews() {

        findViewByName("ch_dialog_kf_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewByName("ch_dialog_kf_item_qq").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String qqStr = getQqView(CustomerServiceDialog.this).getText().toString();
                boolean result = ContactHelper.openQQ(getActivityForQqCheck(CustomerServiceDialog.this), qqStr);
                // The QQ number is copied only when openQQ returns false. When it succeeds, the
                // clipboard is left untouched.
                if (!result) {
                    // The clip is labelled "text" and holds the QQ number exactly as displayed,
                    // which is the layout's own text when no contact was loaded.
                    ClipboardManager clipboardManager = (ClipboardManager) getActivityForQqClipboard(CustomerServiceDialog.this).getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("text", qqStr);
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(getActivityForQqToast(CustomerServiceDialog.this), "已复制QQ号", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewByName("ch_dialog_kf_item_qq_club").setOnClickListener(new View.OnClickListener() {
            // With an empty or null key, or when openQQGroup returns false, control falls through
            // to copying the shown group number; only a true result skips the copy.
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(getQqClubKey(CustomerServiceDialog.this))) {
                    boolean result = ContactHelper.openQQGroup(getActivityForQqClubCheck(CustomerServiceDialog.this), getQqClubKey(CustomerServiceDialog.this));
                    if (result) {
                        return;
                    }
                }
                String qqClubStr = getQqClubView(CustomerServiceDialog.this).getText().toString();
                ClipboardManager clipboardManager = (ClipboardManager) getActivityForQqClubClipboard(CustomerServiceDialog.this).getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text", qqClubStr);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(getActivityForQqClubToast(CustomerServiceDialog.this), "已复制QQ群号", Toast.LENGTH_SHORT).show();
            }
        });

        findViewByName("ch_dialog_kf_item_wx").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the QQ entries, the copy and toast happen on every click, and openWeChat
                // is called afterwards whatever it returns.
                String wxStr = getWxView(CustomerServiceDialog.this).getText().toString();
                ClipboardManager clipboardManager = (ClipboardManager) getActivityForWxCopy(CustomerServiceDialog.this).getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text", wxStr);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(getActivityForWxToast(CustomerServiceDialog.this), "已复制微信公众号", Toast.LENGTH_SHORT).show();
                ContactHelper.openWeChat(getActivityForWxLink(CustomerServiceDialog.this));
            }
        });

        // These lookups come after the listeners are set but must stay before the code below,
        // which calls setText on them.
        qqView = findViewByName("ch_dialog_kf_qq");
        qqClubView = findViewByName("ch_dialog_kf_qq_club");
        wxView = findViewByName("ch_dialog_kf_wx");

        // A null UserInfo leaves all three views with their layout text. Otherwise an empty
        // contact field keeps that view's layout text, while kfGroupKey is copied as is.
        UserInfo info = SdkContext.getInstance().getUserInfo();
        if (info != null) {
            //联系方式
            if (!TextUtils.isEmpty(info.kfQq)) {
                qqView.setText(info.kfQq);
            }
            if (!TextUtils.isEmpty(info.kfWchat)) {
                wxView.setText(info.kfWchat);
            }
            //qq群
            if (!TextUtils.isEmpty(info.kfQqGroup)) {
                qqClubView.setText(info.kfQqGroup);
            }
            qqClubKey = info.kfGroupKey;
        }
    }

    /**
     * The static accessors below each return one field of the given dialog; every activity getter
     * returns the same activity.
     */
    public static TextView getQqView(CustomerServiceDialog dialog) {
        return dialog.qqView;
    }

    public static Activity getActivityForQqClipboard(CustomerServiceDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForQqCheck(CustomerServiceDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForQqToast(CustomerServiceDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForQqClubClipboard(CustomerServiceDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForQqClubCheck(CustomerServiceDialog dialog) {
        return dialog.activity;
    }

    public static String getQqClubKey(CustomerServiceDialog dialog) {
        return dialog.qqClubKey;
    }

    public static TextView getQqClubView(CustomerServiceDialog dialog) {
        return dialog.qqClubView;
    }

    public static Activity getActivityForQqClubToast(CustomerServiceDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForWxCopy(CustomerServiceDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForWxToast(CustomerServiceDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForWxLink(CustomerServiceDialog dialog) {
        return dialog.activity;
    }

    public static TextView getWxView(CustomerServiceDialog dialog) {
        return dialog.wxView;
    }

}
