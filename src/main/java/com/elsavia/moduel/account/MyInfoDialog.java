/*
 * Edits the signed-in user's profile: nickname, gender, bound mobile and real-name status, read
 * from SdkContext by loadProfile when the views are created. Gender lives in the gender field,
 * where the male controls set 1 and the female controls set 2, and the two check boxes are kept
 * mutually exclusive by hand. Saving posts the nickname and gender, writes them back into the
 * SdkContext UserInfo and returns to parentDialog; the back button also returns there. The bind
 * button hides this dialog and opens a bind or change phone dialog, whose BoundMobileCallback
 * updates the mobile row.
 */
package com.elsavia.moduel.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elsavia.base.DialogController;
import com.elsavia.http.HttpHelper;
import com.elsavia.http.RequestParams2;
import com.elsavia.http.ResultCallback;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.login.UserInfo;
import com.elsavia.moduel.pay.CertificationCallback;
import com.elsavia.moduel.pay.RealNameDialog;
import com.elsavia.widget.LoadingDialog2;

import java.util.Map;

public class MyInfoDialog extends DialogController {

    /**
     * Dialog shown again after back or a successful save; must be non-null because show is called
     * on it without a check.
     */
    public DialogController parentDialog;

    public EditText nickEdit;

    public CheckBox maleCheckBox;
    public TextView maleDescView;

    public CheckBox femaleCheckBox;
    public TextView femaleDescView;

    public EditText mobileEdit;
    public TextView boundButton;

    /**
     * Holds 1 or 2 once loadProfile has run; sent as "gd" on save.
     */
    public int gender;

    public EditText idCardStateEdit;
    public TextView idCardBindButton;

    public MyInfoDialog(Activity activity, DialogController controller) {
        super(activity);
        this.parentDialog = controller;
    }

    @Override
    public String getLayoutName() {
        return "cw_dialog_my_info";
    }

