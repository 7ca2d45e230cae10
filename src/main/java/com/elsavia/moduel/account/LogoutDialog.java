/*
 * Shows a dialog that cannot be cancelled, with an HTML message and one exit button whose effect
 * depends on exitMode. Callers construct it with a context, mode and message, then call show().
 * show() creates the AlertDialog, inflates and binds the views, and only then registers this
 * object as the click listener. When reporting is enabled, show() also stores a tips-time marker
 * in LocalPrefs, chosen from the message text.
 */
package com.elsavia.moduel.account;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Process;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elsavia.local.LocalPrefs;
import com.elsavia.utils.ViewUtils;

/**
 * One onClick serves all three bound views and tells them apart by comparing the clicked view with
 * the stored fields.
 */
public class LogoutDialog implements View.OnClickListener {

    public Context context;
    public AlertDialog dialog;

    /**
     * 对话框内组件
     */
    public View headerView;
    public Button downloadButton;
    public Button exitButton;
    public TextView contentText;




    /**
     * Only the four-argument constructor sets this; when it is true, show() writes the tips-time
     * marker.
     */
    public boolean reportEnabled = false;
    public String message;
    /**
     * Any value other than 1 or 2 makes the exit button do nothing.
     */
    public int exitMode; //1 继续玩..   2退出游戏

    public LogoutDialog(Context act, int exitMode, String message) {
        this.context = act;
        this.exitMode = exitMode;
        this.message = message;
    }

    public LogoutDialog(Context act, int exitMode, String message,boolean isReport) {
        this.context = act;
        this.exitMode = exitMode;
        this.message = message;
        this.reportEnabled = isReport;
    }

    private void bindListeners() {
        downloadButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        headerView.setOnClickListener(this);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void show() {
        // The dialog is shown before setContentView, so the inflated layout replaces the
        // AlertDialog's default content inside a window that already exists.
        dialog = new AlertDialog.Builder(context,
                ViewUtils.getStyleId(context, "ch_base_style")).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        View localView = LayoutInflater.from(context).inflate(ViewUtils.getLayoutId(context, "cw_dialog_logout"), null);
        dialog.setContentView(localView);

        // bindViews must run before bindListeners, because the button and header fields stay null
        // until bindViews assigns them.
        bindViews(localView);
        bindListeners();


        if (reportEnabled) {
            // "1" is stored when the message contains 累计 and "2" otherwise; nothing is stored when
            // reporting is off.
            if (message.contains("累计")) {
                LocalPrefs.saveBoundTipsTime(context, "1");
            } else {
                LocalPrefs.saveBoundTipsTime(context, "2");
            }
        }

    }

    @Override
    public void onClick(View view) {
        // A click on headerView matches neither branch, so it is ignored.
        if (view == downloadButton) {// 我要下载
            dismiss();
        } else if (view == exitButton) //继续玩游戏 关闭界面  关闭应用
        {
            // Mode 1 only closes the dialog; mode 2 ends the current process.
            if (exitMode == 1) {
                dialog.dismiss();
            } else if (exitMode == 2) {
                Process.killProcess(Process.myPid());
                dialog.dismiss();
            }
        }
    }

    private void bindViews(View rootView) {
        headerView = ViewUtils.findView(rootView, ViewUtils.getViewId(context, "ch_dialog_logout_header"));

        View titleText =  ViewUtils.findView(rootView, ViewUtils.getViewId(context, "ch_dialog_logout_title"));
        titleText.setVisibility(View.VISIBLE);

        // The message is rendered as HTML into the view looked up by the
        // ch_dialog_logout_img_layout id.
        contentText = ViewUtils.findView(rootView, ViewUtils.getViewId(
                context, "ch_dialog_logout_img_layout"));


        contentText.setText(Html.fromHtml(message));

        downloadButton = ViewUtils.findView(rootView, ViewUtils.getViewId(
                context, "ch_dialog_logout_down_app"));
        // The download button is hidden, so in practice only the exit button reaches onClick.
        downloadButton.setVisibility(View.GONE);
        exitButton = ViewUtils.findView(rootView, ViewUtils.getViewId(
                context, "ch_dialog_logout_continue_exit"));
    }


}
