/*
 * Shows the payment dialog: a three-page pager holding the order summary, the coupon list and the
 * pay-type list, with exit and back buttons. The pages report choices through listeners, which
 * update selectedPayType or selectedCouponIndex and return to the summary page. Submitting saves
 * the pay type and creates the order through PayApi.createOrderWithCoupon. It then either reports
 * an already paid order or starts the PAY_ALIPAY or PAY_WECHAT flow. Every outcome, including
 * cancel, ends in PayManager.onPayResult. The constructor only loads pay types; show() builds the
 * views.
 */
package com.elsavia.moduel.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.bytedance.applog.GameReportHelper;
import com.elsavia.http.ResultCallback;
import com.elsavia.local.LocalPrefs;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.game.GameInfo;
import com.elsavia.utils.ViewUtils;
import com.elsavia.widget.CouponPagerAdapter;
import com.elsavia.widget.LoadingDialog2;
import com.elsavia.widget.NoScrollViewPager;
import com.elsavia.widget.ToastUtil;
import com.qq.gdt.action.GDTAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayDialog  implements View.OnClickListener {

    public AlertDialog dialog;

    public PayOrder payInfo;

    public Activity activity;

    public PayInfoView payInfoView;

    public PayTypeDialog payTypeView;

    public NoScrollViewPager pager;

    public CouponPagerAdapter pagerAdapter;

    public ImageView exitButton;

    public ImageView backButton;

    public CouponDialog couponView;

    public Button submitButton;

    /**
     * Pay-type codes, sent as "pt" and matched in startPayment and PayInfoView.setPayType.
     */
    public static final int PAY_WECHAT = 26;
    public static final int PAY_ALIPAY = 2;
    public static final int PAY_MAYA = 27;

    /**
     * 0 means no pay type has been chosen, and onSubmit refuses to create an order while it stays
     * 0.
     */
    public int selectedPayType;

    /**
     * -1 means no coupon. Otherwise it is an index into the wallet's available coupons, passed
     * unchanged to createOrderWithCoupon.
     */
    public int selectedCouponIndex = -1;

    /**
     * Maps a list position (0, 1, 2 and so on, in order) to a pay type.
     */
    public SparseIntArray payTypes;

    public PayDialog(Activity activity, PayOrder payInfo) {
        this.activity = activity;
        this.payInfo = payInfo;
        this.loadPayTypes();
    }

    /**
     * Builds payTypes from the game's paySort JSON array in server order, dropping 20, 22, 24 and
     * 25; for example "[2,20,26]" gives {0:2, 1:26}. A parse error keeps the types read so far. If
     * none remain, it falls back to PAY_ALIPAY then PAY_WECHAT. The last used type comes from
     * prefs and defaults to 0.
     */
    private void loadPayTypes() {
        payTypes = new SparseIntArray();
        GameInfo gameInfo = SdkContext.getInstance().getGameInfo();
        if (gameInfo != null && !TextUtils.isEmpty(gameInfo.paySort)) {
            try {
                JSONArray array = new JSONArray(gameInfo.paySort);
                for (int i = 0; i < array.length(); i ++) {
                    int type = array.getInt(i);
                    switch (type) {
                        case 20:
                        case 24:
                        case 22:
                        case 25:
                            break;
                        default:
                            payTypes.put(payTypes.size(), type);
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

        if(payTypes.size() == 0) {
            payTypes.put(0, PAY_ALIPAY);
            payTypes.put(1, PAY_WECHAT);
        }
        this.selectedPayType = LocalPrefs.getPayType(activity, 0);
    }


    /**
     * Must run after initViews, because initViews assigns both buttons at its end.
     */
    private void bindClickListeners() {
        this.exitButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);

    }

    public void show() {

        dialog = new AlertDialog.Builder(activity, ViewUtils.getStyleId(activity, "ch_base_style")).create();
        dialog.show();

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(ViewUtils.getLayoutId(activity, "cw_dialog_newpay"), null);

        // The dialog can't be cancelled by an outside touch or the back key, so the exit button is
        // the only way out before paying.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setContentView(view);
        initViews(view);
        bindClickListeners();
    }



    /**
     * Hands a created order to its payment channel, registering the order id with PayManager
     * first. Both channels close the loading view and this dialog before their flow starts.
     */
    private void startPayment(int payType, PayResult payResult) {
        final LoadingDialog2 loadView = new LoadingDialog2(activity, "正在支付");
        loadView.show();
        final String orderNo = payResult.orderNo;

        PayManager.setOrderId(orderNo);


        switch (payType) {
            case PAY_ALIPAY:
                loadView.dismiss();
                dismiss();
                // The price is passed as its float text, so 6.0 becomes "6.0".
                String price = "" + payInfo.price;
                new AlipayTask(activity, payInfo, price, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String payStatus) {
                        ToastUtil.show(activity, payStatus);
                        // Bit 0x20 of the report flags enables the GDTAction purchase event, which
                        // carries the amount in cents as the order request does.
                        if ((SdkContext.getInstance().getAccountInfo().getReportFlags() & 0x20) == 32) {
                            try {
                                JSONObject data = new JSONObject();
                                data.put("value", Math.round(payInfo.price * 100));
                                data.put("channel", "yyb");
                                GDTAction.logAction("PURCHASE", data);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if ((SdkContext.getInstance().getAccountInfo().getReportFlags() & 0x10) == 16) {
                            // The reported amount is the whole part of the price, with a minimum
                            // of 1: 0.5 gives 1 and 6.8 gives 6.
                            GameReportHelper.onEventPurchase(null,null,null,1,"alipay",null,true,(int)(payInfo.price)==0?1:(int)payInfo.price);
                        }
                        PayManager.onPayResult(orderNo, true);

                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        ToastUtil.show(activity, errMsg);
                        PayManager.onPayResult(errMsg, false);
                    }
                }, payResult).start();
                break;
            case PAY_WECHAT: {
                // get(0) is the token_id that PayApi places first for type 26. Unlike the
                // PAY_ALIPAY branch, no result callback is attached here.
                WechatPayment.pay(activity, payResult.params.get(0),payInfo.price);
                loadView.dismiss();
                dismiss();
                break;
            }
            default:
                // No payment is started for any other type: the order ends as failed.
                loadView.dismiss();
                dismiss();
                ToastUtil.show(activity, "支付失败");
                PayManager.onPayResult("支付失败", false);
                break;
        }
    }

    /**
     * Saves the chosen type so the next dialog preselects it, then creates the order using only
     * the selected coupon index (null couponId, amount 0).
     */
    private void createOrder() {
        LocalPrefs.setPayType(activity, this.selectedPayType);
        final LoadingDialog2 loadView = new LoadingDialog2(activity, "正在生成订单号");
        loadView.show();

        PayApi.createOrderWithCoupon(this.selectedPayType, this.selectedCouponIndex, payInfo, null, 0, new ResultCallback<PayResult>() {
            @Override
            public void onSuccess(PayResult result) {
                loadView.dismiss();

                // A result without an order number is reported as a failure, but the dialog stays
                // open so the user can try again.
                if (result == null || TextUtils.isEmpty(result.orderNo)) {
                    ToastUtil.show(activity, "支付失败：获取结果错误");
                } else {
                    // 订单已经支付成功了
                    if (result.isPaid()) {
                        // An order that is already paid skips the payment channel and is reported
                        // as successful with its order number.
                        dismiss();
                        ToastUtil.show(activity, "支付成功");
                        PayManager.onPayResult(result.orderNo, true);
                        return;
                    }

                    startPayment(selectedPayType, result);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // On error only the loading view closes; the pay dialog remains open for a retry.
                loadView.dismiss();
                ToastUtil.show(activity, errMsg);
            }
        });
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Cancelling by exit is reported to PayManager as a failed result.
        if(view == this.exitButton){
            this.dismiss();
            PayManager.onPayResult("支付取消", false);
        }else if(view == this.backButton){
            // Back always returns to the summary page; the page listener then hides the button.
            this.pager.setCurrentItem(0, true);
        }
    }

    /**
     * The order of pages in the list fixes the pager indices used elsewhere: 0 summary, 1 coupons,
     * 2 pay types. The buttons are looked up last, which is why bindClickListeners has to follow
     * this method.
     */
    private void initViews(View view) {
        this.pager = ViewUtils.findView(view, this.getResourceId("cw_dialog_pay_parent_pager"));
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The back button shows only on the coupon and pay-type pages.
                if(i == 0){
                    backButton.setVisibility(View.GONE);
                }else{
                    backButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        this.payInfoView = new PayInfoView(activity, payInfo, new PayInfoCallback() {
            @Override
            public void onSubmit() {
                // 0 is the "nothing chosen" default read from prefs.
                if (selectedPayType == 0) {
                    Toast.makeText(activity, "请选择支付方式", Toast.LENGTH_SHORT).show();
                } else {
                    createOrder();
                }
            }

            @Override
            public void showCouponPage() {
                pager.setCurrentItem(1, true);
            }

            @Override
            public void showPayTypePage() {
                pager.setCurrentItem(2, true);
            }

        });
        // Shows the label of the preselected type, or the prompt when it is 0.
        this.payInfoView.setPayType(this.selectedPayType);

        this.payTypeView = new PayTypeDialog(activity, payTypes, this.selectedPayType, new PayTypeSelectListener() {
            @Override
            public void onPayTypeSelected(int type) {
                selectedPayType = type;
                payInfoView.setPayType(type);
                pager.setCurrentItem(0, true);
            }
        });

        // CouponDialog reuses the pay-type listener interface, and the int it passes is a coupon
        // index.
        this.couponView = new CouponDialog(activity, new PayTypeSelectListener() {
            @Override
            public void onPayTypeSelected(int couponIndex) {
                selectedCouponIndex = couponIndex;
                payInfoView.setCouponValue(couponIndex);
                pager.setCurrentItem(0, true);
            }
        });

        List<View> list = new ArrayList<>();
        list.add(this.payInfoView.getView());
        list.add(this.couponView.getRootView());
        list.add(this.payTypeView.getRootView());

        this.pagerAdapter = new CouponPagerAdapter(list);
        this.pager.setAdapter(this.pagerAdapter);


        this.exitButton = ViewUtils.findView(view, this.getResourceId("ch_dialog_pay_exit"));
        this.backButton = ViewUtils.findView(view, this.getResourceId("ch_dialog_pay_goback"));
    }

    private int getResourceId(String str){
        return ViewUtils.getViewId(activity, str);
    }
}
