/*
 * Builds the order summary page. It inflates the layout, fills in the count, product name and
 * price from the PayOrder, and forwards taps on the coupon row, the pay-type row and the submit
 * button to a PayInfoCallback. The host then updates the pay-type and coupon labels through
 * setPayType and setCouponValue.
 */
package com.elsavia.moduel.pay;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsavia.local.SdkContext;
import com.elsavia.utils.ViewUtils;

public class PayInfoView implements View.OnClickListener {

    public PayInfoCallback callback;

    public PayOrder payInfo;

    public Activity activity;

    public TextView gameMoneyText;

    public TextView moneyText;

    public TextView payTypeText;

    public TextView couponValueText;

    public View view;

    public Button submitButton;

    public RelativeLayout couponLayout;

    public RelativeLayout payTypeLayout;

    /**
     * activity must be assigned before bindViews, because the resource ids are resolved through
     * it.
     */
    public PayInfoView(Activity activity, PayOrder payInfo, PayInfoCallback callback) {
        this.callback = callback;
        this.payInfo = payInfo;
        this.activity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        this.view = inflater.inflate(ViewUtils.getLayoutId(activity, "cw_dialog_newpay_info"), null);
        this.bindViews();
    }

    private void bindViews() {
        this.gameMoneyText = ViewUtils.findView(this.view, getResourceId("ch_dialog_pay_game_money"));
        this.moneyText = ViewUtils.findView(this.view, getResourceId("ch_dialog_pay_money"));
        this.payTypeText = ViewUtils.findView(this.view, getResourceId("ch_dialog_pay_selected_type"));
        this.couponValueText = ViewUtils.findView(this.view, getResourceId("ch_dialog_pay_coupon_value"));
        // For example, count 60 and product "Gold" show as "60 【Gold】", and the price shows as
        // float text such as 6.0.
        this.gameMoneyText.setText("" + payInfo.count + " 【" + payInfo.productName + "】");
        this.moneyText.setText("" + payInfo.price);
        this.submitButton = ViewUtils.findView(this.view, this.getResourceId("ch_dailog_pay_sumbit"));
        this.couponLayout = ViewUtils.findView(this.view, getResourceId("ch_dialog_pay_coupon_layout") );
        this.couponLayout.setOnClickListener(this);
        this.payTypeLayout = ViewUtils.findView(this.view, getResourceId("ch_dialog_pay_selected_layout") );
        this.payTypeLayout.setOnClickListener(this);
        this.submitButton.setOnClickListener(this);
    }

    public Activity getActivity() {
        return activity;
    }

    public View getView() {
        return view;
    }

    /**
     * Each tap is forwarded only when a callback was given, and taps on any other view are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if(view == this.couponLayout){
            if(this.callback != null) {
                this.callback.showCouponPage();
            }
        }else if(view == this.payTypeLayout){
            if(this.callback != null) {
                this.callback.showPayTypePage();
            }
        }else if(view == this.submitButton){
            if(this.callback != null){
                this.callback.onSubmit();
            }
        }
    }

    /**
     * Changing the activity afterwards does not rebind the views that were already inflated.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Maps a pay type to its label. 25 and PAY_WECHAT share one label, and 0 or any unknown type
     * shows the prompt.
     */
    public void setPayType(int type){
        switch (type){
            case PayDialog.PAY_ALIPAY:
                payTypeText.setText("支付宝");
                break;
            case PayDialog.PAY_MAYA:
                payTypeText.setText("玛雅币");
                break;
            case 25:
                payTypeText.setText("微信");
                break;
            case PayDialog.PAY_WECHAT:
                payTypeText.setText("微信");
                break;
            default:
                payTypeText.setText("请选择");
                break;

        }
    }

    /**
     * Replacing the view does not rebind the text fields, which still point into the old layout.
     */
    public void setView(View view) {
        this.view = view;
    }

    private int getResourceId(String str){
        return ViewUtils.getViewId(activity, str);
    }

    /**
     * couponIndex indexes the wallet's available coupons, the same list createOrderWithCoupon
     * reads, so both need to see the same wallet. The coupon's value string is shown as is.
     */
    public void setCouponValue(int couponIndex) {
        couponValueText.setText(SdkContext.getInstance().getWallet().getAvailableCoupons().get(couponIndex).getValue());
    }
}
