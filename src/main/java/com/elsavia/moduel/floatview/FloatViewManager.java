/*
 * Manages one floating logo overlay added through the activity's WindowManager, its popup menu,
 * and a tilt-detector fallback that brings the logo back after it is hidden. The static instance
 * holds the current manager, and showFloat creates it and adds a FloatLogoView. A click on the
 * logo opens a FloatMenuDialog and adds a second view, logoView, reusing the float's layout
 * params, whose click closes the menu again. Hiding the logo clears instance and can start the
 * TiltDetector, whose tilt event calls showFloat, and creating the float always stops that
 * detector. Screen size is cached in static fields when the float is created and compared on
 * orientation changes to rebuild it.
 */
package com.elsavia.moduel.floatview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elsavia.local.LocalPrefs;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.account.AccountDialog;
import com.elsavia.moduel.web.ProxyWebActivity;
import com.elsavia.utils.TiltDetector;
import com.elsavia.utils.ViewUtils;
import com.elsavia.widget.ToastUtil;

public class FloatViewManager {
    /**
     * Set by showFloat and cleared only by hideFloatView; isShowing reports whether it exists, not
     * whether a view is attached.
     */
    public static FloatViewManager instance;
    /**
     * This is static, so it outlives the manager instance; releaseTiltDetector stops it and clears
     * it.
     */
    public static TiltDetector tiltDetector;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public FloatLogoView floatView;
    public ImageView logoView;
    public FloatMenuDialog menu;
    public Handler handler;
    public Activity activity;
    /**
     * Captured when the float view is first created; onOrientationChanged compares the current
     * display width with screenWidth.
     */
    public static int screenWidth;
    public static int screenHeight;

    public FloatViewManager(Activity activity) {
        this.activity = activity;
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
    }

    /**
     * 显示扩展的工具条
     */
    public static void showFloat(Activity activity) {
        if (instance == null) {
            // An existing instance is reused, and createFloatView adds the view only when
            // floatView is null, so repeated calls attach it once.
            instance = new FloatViewManager(activity);
        }
        instance.createFloatView();
    }

    /**
     * 显示当前是否有指尖
     */
    public static boolean isShowing() {
        return instance != null;
    }

    /**
     * 当前正在显示指尖的情况下, 更新指尖
     */
    public static void refreshFloat() {
        if (isShowing()) {
            instance.floatView.refreshImageIfNeeded();
        }
    }

    /**
     * 显示指尖功能的入口
     * 要么显示悬浮窗
     * 要么显示传感器
     */
    private void showTiltEntry() {
        // The detector is built once and then started on every call; a tilt calls showFloat, which
        // stops and clears it through createFloatView.
        if (tiltDetector == null) {
            TiltDetector.TiltListener tiltListener = new TiltDetector.TiltListener() {
                @Override
                public void onUnsupported() {
                    ToastUtil.show(activity, "您的设备不支持通过摇一摇开启悬浮窗");
                }

                @Override
                public void onTilt() {
                    showFloat(activity);
                }
            };
            tiltDetector = new TiltDetector(activity.getApplicationContext(), tiltListener);
        }
        tiltDetector.start();
    }

    private void createFloatView() {
        // Any tilt entry is stopped whenever the float is shown.
        releaseTiltDetector();
        if (floatView == null) {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();
            handler = new Handler();
            // The same layoutParams object passed here is later used to add logoView.
            floatView = new FloatLogoView(activity, layoutParams, windowManager);
            NoDuplicateClickListener onClick = new FloatClickHandler();
            floatView.setNoDuplicateClickListener(onClick);
            try {
                // If the add throws, floatView stays set, so later showFloat calls do not try the
                // add again.
                windowManager.addView(floatView, layoutParams);
            } catch (Exception ignore) {

            }
        }
    }

    public static void releaseTiltDetector() {
        if (tiltDetector != null) {
            tiltDetector.stop();
            tiltDetector = null;
        }
    }

    /**
     * savePosition only controls saving edge and position for the next show. hideFloatView(false)
     * means no shake entry is started here.
     */
    public static void dismissAndSaveFloat(boolean savePosition) {
        releaseTiltDetector();
        if (instance != null) {
            FloatViewManager fvm = instance;
            if (fvm.menu != null) {
                fvm.menu.dismiss();
                fvm.menu = null;
            }
            if (fvm.windowManager != null && fvm.logoView != null) {
                fvm.windowManager.removeView(fvm.logoView);
            }
            fvm.logoView = null;

            if (fvm.floatView != null && savePosition) {
                Context context = SdkContext.getInstance().getContext();
                // The second argument is the inverse of isOnRightEdge, so true means the logo is
                // on the left edge.
                LocalPrefs.saveFloatPosition(context, !fvm.floatView.isOnRightEdge(), (int) fvm.floatView.getFloatX(), (int) fvm.floatView.getFloatY());
            }
            fvm.hideFloatView(false);
        }
    }

    private void hideFloatView(boolean withShakeEntry) {
        if (floatView != null) {
            // Both timers stop before the view is removed; the same happens when the logo is
            // hidden through the menu.
            floatView.stopIdleTimer();
            floatView.stopEdgeTimer();
            if (windowManager != null) {
                try {
                    windowManager.removeView(floatView);
                } catch (Exception ignore) {
                }
            }
            floatView = null;
        }
        instance = null;
        if (withShakeEntry)
            showTiltEntry();
    }

