/*
 * Wraps the payment and wallet HTTP calls. Each static method builds a RequestParams2 with an
 * endpoint path, the login and device fields and its own request fields, then posts it through
 * HttpHelper and turns the reply into a value for the caller's ResultCallback. Order creation
 * returns a PayResult whose params list holds the fields a given pay type needs.
 * loadWalletAndCoupons has no callback; it replaces the wallet in SdkContext, which PayDialog and
 * PayInfoView later read by coupon index. Every caller callback may be null, and replies are then
 * dropped.
 */
package com.elsavia.moduel.pay;

import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elsavia.http.HttpHelper;
import com.elsavia.http.RequestParams2;
import com.elsavia.http.ResultCallback;
import com.elsavia.local.SdkContext;
import com.elsavia.utils.SdkLogger;

public class PayApi {

    public static final int DEFAULT_LIMIT = 10;

    /**
     * Sends the same request as checkCardInfo plus the amount field "oa" in cents. The price is
     * multiplied by 100 and rounded, so 0.99f, stored just under 0.99, still sends 99 rather than
     * 98.
     */
    public static void checkCardInfoWithAmount(int scene, float price, final ResultCallback<Map<String, String>> callback) {
        RequestParams2 params = new RequestParams2();
        params.setPassportUrl("user/checkCardInfo");
        params.addTokenAndUserIdParams();
        params.putIntParam("scene", scene);
        params.putIntParam("oa", Math.round(price * 100));

        HttpHelper.postMap(params, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> map) {
                // Each returned pair is logged, and then the map, which may be null, is passed on
                // unchanged.
                if (map != null) {
                    for (String key : map.keySet()
                         ) {
                        SdkLogger.logError("return" + key + ":" + map.get(key));
                    }
                }
                if (callback != null) {
                    callback.onSuccess(map);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Posts only the login fields and the scene to the same endpoint as checkCardInfoWithAmount,
     * and passes the reply map through as is, null included.
     */
    public static void checkCardInfo(int scene, final ResultCallback<Map<String, String>> callback) {
        RequestParams2 params = new RequestParams2();
        params.setPassportUrl("user/checkCardInfo");
        params.addTokenAndUserIdParams();
        params.putIntParam("scene", scene);

        HttpHelper.postMap(params, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> map) {
                if (map != null) {
                    for (String key : map.keySet()
                            ) {
                        SdkLogger.logError("return" + key + ":" + map.get(key));
                    }
                }
                if (callback != null) {
                    callback.onSuccess(map);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Requests a new order for payType and resolves it to a PayResult; the caller then starts the
     * matching payment from result.params. A coupon is attached only when couponId is non-empty,
     * sent as "cpc" with its amount in "cpa".
     */
    public static void createOrder(final int payType, PayOrder payInfo, String couponId, int couponAmount, final ResultCallback<PayResult> callback){
        RequestParams2 params = new RequestParams2();
        params.setPayUrl("pay/orderInfo");

        // These helpers add the login, SIM, session, game and device fields that this endpoint
        // shares with the other calls; the order fields follow them.
        params.addTokenAndUserIdParams();
        params.addSimParams();
        params.addSidAndGvParams(true, false);
        params.addGameParams();
        params.addDeviceNo();

        //商户渠道标识
        params.putParam("un", SdkContext.getInstance().getAccount());
        params.putParam("co", payInfo.couponCode);
        //支付方式
        params.putIntParam("pt", payType);
        //交易金额
        params.putIntParam("oa", Math.round(payInfo.price * 100));

        //游戏回调透传过来的参数
        params.putParam("ge", payInfo.extraInfo);

        params.putIntParam("gm", payInfo.count);
        //道具商品名
        params.putParam("gp", payInfo.productName);

        if (!TextUtils.isEmpty(couponId)){

            params.putParam("cpc", couponId);
            params.putIntParam("cpa", couponAmount);

        }

        HttpHelper.postMap(params, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> map) {
                if (map != null) {
                    // An order counts as created only when sdk_orderno is non-empty. A null map or
                    // a blank number falls through to the generic error.
                    String orderNo = map.get("sdk_orderno");
                    if (!TextUtils.isEmpty(orderNo)) {
                        PayResult result = new PayResult();
                        result.orderNo = orderNo;
                        result.payStatus = map.get("pay_status");
                        result.payAmount = map.get("pay_amt");

                        // This list is new and separate from the request params despite the name.
                        // Its order is fixed because callers index it by position: type 2 gets
                        // partner, seller, rsa_private and notify_url; type 23 or 26 gets a single
                        // token_id, read as get(0); any other type leaves it empty.
                        List<String> params = new ArrayList<>();
                        if (payType == 2) {
                            params.add(map.get("partner"));
                            params.add(map.get("seller"));
                            params.add(map.get("rsa_private"));
                            params.add(map.get("notify_url"));
                        } else if (payType == 23 || payType == 26) {
                            params.add(map.get("token_id"));
                        }

                        result.params = params;
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                        // Returning here keeps the success path from also reaching the error call
                        // that follows.
                        return;
                    }

                }
                // Calls this callback's own onError, so the caller gets error code 0 through the
                // same path as a transport failure.
                onError(0, "未知错误,接收参数失败(120)");
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Works like createOrder, plus couponIndex. A value of 0 or more picks that entry of the
     * wallet's available coupons and sends its id as "cpc"; -1 sends none. The index has to match
     * the wallet SdkContext holds at call time.
     */
    public static void createOrderWithCoupon(final int payType, int couponIndex, PayOrder payInfo, String couponId, int couponAmount, final ResultCallback<PayResult> callback){
        RequestParams2 params = new RequestParams2();
        params.setPayUrl("pay/orderInfo");

        params.addTokenAndUserIdParams();
        params.addSimParams();
        params.addSidAndGvParams(true, false);
        params.addGameParams();
        params.addDeviceNo();

        //商户渠道标识
        params.putParam("un", SdkContext.getInstance().getAccount());
        params.putParam("co", payInfo.couponCode);
        //支付方式
        params.putIntParam("pt", payType);
        //交易金额
        params.putIntParam("oa", Math.round(payInfo.price * 100));

        //游戏回调透传过来的参数
        params.putParam("ge", payInfo.extraInfo);

        params.putIntParam("gm", payInfo.count);
        //道具商品名
        params.putParam("gp", payInfo.productName);

        if (couponIndex >= 0){
            params.putParam("cpc", SdkContext.getInstance().getWallet().getAvailableCoupons().get(couponIndex).getId());
        }

        // A non-empty couponId is applied after the index lookup, so it replaces any "cpc" chosen
        // by index and also adds "cpa". PayDialog passes null here, which leaves only the index
        // path.
        if (!TextUtils.isEmpty(couponId)){

            params.putParam("cpc", couponId);
            params.putIntParam("cpa", couponAmount);

        }

        HttpHelper.postMap(params, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> map) {
                if (map != null) {
                    // Reply handling matches createOrder: a missing order number becomes error
                    // code 0, and otherwise a PayResult is built with the params for that pay
                    // type.
                    String orderNo = map.get("sdk_orderno");
                    if (!TextUtils.isEmpty(orderNo)) {
                        PayResult result = new PayResult();
                        result.orderNo = orderNo;
                        result.payStatus = map.get("pay_status");
                        result.payAmount = map.get("pay_amt");

                        List<String> params = new ArrayList<>();
                        if (payType == 2) {
                            params.add(map.get("partner"));
                            params.add(map.get("seller"));
                            params.add(map.get("rsa_private"));
                            params.add(map.get("notify_url"));
                        } else if (payType == 23 || payType == 26) {
                            params.add(map.get("token_id"));
                        }

                        result.params = params;
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                        return;
                    }

                }
                onError(0, "未知错误,接收参数失败(120)");
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Pays an existing order from an in-SDK balance. isChb chooses both the endpoint and the
     * amount key: "nc" for chb/payment or "ns" for silver/payment, each carrying value.
     */
    public static void requestPayment(boolean isChb, String orderNo, int value, final ResultCallback<String> callback) {
        RequestParams2 params = new RequestParams2();
        if (isChb) {
            params.setPayUrl("chb/payment");
        } else {
            params.setPayUrl("silver/payment");
        }

        params.addTokenAndUserIdParams();
        // 支付的订单号
        params.putParam("so", orderNo);
        // 支付的平台币数量
        if (isChb) {
            params.putIntParam("nc", value);
        } else {
            params.putIntParam("ns", value);
        }

        HttpHelper.postJson(params, new ResultCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (callback != null) {
                    // The reply body is not read, so success is reported with a null string.
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(int id, String msg) {
                if (callback != null) {
                    callback.onError(id, msg);
                }
            }

        });
    }

    /**
     * Fetches the balance and the coupon lists and builds a new PayCallback that replaces the
     * wallet in SdkContext. With notify set, a toast appears when the server lists more usable
     * coupons than the current wallet holds.
     */
    public static void loadWalletAndCoupons(final boolean notify) {
        RequestParams2 params = new RequestParams2();
        params.setPassportUrl("ucenter/myb");

        params.addTokenAndUserIdParams();
        params.addSimParams();

        params.putParam("un", SdkContext.getInstance().getAccount());

        HttpHelper.postJson(params, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                PayCallback wallet = new PayCallback();
                // optString yields an empty string when "myb" is absent, so the balance set here
                // is never null.
                String myb = json.optString("myb");
                wallet.setMyb(myb);
                // A section missing from the reply leaves that list unset on the new wallet rather
                // than empty.
                if (json.has("useful")) {
                    JSONArray jsonArray = json.optJSONArray("useful");
                    List<CouponModel> list = new ArrayList<>();
                    if (notify) {
                        // The count is compared against the wallet stored before this reply. With
                        // no stored wallet the count is 0, so even one usable coupon triggers the
                        // toast.
                        PayCallback current = SdkContext.getInstance().getWallet();
                        List<CouponModel> currentCoupons = current == null ? new ArrayList<CouponModel>() : current.getAvailableCoupons();
                        if (currentCoupons == null || jsonArray.length() > currentCoupons.size()) {
                            Toast.makeText(SdkContext.getInstance().getContext(), "恭喜你获得一张优惠券", Toast.LENGTH_SHORT).show();
                        }
                    }
                    for(int i = 0 ; i < jsonArray.length(); i ++){
                        // An entry that fails to read as an object is skipped, so the list can be
                        // shorter than the array and the later coupon indices shift down.
                        try{
                            JSONObject object = jsonArray.getJSONObject(i);
                            CouponModel model = new CouponModel();
                            // The type records which list a coupon came from: 0 usable, 1 used, 2
                            // expired. All three sections read the same fields.
                            model.setType(0);
                            model.setDesc(object.optString("desc"));
                            model.setExpireTime(object.optString("expire_time"));
                            model.setForm(object.optInt("form"));
                            model.setId(object.optString("id"));
                            model.setName(object.optString("name"));
                            model.setValue(object.optString("value"));
                            list.add(model);
                        }catch (Exception e){}
                    }
                    wallet.setUseful(list);
                }

                if (json.has("used")) {
                    List<CouponModel> list = new ArrayList<>();
                    JSONArray jsonArray = json.optJSONArray("used");
                    for(int i = 0 ; i < jsonArray.length(); i ++){
                        try{
                            JSONObject object = jsonArray.getJSONObject(i);
                            CouponModel model = new CouponModel();
                            model.setType(1);
                            model.setDesc(object.optString("desc"));
                            model.setExpireTime(object.optString("expire_time"));
                            model.setForm(object.optInt("form"));
                            model.setId(object.optString("id"));
                            model.setName(object.optString("name"));
                            model.setValue(object.optString("value"));
                            list.add(model);
                        }catch (Exception e){}
                    }
                    wallet.setUsed(list);
                }

                if (json.has("expired")) {
                    List<CouponModel> list = new ArrayList<>();
                    JSONArray jsonArray = json.optJSONArray("expired");
                    for(int i = 0 ; i < jsonArray.length(); i ++){
                        try{
                            JSONObject object = jsonArray.getJSONObject(i);
                            CouponModel model = new CouponModel();
                            model.setType(2);
                            model.setDesc(object.optString("desc"));
                            model.setExpireTime(object.optString("expire_time"));
                            model.setForm(object.optInt("form"));
                            model.setId(object.optString("id"));
                            model.setName(object.optString("name"));
                            model.setValue(object.optString("value"));
                            list.add(model);
                        }catch (Exception e){}
                    }
                    wallet.setExpired(list);
                }

                // The wallet is stored only after every section is parsed, so readers keep the old
                // wallet until a complete new one replaces it.
                SdkContext.getInstance().setWallet(wallet);
            }

            // Errors are ignored and the stored wallet stays as it was.
            @Override
            public void onError(int errCode, String errMsg) {

            }
        });
    }
}
