/*
 * Shows a pay-method dialog for one PayOrder, creates the order on submit and hands it to Alipay
 * or WeChat payment. The constructor builds the list of pay types from the game's paySort.
 * setLandscape, if used, must come before show, which inflates the layout, binds the views and
 * clicks the remembered type. Each pay-type view carries its type in its tag, and a click stores
 * it in selectedPayType, which onSubmit saves to LocalPrefs and passes to PayApi.createOrder.
 * Outcomes reach PayManager.onPayResult on cancel, on an already paid order and from the Alipay
 * callback; order-creation errors only show a toast and keep the dialog open.
 */
package com.elsavia.moduel.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.applog.GameReportHelper;
import com.elsavia.local.LocalPrefs;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.game.GameInfo;
import com.elsavia.utils.ViewUtils;
import com.elsavia.http.ResultCallback;
import com.elsavia.widget.LoadingDialog2;
import com.elsavia.widget.ToastUtil;
import com.qq.gdt.action.GDTAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayDirectFlow implements View.OnClickListener {

    public Activity activity;
    public AlertDialog dialog;

    public boolean landscape;
    public Button submitButton;
    public ImageView exitButton;
    public PayItemView[] payTypeViews;
    /**
     * Maps positions to pay type codes in display order; the keys always run from 0 without gaps,
     * so a key is also a position.
     */
    public SparseIntArray payTypeIds;
    public SparseArray<String> labels;
    public SparseArray<String> icons;
    public PayOrder payOrder;
    public int selectedPayType;

    public static final int PAY_TYPE_ALIPAY = 2;
    public static final int PAY_TYPE_WECHAT = 23;
    public static final int PAY_TYPE_OTHER = 26;
    public TextView gameMoneyText;
    public TextView moneyText;

    public PayDirectFlow(Activity activity, PayOrder payOrder) {
        this.activity = activity;
        this.payOrder = payOrder;
        loadPayTypes();
    }

    private void initPayTypes(View root) {

        // A layout view is needed for each position because the view id is built from the index,
        // e.g. position 1 uses ch_dialog_pay_item_type_1.
        int length = payTypeIds.size();
        for (int i = 0; i < length; i++) {
            if (payTypeViews == null)
                payTypeViews = new PayItemView[length];

            int key = payTypeIds.get(i);
            String icon = icons.get(key);
            String label = labels.get(key);
            PayItemView payItemView = ViewUtils.findView(root, ViewUtils.getViewId(activity, "ch_dialog_pay_item_type_" + i));
            // The tag holds the pay type code as an Integer, which onPayTypeClicked reads back.
            payItemView.setTag(key);
            payItemView.setText(label);
            payItemView.setIcon(icon);
            payItemView.setVisibility(View.VISIBLE);
            payTypeViews[i] = payItemView;
        }
    }

    private void loadPayTypes() {
        labels = new SparseArray<>();
        icons = new SparseArray<>();
        payTypeIds = new SparseIntArray();

        final GameInfo info = SdkContext.getInstance().getGameInfo();
        if (info != null && !TextUtils.isEmpty(info.paySort)) {
            try {
                JSONArray jsonArray = new JSONArray(info.paySort);
                for (int i = 0; i < jsonArray.length(); i++) {
                    int type = jsonArray.getInt(i);
                    if (type == 20 ||
                            type == 24 ||
                            type == 22 ||
                            type == 25)
                        continue;
                    // Kept types are appended under the next key, e.g. paySort [2,20,26] gives
                    // {0:2, 1:26}.
                    payTypeIds.put(payTypeIds.size(), type);
                }
            } catch (JSONException e) {
                // On a parse error the types read so far are kept; if none were read, the fallback
                // below applies.
                e.printStackTrace();
            }
        }

        // With no usable config, Alipay and PAY_TYPE_OTHER are offered in that order.
        if (payTypeIds.size() == 0) {
            payTypeIds.put(0, PAY_TYPE_ALIPAY);
            payTypeIds.put(1, PAY_TYPE_OTHER);
        }

        labels.put(PAY_TYPE_ALIPAY, "支付宝");
        labels.put(PAY_TYPE_WECHAT, "微信");
        labels.put(PAY_TYPE_OTHER, "微信");

        icons.put(PAY_TYPE_ALIPAY, "alipay");
        icons.put(PAY_TYPE_WECHAT, "wechat");
        icons.put(PAY_TYPE_OTHER, "wechat");
    }

    private void selectDefault() {
        submitButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        for (PayItemView view : payTypeViews)
            view.setOnClickListener(this);
        // Restores the last submitted type: indexOfValue finds its position, and an unknown type
        // falls back to the first item. For example, with types {0:2, 1:26} and a saved 26, index
        // is 1.
        int type = LocalPrefs.getPayType(activity, 0);
        int index = payTypeIds.indexOfValue(type);
        if (index == -1)
            index = 0;
        if (index > payTypeViews.length - 1)
            index = 0;
        // performClick goes through onClick, so the default choice is selected and priced exactly
        // as a user tap would be.
        payTypeViews[index].performClick();
    }

    public void show() {
        dialog = new AlertDialog.Builder(activity, ViewUtils.getStyleId(activity, "ch_base_style")).create();
        // The dialog is shown before setContentView because AlertDialog installs its own content
        // when it is first created, which would replace a view set earlier.
        dialog.show();
        String layoutName = landscape ? "ch_dialog_land_pay" : "cw_dialog_pay_total";
        View rootView = LayoutInflater.from(activity).inflate(ViewUtils.getLayoutId(activity, layoutName), null);
        dialog.setCanceledOnTouchOutside(false);
        // Neither back nor an outside touch closes the dialog, so a user close goes through the
        // exit button, which reports 支付取消 to PayManager as a failure.
        dialog.setCancelable(false);
        dialog.setContentView(rootView);
        bindViews(rootView);
        selectDefault();
    }

    @Override
    public void onClick(View view) {
        if (view == submitButton) {
            onSubmit();
        } else if (view == exitButton) {
            dismissDialog();
            PayManager.onPayResult("支付取消", false);
        } else
            onPayTypeClicked(view);
    }

    private void bindViews(View rootView) {
        gameMoneyText = ViewUtils.findView(rootView, resolveId("ch_dialog_pay_game_money"));
        moneyText = ViewUtils.findView(rootView, resolveId("ch_dialog_pay_money"));
        submitButton = ViewUtils.findView(rootView, resolveId("ch_dailog_pay_sumbit"));
        exitButton = ViewUtils.findView(rootView, resolveId("ch_dialog_pay_exit"));
        initPayTypes(rootView);
        gameMoneyText.setText(payOrder.productName + " 【" + payOrder.description + "】");
        setMoneyText("￥" + payOrder.price);
    }

    private void setMoneyText(String text) {
        moneyText.setText(text);
    }

    private void onPayTypeClicked(View v) {
        PayItemView clickedView = null;
        int selectedViewIndex = 0;
        for (int i = 0; i < payTypeViews.length; i++) {
            PayItemView itemView = payTypeViews[i];
            if (v == itemView) {
                clickedView = itemView;
                selectedViewIndex = i;
                break;
            }
        }
        if (clickedView == null)
            return;
        selectedPayType = ((Integer) clickedView.getTag()).intValue();
        setSelectedTypeIndex(selectedViewIndex);

        // Each known type shows the order price; a type outside these three leaves the amount text
        // unchanged.
        if (this.selectedPayType == PAY_TYPE_ALIPAY) {
            setMoneyText("￥" + payOrder.price);
        } else if (this.selectedPayType == PAY_TYPE_WECHAT) {
            setMoneyText("￥" + payOrder.price);
        } else if (this.selectedPayType == PAY_TYPE_OTHER) {
            setMoneyText("￥" + payOrder.price);
        }
    }

    private void setSelectedTypeIndex(int selectedViewIndex) {
        for (int i = 0; i < payTypeViews.length; i++)
            payTypeViews[i].setSelected(selectedViewIndex == i);
    }

    private void submitPayment() {
        createOrder(selectedPayType, payOrder);
    }

    private void onSubmit() {
        // Saved before the order exists, so the choice is remembered even if creation or payment
        // fails.
        LocalPrefs.setPayType(activity, selectedPayType);
        submitPayment();
    }


    private void createOrder(final int payType, final PayOrder payOrder) {
        final LoadingDialog2 loading = new LoadingDialog2(activity, "正在生成订单号");
        loading.show();
        PayApi.createOrder(payType, payOrder, null, 0, new ResultCallback<PayResult>() {
            @Override
            public void onSuccess(PayResult result) {
                loading.dismiss();
                // A missing result or order number shows a failure toast without closing the
                // dialog or notifying PayManager.
                if (result == null || TextUtils.isEmpty(result.orderNo))
                    ToastUtil.show(activity, "支付失败：获取结果错误");
                else {
                    if (result.isPaid()) {
                        dismissDialog();
                        ToastUtil.show(activity, "支付成功");
                        PayManager.onPayResult(result.orderNo, true);
                    } else {
                        startPayment(payType, result);
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                loading.dismiss();
                ToastUtil.show(activity, msg);
            }
        });
    }

    private void startPayment(final int payType, PayResult result) {
        final LoadingDialog2 loading = new LoadingDialog2(activity, "正在支付");
        loading.show();
        final String orderId = result.orderNo;
        // Recorded in PayManager before any payment starts, so it is available while the payment
        // runs.
        PayManager.setOrderId(orderId);
        if (payType == PAY_TYPE_ALIPAY) {
            loading.dismiss();
            // Both dialogs close before Alipay starts; the result arrives only through the
            // callback below.
            dismissDialog();

            String price = String.valueOf(payOrder.price);
            AlipayTask payment = new AlipayTask(activity, payOrder, price, new ResultCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    ToastUtil.show(activity, s);
                    // Each report is sent only when its bit is set in the account's report flags:
                    // 0x20 for the GDTAction purchase event, 0x10 for the GameReportHelper one.
                    if ((SdkContext.getInstance().getAccountInfo().getReportFlags() & 0x20) == 32) {
                        JSONObject params = new JSONObject();
                        try {
                            // The value is the price times 100, rounded, so a price of 6.0 reports
                            // 600.
                            params.put("value", Math.round(payOrder.price * 100));
                            params.put("channel", "yyb");
                            GDTAction.logAction("PURCHASE", params);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    if ((SdkContext.getInstance().getAccountInfo().getReportFlags() & 0x10) == 16) {
                        // The amount is the price truncated to an int, with 0 raised to 1; a price
                        // of 0.5 reports 1 and 6.9 reports 6.
                        GameReportHelper.onEventPurchase(null, null, null, 1, "alipay", null, true, (int) payOrder.price == 0 ? 1 : (int) payOrder.price);
                    }
                    PayManager.onPayResult(orderId, true);
                }

                @Override
                public void onError(int code, String msg) {
                    ToastUtil.show(activity, msg);
                    // On failure the error message, not the order number, is passed as the result.
                    PayManager.onPayResult(msg, false);
                }
            }, result);
            payment.start();
        } else if (payType == PAY_TYPE_OTHER || payType == PAY_TYPE_WECHAT) {
            // Only the first entry of params (the token id) is used; the list must not be empty.
            WechatPayment.pay(activity, result.params.get(0), payOrder.price);
            // The loading and picker dialogs close right after the call; this method reports no
            // result to PayManager on this path.
            loading.dismiss();
            dismissDialog();
        }
    }

    private int resolveId(String name) {
        return ViewUtils.getViewId(activity, name);
    }

    public void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }
}