    /**
     * The menu closes at once, and the overlay is removed 200 ms later through handler, which is
     * created in createFloatView.
     */
    private void dismissMenuDelayed() {
        if (menu != null) {
            menu.dismiss();
            menu = null;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeLogoView();
            }
        }, 200);
    }

    /**
     * Acts only when the display width differs from the cached one. y is rescaled by old width
     * over old height. Example: floatY 960 with 1080x1920 gives 960*1080/1920 = 540. savePosition
     * false keeps these saved values from being overwritten before the float is recreated.
     */
    public static void onOrientationChanged(Activity activity) {
        if (instance != null) {
            FloatViewManager fvm = instance;
            if (fvm.floatView != null) {
                int width = fvm.windowManager.getDefaultDisplay().getWidth();
                if (screenWidth != width) {
                    // y is clamped to zero or above; any positive x is saved as the old
                    // screenHeight, for example 1920 on a 1080x1920 display, while zero or
                    // negative x is kept.
                    float y = fvm.floatView.getFloatY() > 0 ? fvm.floatView.getFloatY() : 0;
                    float x = fvm.floatView.getFloatX() <= 0 ? fvm.floatView.getFloatX() : screenHeight;
                    //转换坐标
                    int iy = (int) (y * screenWidth / screenHeight);
                    LocalPrefs.saveFloatPosition(activity, !fvm.floatView.isOnRightEdge(), (int) x, iy);
                    // dismissAndSaveFloat clears instance, so showFloat builds a new manager and
                    // reads the screen size again.
                    dismissAndSaveFloat(false);
                    showFloat(activity);
                }
            }
        }
    }

    /**
     * Acts only while floatView exists, and restarts its idle timer as the menu closes.
     */
    private void removeLogoView() {
        if (floatView != null) {
            floatView.startIdleTimer();
            if (windowManager != null && logoView != null) {
                try {
                    windowManager.removeView(logoView);
                } catch (Exception ignore) {

                }
            }
            logoView = null;
        }
    }

    /**
     * 传给内部菜单的回调
     */
    public class FloatMenuCallback implements FloatMenuDialog.FloatMenuListener {
        @Override
        public void onIconClick() {
            // The menu and the overlay close with no delay; the menu field itself is left set
            // here.
            if (menu != null) {
                menu.dismiss();
                removeLogoView();
            }
        }

        @Override
        public void onWebClick() {
            dismissMenuDelayed();
            ProxyWebActivity.openWapIndex(activity);
        }

        @Override
        public void onHideClick() {
            // True while the flag is still unset; setting it here means the shake hint toast
            // appears only once.
            boolean firstTimeHide = !LocalPrefs.isFirstTime(activity);
            if (firstTimeHide) {
                LocalPrefs.setFirstTime(activity, true);
                ToastUtil.show(activity, "可以通过摇一摇设备'召唤'悬浮窗");
            }
            dismissMenuDelayed();
            // The 300 ms delay falls after the 200 ms overlay removal; the position is saved and
            // the float is then hidden with the tilt entry started.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (floatView != null) {
                        LocalPrefs.saveFloatPosition(activity, !floatView.isOnRightEdge(), (int) floatView.getFloatX(), (int) floatView.getFloatY());
                    }
                    hideFloatView(true);
                }
            }, 300);
        }

        @Override
        public void onMenuDismissed() {
            // Every menu dismissal queues this, including those from dismissMenuDelayed, so
            // removeLogoView may run twice; the second run finds logoView null and only restarts
            // the idle timer.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeLogoView();
                }
            }, 200);
        }

        @Override
        public void onGiftClick() {
            dismissMenuDelayed();
            ProxyWebActivity.openGift(activity);
        }

        @Override
        public void onServiceClick() {
            dismissMenuDelayed();
            ProxyWebActivity.openCustomerService(activity, false);
        }

        @Override
        public void onAccountClick() {
            dismissMenuDelayed();
            new AccountDialog(activity).show();
        }
    }

    /**
     * 悬浮窗的点击处理
     */
    public class FloatClickHandler extends NoDuplicateClickListener {

        @Override
        public void onSafeClick(View view) {
            // Waits longer once the edge image shows before opening the menu.
            long delay = floatView.isEdgeShown() ? 100 : 20;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    createMenu();
                }
            }, delay);
        }

        /**
         * Added after the menu is shown; clicking it closes the menu through dismissMenuDelayed.
         */
        private void addLogoView() {
            // 在小精灵后创建一个view视图作为窗口 用于点击后消失
            logoView = new ImageView(activity);
            int resId = ViewUtils.getDrawableId(
                    activity, "cw_dialog_floating_logo");
            logoView.setImageResource(resId);
            NoDuplicateClickListener onClick = new NoDuplicateClickListener() {
                @Override
                public void onSafeClick(View v) {
                    dismissMenuDelayed();
                }
            };
            logoView.setOnClickListener(onClick);

            try {
                windowManager.addView(logoView, layoutParams);
            } catch (Exception ignore) {

            }
        }

        /**
         * Each logo click builds a new menu and replaces the previous reference in menu.
         */
        private void createMenu() {
            menu = new FloatMenuDialog(activity, floatView);
            FloatMenuDialog.FloatMenuListener floatMenuListener = new FloatMenuCallback();
            menu.setListener(floatMenuListener);
            menu.show();
            addLogoView();
        }
    }


}
