/*
 * Builds a signed order request for the platform server and hands the returned order to the loaded
 * pay plugin. init must run before pay: it loads the plugin (using SimpleDefaultPay and clearing
 * isSup when none is returned) and creates the loading dialog owned by the SDK activity or its
 * parent. pay fills a parameter map from SJSDK state and the pay params, signs the sorted
 * non-empty fields with the app key appended, and posts the map to /pay/getOrderId. A good
 * response sets the order ID and extension on the params and calls the plugin; any failure hides
 * the dialog and reports code 13 to SJSDK.
 */
package com.mirorix.sj.plugin;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mirorix.ktdeviceutil.MiroRixDeviceUtil;
import com.mirorix.sj.RetrofitManager.KTBaseResponseModel;
import com.mirorix.sj.RetrofitManager.KTCSNetResponse;
import com.mirorix.sj.RetrofitManager.KTCSNetWorkManager;
import com.mirorix.sj.bean.SJPayParams;
import com.mirorix.sj.callinterface.IPay;
import com.mirorix.sj.download.SpUtils;
import com.mirorix.sj.log.Log;
import com.mirorix.sj.platform.SJSDK;
import com.mirorix.sj.pluginimpl.SimpleDefaultPay;
import com.mirorix.sj.utils.RSASignature;
import com.mirorix.sj.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 联运支付管理类
 */
public class SJPay {
    private IPay payPlugin;
    private boolean isSup = true;
    private LoadingDialog loadingDialog = null;
    private Activity activity;
    private static SJPay instance;
    private final String TAG;

    private SJPay() {
        TAG = "SJPay";
    }

    public static SJPay getInstance() {
        if(instance == null) {
            instance = new SJPay();
        }

        return instance;
    }

    /**
     * Produces the string that gets signed: entries sorted by key in String order, joined as
     * key=value with "&", skipping the "sign" key and any value that is null, empty or "0".
     * Example: {uid=u1, amount=0, appid=7} sorts to amount, appid, uid; amount is skipped, giving
     * "&appid=7&uid=u1" and then "appid=7&uid=u1" after the strip below.
     */
    private String getSignData(Map<String, String> paramsMap) {
        StringBuffer content = new StringBuffer();
        List<String> keys = new ArrayList<String>(paramsMap.keySet());
        Collections.sort(keys);

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            if ("sign".equals(key)) {
                continue;
            }
            String value = paramsMap.get(key);

            if(value == null || value.isEmpty() || value.equals("0")) {
                continue;
            }

            // The separator depends on the loop index, not on whether anything was appended yet,
            // so when the first key is skipped the string starts with "&".
            content.append((i == 0 ? "" : "&") + key + "=" + value);

        }

        String signStr = content.toString();

        // Removes that leading "&" left by a skipped first key.
        if (signStr.startsWith("&")) {
            signStr = signStr.substring(1);
        }

        signStr = signStr.trim();

