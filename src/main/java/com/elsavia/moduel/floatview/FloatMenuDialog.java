/*
 * Builds the popup menu that opens beside the floating logo, picking a left or right layout and
 * slide animation from the edge the logo sits on. The constructor inflates the layout and wires
 * six menu items, each forwarding its click to the FloatMenuListener given through setListener.
 * show() then creates the AlertDialog, places it vertically beside the logo, and reports any
 * dismissal to the same listener. The listener is read when a click happens, so it may be set
 * after construction, and clicks before it is set are ignored.
 */
package com.elsavia.moduel.floatview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elsavia.utils.ViewUtils;

public class FloatMenuDialog {
    public View contentView;
    public Activity activity;
    public FloatMenuListener listener;
    public FloatLogoView floatView;
    /**
     * This stays null until show() runs, so dismiss() must not be called before show().
     */
    public AlertDialog dialog;

    public FloatMenuDialog(Activity activity, FloatLogoView floatView) {
        this.activity = activity;
        this.floatView = floatView;

        // inflateLayout must come first, because bindClickEvents finds its views inside
        // contentView.
        inflateLayout();
        bindClickEvents();
        onInit();
    }

    private void inflateLayout() {
        // 判断指定是否在右边
        if (floatView.isOnRightEdge()) {
            contentView = View.inflate(activity,
                    ViewUtils.getLayoutId(activity, "cw_float_popup_window_right"), null);
        } else {
            contentView = View.inflate(activity,
                    ViewUtils.getLayoutId(activity, "cw_float_popup_window_left"), null);
        }
    }

    /**
     * This is an empty hook, called last in the constructor.
     */
    private void onInit() {

    }

    private void bindClickEvents() {
        // All six ids must exist in both the left and the right layout; a missing one makes
        // findViewById return null, and setting its listener then throws.
        View giftView = findViewByName("ch_dialog_float_gift");
        View webView = findViewByName("ch_dialog_float_web");
        View iconView = findViewByName("ch_dialog_float_icon");
        View serviceView = findViewByName("ch_dialog_float_kf");
        View hideView = findViewByName("ch_dialog_float_hide");
        View accountView = findViewByName("ch_dialog_float_account");

        serviceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onServiceClick();
                }
            }
        });
        hideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHideClick();
                }
            }
        });
        accountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAccountClick();
                }
            }
        });
        webView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onWebClick();
                }
            }
        });
        giftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGiftClick();
                }
            }
        });
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onIconClick();
                }
            }
        });
    }

    /**
     * Vertical offset from the window's centre, since gravity has no vertical part. Example:
     * location[1] 400, floatY 400, screenHeight 1920, view height 100. Then realY is 800,
     * halfRealY is 400, dy is 400 - 960 = -560, and y is -560 + 50 = -510.
     */
    private void adjustWindowPosition() {
        // Read after dialog.show(), so these are the attributes of the window that is already
        // showing.
        WindowManager.LayoutParams attributes = dialog.getWindow()
                .getAttributes();
        int screenHeight = activity.getWindowManager().getDefaultDisplay()
                .getHeight();
        // 获取机器在屏幕中的位置
        int[] location = new int[2];
        floatView.getLocationOnScreen(location);
        int realY = (int) (location[1] + floatView.getFloatY());
        int halfRealY = realY / 2;
        int halfScreenHeight = screenHeight / 2;
        int halfLogoHeight = floatView.getHeight() / 2;// 小精灵的高度
        int dy = halfRealY - halfScreenHeight;

        attributes.y = dy + halfLogoHeight;// 小精灵的高度

        // 重设弹出窗的参数
        dialog.onWindowAttributesChanged(attributes);
    }

    public void show() {
        dialog = new AlertDialog.Builder(activity,
                ViewUtils.getStyleId(activity, "ch_no_bg_style")).create();
        Window window = dialog.getWindow();
        // Touching outside closes the menu, which fires the dismiss listener below and so reaches
        // onMenuDismissed.
        dialog.setCanceledOnTouchOutside(true);

        if (floatView.isOnRightEdge()) {
            window.setGravity(Gravity.RIGHT);
            window.setWindowAnimations(ViewUtils.getStyleId(activity,
                    "ch_style_float_popup_rigth_anim"));
        } else {
            window.setGravity(Gravity.LEFT);
            window.setWindowAnimations(ViewUtils.getStyleId(activity,
                    "ch_style_float_popup_left_anim"));
        }

        // The dialog is shown before setContentView, so contentView replaces the AlertDialog's
        // default layout.
        dialog.show();
        dialog.setContentView(contentView);
        // This fires on every dismissal, including one started by dismiss() from a click handler,
        // not only on touches outside.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onMenuDismissed();
                }
            }
        });

        // Positioning comes last, once the window exists and its attributes can be read and
        // changed.
        adjustWindowPosition();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setListener(FloatMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Resolves the id by name through ViewUtils and searches only contentView.
     */
    private View findViewByName(String name) {
        return contentView.findViewById(ViewUtils.getViewId(
                activity, name));
    }

    public interface FloatMenuListener {
        void onIconClick();

        void onWebClick();

        void onHideClick();

        void onMenuDismissed();

        void onGiftClick();

        void onServiceClick();

        void onAccountClick();
    }
}
