/*
 * Builds its dialog in show, routes the submit and close buttons to itself and checks the input
 * locally before any request. submit shows a loading dialog and posts the name and ID number. On
 * success it records the verified flag, closes the dialog and notifies the callback. On error it
 * only shows the message and leaves the dialog open for another try.
 */
package com.elsavia.moduel.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.elsavia.http.HttpHelper;
import com.elsavia.http.RequestParams2;
import com.elsavia.http.ResultCallback;
import com.elsavia.local.SdkContext;
import com.elsavia.utils.ViewUtils;
import com.elsavia.widget.LoadingDialog2;
import com.elsavia.widget.ToastUtil;

import java.util.Map;

/**
 * 实名认证: the user's real name and ID number go to user/bindCardInfo. When the server accepts
 * them the user counts as verified (SdkContext's flag that MyInfoDialog shows), the dialog closes
 * and the callback's success runs. The close button calls onCancelled.
 */
public class RealNameDialog implements View.OnClickListener {

    /**
     * May be null; both places that notify check it first.
     */
    public Activity activity;
    public CertificationCallback callback;
    /**
     * Null until show runs; dismiss checks it, so closing before show does nothing.
     */
    public AlertDialog dialog;

    public EditText nameEdit;
    public EditText idCardEdit;
    public Button submitButton;
    public ImageView closeButton;

    public RealNameDialog(Activity activity, CertificationCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void show() {
        // The style, the layout and the view ids are all looked up by name at run time.
        dialog = new AlertDialog.Builder(activity, ViewUtils.getStyleId(activity, "ch_base_style")).create();
        // Back and outside touches cannot close it, so the close button and a successful submit
        // are the only ways it goes away.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The content view is set after show(), which installs the AlertDialog's own content.
        dialog.show();
        View rootView = LayoutInflater.from(activity).inflate(ViewUtils.getLayoutId(activity, "cw_dialog_realname"), null);
        dialog.setContentView(rootView);

        nameEdit = ViewUtils.findView(rootView, resolveId("ch_dialog_realname_name"));
        idCardEdit = ViewUtils.findView(rootView, resolveId("ch_dialog_realname_idcard"));
        submitButton = ViewUtils.findView(rootView, resolveId("ch_dialog_realname_submit"));
        closeButton = ViewUtils.findView(rootView, resolveId("ch_dialog_realname_close"));
        submitButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onClick(View view) {
        if (view == submitButton) {
            // Both fields are trimmed before the checks, so spaces around an entry don't count.
            String name = nameEdit.getText().toString().trim();
            String idCard = idCardEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtil.show(activity, "请输入真实姓名");
            } else if (!idCard.matches("\\d{15}|\\d{17}[\\dXx]")) {
                ToastUtil.show(activity, "请输入正确的身份证号码");
            } else {
                submit(name, idCard);
            }
        } else if (view == closeButton) {
            // Dismissed before the callback, so the callback can show other UI without this dialog
            // on top.
            dismiss();
            if (callback != null)
                callback.onCancelled();
        }
    }

    private void submit(String name, String idCard) {
        // Each submit makes its own loading dialog, and both answers dismiss it before doing
        // anything else.
        final LoadingDialog2 loading = new LoadingDialog2(activity, "正在提交");
        loading.show();
        RequestParams2 params = new RequestParams2();
        params.setPassportUrl("user/bindCardInfo");
        params.addTokenAndUserIdParams();
        params.putParam("un", SdkContext.getInstance().getAccount());
        params.putParam("name", name);
        // un, name and idcard are the keys that user/bindCardInfo receives.
        params.putParam("idcard", idCard);
        HttpHelper.postMap(params, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                loading.dismiss();
                // The flag is set before the callback, so code run in success already sees the
                // user as verified.
                SdkContext.getInstance().setIdentityVerifiedFlag("1");
                ToastUtil.show(activity, "实名认证成功");
                dismiss();
                if (callback != null)
                    callback.success();
            }

            @Override
            public void onError(int code, String msg) {
                loading.dismiss();
                // The server's message is shown as given; the dialog stays open with the entered
                // text for a retry.
                ToastUtil.show(activity, "实名认证失败:" + msg);
            }
        });
    }

    /**
     * Ids are resolved by name at run time against the activity's resources.
     */
    private int resolveId(String name) {
        return ViewUtils.getViewId(activity, name);
    }
}
