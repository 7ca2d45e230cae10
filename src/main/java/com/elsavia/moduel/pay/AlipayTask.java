/*
 * Runs one Alipay payment through the BackgroundTask steps. onPreExecute builds and signs payInfo,
 * doInBackground passes it to the billing service, and onPostExecute reads resultStatus from the
 * answer and maps it onto the callback. payInfo is the state handed from the first step to the
 * second.
 */
package com.elsavia.moduel.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.elsavia.base.BackgroundTask;
import com.elsavia.http.ResultCallback;
import com.elsavia.utils.CryptoUtils;

import java.net.URLEncoder;
import java.util.List;

import standin.AlipayBilling;

/**
 * Alipay payment (type 2): builds the order string from the order and the order answer's params
 * (partner, seller, RSA key, notify URL), signs it with the RSA key and hands it to the billing
 * service off the main thread. The callback gets the status text on the main thread: onSuccess
 * for a paid order, onError with the status code otherwise.
 */
public class AlipayTask extends BackgroundTask<String> {

    public Activity activity;
    public PayOrder payOrder;
    /** Price in yuan, as total_fee. */
    public String price;
    public ResultCallback<String> callback;
    public PayResult payResult;
    public String payInfo;

    public AlipayTask(Activity activity, PayOrder payOrder, String price, ResultCallback<String> callback, PayResult payResult) {
        this.activity = activity;
        this.payOrder = payOrder;
        this.price = price;
        this.callback = callback;
        this.payResult = payResult;
    }

    public void start() {
        execute();
    }

    @Override
    public void onPreExecute() {
        // params needs at least four entries, in the order partner, seller, RSA key, notify URL; a
        // shorter list throws IndexOutOfBoundsException here.
        List<String> params = payResult.params;
        // Every value is wrapped in double quotes and joined with &; this exact text is what gets
        // signed, so changing the order or the wording of any field changes the signature.
        String orderInfo = "partner=\"" + params.get(0) + "\""
                + "&seller_id=\"" + params.get(1) + "\""
                + "&out_trade_no=\"" + payResult.orderNo + "\""
                + "&subject=\"" + payOrder.productName + "\""
                + "&body=\"" + payOrder.description + "\""
                + "&total_fee=\"" + price + "\""
                + "&notify_url=\"" + params.get(3) + "\""
                + "&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\""
                + "&_input_charset=\"utf-8\""
                + "&it_b_pay=\"30m\"";
        // The signature covers orderInfo exactly as built above, before sign and sign_type are
        // appended.
        String sign = CryptoUtils.signWithRsa(orderInfo, params.get(2));
        try {
            // A null signature becomes an empty sign, and URL-encoding turns characters such as +
            // / = into %-escapes; if encoding fails, sign is empty and the payment still goes
            // ahead.
            sign = sign == null ? "" : URLEncoder.encode(sign, "UTF-8");
        } catch (Exception e) {
            sign = "";
        }
        payInfo = orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
    }

    @Override
    public String doInBackground() {
        // Runs off the main thread; the service's whole answer text becomes the input of
        // onPostExecute.
        return new AlipayBilling(activity).pay(payInfo);
    }

    @Override
    public void onPostExecute(String result) {
        // status is null when the answer is empty or has no resultStatus={...}; that case falls
        // through to the last branch.
        String status = readField(result, "resultStatus");
        if (callback == null)
            return;
        if ("9000".equals(status)) {
            callback.onSuccess("支付成功");
        } else if ("8000".equals(status)) {
            callback.onError(8000, "支付结果确认中");
        } else if ("6001".equals(status)) {
            callback.onError(6001, "支付取消");
        } else {
            // Other statuses keep their number as the code, e.g. "4000" gives onError(4000, ...);
            // a null or non-numeric status gives 0.
            int code = 0;
            try {
                code = Integer.parseInt(status);
            } catch (Exception e) {
                // not a number: code stays 0
            }
            callback.onError(code, "支付失败");
        }
    }

    /**
     * Reads name={value} out of the service's answer, null when absent.
     */
    private static String readField(String result, String name) {
        if (TextUtils.isEmpty(result))
            return null;
        // Example: for the answer resultStatus={9000};memo={} the key is found, and the text up to
        // the next } gives "9000"; the value always ends at the first } that follows.
        String key = name + "={";
        int start = result.indexOf(key);
        if (start < 0)
            return null;
        start += key.length();
        int end = result.indexOf("}", start);
        return end < 0 ? null : result.substring(start, end);
    }
}