    @Override
    public void initViews() {

        // Looked up first because loadProfile, called further down, writes to these two views.
        idCardStateEdit = findViewByName("ch_dialog_my_sfz_state");
        idCardBindButton = findViewByName("ch_dialog_my_sfz_bind");

        findViewByName("ch_dialog_info_goback").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                parentDialog.show();
            }
        });

        nickEdit = findViewByName("ch_dialog_my_info_nick");

        maleCheckBox = findViewByName("ch_dialog_my_info_male");
        maleDescView = findViewByName("ch_dialog_my_info_male_des");
        // The check box and its label have the same effect, so tapping either selects male.
        // setChecked(true) is forced because a click on an already checked box would otherwise
        // toggle it off.
        maleCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = 1;
                getMaleCheckBox(MyInfoDialog.this).setChecked(true);
                getFemaleCheckBox(MyInfoDialog.this).setChecked(false);
            }
        });
        maleDescView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = 1;
                getMaleCheckBox(MyInfoDialog.this).setChecked(true);
                getFemaleCheckBox(MyInfoDialog.this).setChecked(false);
            }
        });

        femaleCheckBox = findViewByName("ch_dialog_my_info_female");
        femaleDescView = findViewByName("ch_dialog_my_info_female_des");
        // Mirror of the male handlers with gender 2.
        femaleCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = 2;
                getMaleCheckBox(MyInfoDialog.this).setChecked(false);
                getFemaleCheckBox(MyInfoDialog.this).setChecked(true);
            }
        });
        femaleDescView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = 2;
                getMaleCheckBox(MyInfoDialog.this).setChecked(false);
                getFemaleCheckBox(MyInfoDialog.this).setChecked(true);
            }
        });

        mobileEdit = findViewByName("ch_dialog_my_info_state");
        boundButton = findViewByName("ch_dialog_my_info_bound");
        boundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is hidden, not dismissed, and passed as the controller of the phone
                // dialog opened below.
                hide();

                UserInfo info = SdkContext.getInstance().getUserInfo();
                String mobile = null;
                if (info != null) {
                    mobile = info.mobile;
                }
                BoundMobileCallback callback = new BoundMobileCallback();
                // The choice follows the mobile stored in SdkContext at click time, not the text
                // in mobileEdit. No mobile opens BindPhoneDialog; otherwise ChangePhoneDialog
                // opens.
                if (TextUtils.isEmpty(mobile)) {
                    BindPhoneDialog dialog = new BindPhoneDialog(getActivityForBindDialog(MyInfoDialog.this), MyInfoDialog.this);
                    dialog.setCallback(callback);
                    dialog.show();
                } else {
                    ChangePhoneDialog changePhoneDialog = new ChangePhoneDialog(getActivityForUnbindDialog(MyInfoDialog.this), MyInfoDialog.this);
                    changePhoneDialog.setCallback(callback);
                    changePhoneDialog.show();
                }
            }
        });

        findViewByName("ch_dialog_my_info_commit").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNickname(MyInfoDialog.this);
            }
        });

        // Needs every view field assigned above; called earlier, its setText or setChecked calls
        // would hit null.
        loadProfile();

        idCardBindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success only the views change to the verified state; cancelling leaves them
                // as they were.
                RealNameDialog idCardVerifyDialog = new RealNameDialog(getActivityForIdCardDialog(MyInfoDialog.this), new CertificationCallback() {
                    @Override
                    public void success() {
                        getIdCardStateEdit(MyInfoDialog.this).setText("已认证");
                        getIdCardBindButton(MyInfoDialog.this).setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancelled() {

                    }

                });
                idCardVerifyDialog.show();
            }
        });
    }

    /**
     * Rejects an empty nickname before showing the loading dialog, so that path needs no dismiss.
     * The request carries the token and user id params plus the nickname and current gender.
     */
    private void submitNickname() {
        final String nickname = nickEdit.getText().toString();
        if (TextUtils.isEmpty(nickname)) {
            Toast.makeText(activity, "昵称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        LoadingDialog2.show(activity);
        RequestParams2 requestParams = new RequestParams2();
        requestParams.setPassportUrl("ucenter/modifyInfo");
        requestParams.addTokenAndUserIdParams();
        requestParams.putParam("nick", nickname);
        requestParams.putIntParam("gd", gender);
        HttpHelper.postMap(requestParams, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> value) {
                LoadingDialog2.dismiss();
                Toast.makeText(getActivityForNickSuccess(MyInfoDialog.this), "修改成功", Toast.LENGTH_SHORT).show();
                // This assumes getUserInfo is not null here. The edited UserInfo is saved,
                // with gender stored as text, for example 2 becomes "2".
                UserInfo userInfo = SdkContext.getInstance().getUserInfo();
                userInfo.nickname = nickname;
                userInfo.gender = String.valueOf(getGender(MyInfoDialog.this));
                SdkContext.getInstance().setUserInfo(userInfo);

                // Dismissed only on success; on error this dialog stays open with the entered
                // values.
                dismiss();
                parentDialog.show();
            }

            @Override
            public void onError(int code, String message) {
                LoadingDialog2.dismiss();
                Toast.makeText(getActivityForNickFailure(MyInfoDialog.this), "修改失败:" + message, Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Fills the views from SdkContext. Without UserInfo the nickname keeps its layout text and the
     * mobile row shows the unbound state.
     */
    private void loadProfile() {

        String mobile = null;

        UserInfo userInfo = SdkContext.getInstance().getUserInfo();
        if (userInfo != null) {
            nickEdit.setText(userInfo.nickname);
            mobile = userInfo.mobile;
            gender = userInfo.getGenderCode();
        }
        // Normalises gender so that 2 stays 2 and any other value becomes 1. This includes the
        // field's default 0 when no UserInfo exists and any unknown code. The male box is
        // therefore the default.
        if (gender == 2) {
            gender = 2;
        } else {
            gender = 1;
        }
        if (gender == 2) {
            femaleCheckBox.setChecked(true);
            maleCheckBox.setChecked(false);
        } else {
            femaleCheckBox.setChecked(false);
            maleCheckBox.setChecked(true);
        }

        //是否绑定手机
        if (!TextUtils.isEmpty(mobile)) {
            mobileEdit.setText(mobile);
            boundButton.setText("立即解绑");
        } else {
            mobileEdit.setText("未绑定");
            boundButton.setText("立即绑定");
        }

        //实名状态
        if (SdkContext.getInstance().isIdentityVerified()) {
            idCardStateEdit.setText("已认证");
            idCardBindButton.setVisibility(View.GONE);
        } else {
            idCardStateEdit.setText("未认证");
            idCardBindButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static accessors used by the anonymous listeners and the inner class; each returns one field
     * of the dialog, and every activity getter returns the same activity.
     */
    public static Activity getActivityForNickSuccess(MyInfoDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForNickFailure(MyInfoDialog dialog) {
        return dialog.activity;
    }

    public static void saveNickname(MyInfoDialog dialog) {
        dialog.submitNickname();
    }

    public static Activity getActivityForBindDialog(MyInfoDialog dialog) {
        return dialog.activity;
    }

    public static Activity getActivityForUnbindDialog(MyInfoDialog dialog) {
        return dialog.activity;
    }

    public static CheckBox getMaleCheckBox(MyInfoDialog dialog) {
        return dialog.maleCheckBox;
    }

    public static int getGender(MyInfoDialog dialog) {
        return dialog.gender;
    }

    public static Activity getActivityForIdCardDialog(MyInfoDialog dialog) {
        return dialog.activity;
    }

    public static EditText getIdCardStateEdit(MyInfoDialog dialog) {
        return dialog.idCardStateEdit;
    }

    public static TextView getIdCardBindButton(MyInfoDialog dialog) {
        return dialog.idCardBindButton;
    }

    public static CheckBox getFemaleCheckBox(MyInfoDialog dialog) {
        return dialog.femaleCheckBox;
    }

    /**
     * Sets the field and returns the same value, so setGender(d, 2) returns 2.
     */
    public static int setGender(MyInfoDialog dialog, int gender) {
        dialog.gender = gender;
        return gender;
    }

    public static TextView getBoundButton(MyInfoDialog dialog) {
        return dialog.boundButton;
    }

    public static EditText getMobileEdit(MyInfoDialog dialog) {
        return dialog.mobileEdit;
    }

    /**
     * An inner, non-static class, so it can reach this dialog's views; handed to the bind or
     * change phone dialog through setCallback. An empty number switches the row back to unbound
     * with the bind label.
     */
    public class BoundMobileCallback implements BindPhoneCallback {

        @Override
        public void onPhoneBound(String phoneNumber) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                getMobileEdit(MyInfoDialog.this).setText(phoneNumber);
                getBoundButton(MyInfoDialog.this).setText("立即解绑");
            } else {
                getMobileEdit(MyInfoDialog.this).setText("未绑定");
                getBoundButton(MyInfoDialog.this).setText("立即绑定");
            }
        }

    }

}
