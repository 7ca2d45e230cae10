/*
 * Owns a non-cancelable AlertDialog whose content is inflated from a layout the subclass names.
 * The first show builds and shows the dialog, sets its window flags and size, inflates and
 * installs the view, then calls initViews. Later shows reuse that dialog until dismiss clears it,
 * while hide keeps it. findViewByName reads from the inflated view, so it needs a prior show.
 */
package com.elsavia.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elsavia.utils.ViewUtils;

public abstract class DialogController {

    public Activity activity;
    public View contentView;
    public AlertDialog dialog;

    public DialogController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Needs a prior show. Setting the field to null makes the next show rebuild the dialog and
     * inflate the layout again.
     */
    public void dismiss() {
        dialog.dismiss();
        dialog = null;
    }

    public void hide() {
        dialog.hide();
    }

    public void show() {
        if (dialog == null) {
            int themeId = ViewUtils.getStyleId(activity, "ch_base_style");

            dialog = new AlertDialog.Builder(activity, themeId).create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            // The content is installed only after show, so the inflated layout replaces what the
            // dialog sets up as it shows. Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard
            // open for text fields.
            dialog.show();

            Window window = dialog.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);

            int layoutId = ViewUtils.getLayoutId(activity, getLayoutName());
            contentView = LayoutInflater.from(activity).inflate(layoutId, null);
            window.setContentView(contentView);
            initViews();

        } else {
            dialog.show();
        }
    }

    public abstract void initViews();

    public abstract String getLayoutName();

    public <T extends View> T findViewByName(String name) {
        return ViewUtils.findView(contentView,
                ViewUtils.getViewId(activity, name));
    }
}