        return signStr;
    }

    public void hideDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 插件初始化
     */
    public void init() {
        payPlugin = (IPay) PluginFactory.getInstance().initPlugin(2);

        // With no plugin from the factory, the default pay object is used so later calls still
        // have a target, and isSup is cleared.
        if (payPlugin == null) {
            payPlugin = new SimpleDefaultPay();
            isSup = false;
        }
        if(loadingDialog==null){
            // The dialog is owned by the parent of the SDK activity when there is one, otherwise
            // by the activity itself; showDialog checks this same activity before showing.
            activity=SJSDK.getInstance().getContext().getParent();
            if (activity == null)
                activity = SJSDK.getInstance().getContext();
            loadingDialog=new LoadingDialog(activity);
        }

    }

    /**
     * 判断插件的方法是否支持
     *
     * @param methodName 方法名
     * @return true/false
     */
    public boolean isSupport(String methodName) {
        Log.i("SJSDK","pay:::::::::::::::::::::::payPlugin::::::::::::::::2"+payPlugin);
        // Returns false until init has set a plugin.
        if (payPlugin == null) {
            return false;
        }
        return payPlugin.isSupportMethod(methodName);
    }

    /**
     * 支付接口，扩展字段为可传入游戏方需要处理的额外信息的字符串
     */
    public void pay(final SJPayParams payParams) {
        // Without init nothing happens and no result is reported.
        if (payPlugin == null) {
            return;
        }

        showDialog();
        Log.i("SJSDK", "SJPayParams=" + payParams.toString());
        Log.i("SJSDK", "pay time2" + System.currentTimeMillis());

        // Hides the dialog after three seconds on a separate thread, regardless of the request
        // below; error paths may hide it sooner.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
                hideDialog();
                Log.i("SJSDK", "pay time3"+System.currentTimeMillis());
            }
        }).start();

        Map<String, String> map = new HashMap<String, String>();
        map.put("pchannel",SJSDK.getInstance().getPChannel());
        map.put("appid", String.valueOf(SJSDK.getInstance().getAppID()));
        String key = SJSDK.getInstance().getAppKey();

        map.put("uid", SJSDK.getInstance().getSjUserID());
        map.put("sdkuid", SJSDK.getInstance().getSDKUserID());
        map.put("productID", payParams.getProductId());
        map.put("productName", payParams.getProductName());
        map.put("productDesc", payParams.getProductDesc());
        // The cast to int drops any fractional part of the price.
        map.put("amount", String.valueOf((int) payParams.getPrice()));
        map.put("roleID", payParams.getRoleId());
        map.put("roleName", payParams.getRoleName());
        map.put("zoneID", payParams.getZoneId());
        map.put("serverID", payParams.getServerId());
        map.put("serverName", payParams.getServerName());
        map.put("ext", payParams.getExtension());
        // sj_ext depends on the channel: "dangle" sends the SDK token, "leqi" a JSON object with
        // ip and role level, any other channel the SJ extension.
        if(SJSDK.getInstance().getPChannel().equals("dangle")){
            map.put("sj_ext",SJSDK.getInstance().getSdkToken());
        }else if ("leqi".equals(SJSDK.getInstance().getPChannel())) {
            Map<String, String> temp = new HashMap<>();
            temp.put("ip", SJSDK.getInstance().getNetIP());
            temp.put("level", payParams.getRoleLevel()+"");
            String extText= JSON.toJSONString(temp);
            android.util.Log.e("SJPay", "leqi json is : "+extText);
            map.put("sj_ext", extText);
        } else
            map.put("sj_ext", SJSDK.getInstance().getSjExtension());

        // The signature covers only the fields added so far; version, device, real_device, userip
        // and the channel fields are added after signing. The app key is appended to the sorted
        // string before RSA signing with the private key in UTF-8.
        String signContent = getSignData(map);
        signContent += key;
        String sign = RSASignature.sign(signContent, SJSDK.getInstance().getPrivateKey(), "UTF-8");
        map.put("sign", sign);
        map.put("version", SJSDK.getInstance().getVersion());
        map.put("device", MiroRixDeviceUtil.getDeviceID(SJSDK.getInstance().getContext()));
        map.put("real_device", MiroRixDeviceUtil.getIMEI(SJSDK.getInstance().getContext()));
        if(TextUtils.isEmpty(SJSDK.getInstance().getNetIP())) {
            map.put("userip", "0.0.0.1");
        }else{
            map.put("userip", SJSDK.getInstance().getNetIP());
        }
        // When a channel id is stored in preferences, level, currency_type and game_id are also
        // sent, the last two as "" when not stored.
        String channel_id=SpUtils.getInstance(SJSDK.getInstance().getContext()).getString("KSSDK_channel_id", "");
        if(!TextUtils.isEmpty(channel_id)){
            String currency_type=SpUtils.getInstance(SJSDK.getInstance().getContext()).getString("KSSDK_currency_type","");
            String game_id=SpUtils.getInstance(SJSDK.getInstance().getContext()).getString("KSSDK_game_id","");
            map.put("channel_id",channel_id);
            map.put("level", payParams.getRoleLevel()+"");
            map.put("currency_type", currency_type+"");
            map.put("game_id", game_id+"");
        }

        Log.i("SJPay", JSON.toJSONString(map));

        KTCSNetWorkManager.getnet().sendRequests("/pay/getOrderId", map, new KTCSNetResponse() {
            @Override
            public void onNetResponse(KTBaseResponseModel response) {

                Log.d(TAG, response.toString());
                // Only state 1 goes on to order handling; any other state reports 13 with the
                // state value.
                if (response.getState() == 1) {

                    try {
                        JSONObject data = new JSONObject(response.getData());
                        String version = SJSDK.getInstance().getVersion();

                        String orderID;
                        // With a version set, the order ID becomes orderID#version, e.g. "A100"
                        // and "2.1" give "A100#2.1". getString throws when orderID is missing,
                        // which lands in the catch; the versionless branch uses optString and
                        // yields "" instead.
                        if (version != null && !version.equals("")) {
                            orderID = data.getString("orderID") + "#" + version;
                        } else {
                            orderID = data.optString("orderID");
                        }

                        // A missing extension key throws and is reported as a failure through the
                        // catch.
                        String extension = data.getString("extension");
                        if (!TextUtils.isEmpty(SpUtils.getInstance(SJSDK.getInstance().getContext())
                                .getString("KSSDK_channel_id", ""))) {
                            String userip = data.getString("userip");
                            if(!TextUtils.isEmpty(userip)){
                                payParams.setExtension(userip);
                            }else{
                                payParams.setExtension("0.0.0.1");
                            }
                        }
                        payParams.setOrderID(orderID);
                        payParams.setSj_extension(extension);
                        // The plugin receives the params now carrying order ID and extension; the
                        // dialog stays up until the timer thread or a failure hides it.
                        payPlugin.pay(payParams);
                    } catch (Exception e) {
                        hideDialog();
                        SJSDK.getInstance().onPayResult(13, "pay fail Exception =" + e);
                        e.printStackTrace();
                    }
                } else {
                    hideDialog();
                    SJSDK.getInstance().onPayResult(13, "pay fail state =" + response.getState());
                }
            }

            @Override
            public void onNetResponseErr(String error) {
                // Network errors hide the dialog and report code 13.
                Log.d("SJSDK", "auth failed. the error is " + error);
                hideDialog();
                SJSDK.getInstance().onPayResult(13, "pay fail because of net error");
            }
        });
    }

    public void showDialog() {
        // loadingDialog and activity are both assigned in init, so the dialog shows only after
        // init and only while that activity is not finishing.
        if (loadingDialog != null&&!activity.isFinishing()) {
            loadingDialog.show();
        }else {
            return;
        }
    }

}
