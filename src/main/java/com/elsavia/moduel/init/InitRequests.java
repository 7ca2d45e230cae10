/*
 * Builds and sends the two blocking startup requests: SDK init, which stores server-supplied login
 * hints in SdkContext, and device activation reporting. Both attach SIM data, network type,
 * operator and the saved game channel as plan_id. Each returns only whether HttpHelper.postSync
 * succeeded.
 */
package com.elsavia.moduel.init;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.elsavia.http.HttpHelper;
import com.elsavia.http.RequestParams2;
import com.elsavia.http.RequestSyncResult;
import com.elsavia.local.LocalPrefs;
import com.elsavia.local.SdkContext;
import com.elsavia.utils.DeviceUtil;
import com.elsavia.utils.JsonUtils;
import com.elsavia.utils.NetworkUtils;

import org.json.JSONObject;

public class InitRequests {

	/**
	 * SDK初始化
	 */
	public static boolean initSdk(boolean hasAccounts) {
		Context context = SdkContext.getInstance().getContext();
		RequestParams2 rp = new RequestParams2();
		// 6 * 1000 = 6000 is passed to setTimeout. reportDeviceActive sets no timeout, so it keeps
		// whatever RequestParams2 uses by default.
		rp.setTimeout(6 * 1000);
		rp.setPassportUrl("sdk/init");
		rp.addSidAndGvParams(true, true);
		rp.addSimParams();
		rp.putParam("nw", NetworkUtils.getNetworkType(context));
		rp.putParam("no", DeviceUtil.getNetworkOperator(context));
		// ra inverts hasAccounts: true sends "0" and false sends "1".
		rp.putParam("ra", hasAccounts ? "0" : "1");
		rp.putParam("plan_id",LocalPrefs.getGameChannel(SdkContext.getInstance().getContext()));
		RequestSyncResult<JSONObject> request = HttpHelper.postSync(rp);
		if (request.isSuccess()) {
			JSONObject data = request.result;
			if (data != null) {
				String fastLoginAccount = JsonUtils.getUsername(data);
				SdkContext.getInstance().setFastLoginAccount(fastLoginAccount);
				String showBindMobile = data.optString("show_bind_mobile", "");
				// Only the exact string "1" turns the flag on. Any other value, or a missing
				// field, leaves the current SdkContext setting unchanged rather than clearing it.
				if (!TextUtils.isEmpty(showBindMobile) && "1".equals(showBindMobile)) {
					SdkContext.getInstance().setShowBindMobile(true);
				}
			}
			// Success is reported even when the body is null, and in that case no fast-login
			// account is stored.
			return true;
		}
		return false;
	}

	/**
	 * 上报设备信息
	 */
	public static boolean reportDeviceActive(String deviceNo) {
		Context context = SdkContext.getInstance().getContext();
		RequestParams2 rp = new RequestParams2();
		rp.setPassportUrl("stat/deviceActive");
		rp.addSimParams();
		rp.addReserved();
		rp.addSidAndGvParams(true, false);

		// add others
		rp.putParam("nw", NetworkUtils.getNetworkType(context));
		rp.putParam("no", DeviceUtil.getNetworkOperator(context));
		rp.putParam("dn", deviceNo);
		rp.putParam("mt", Build.MODEL);
		rp.putIntParam("sysv", Build.VERSION.SDK_INT);
		// The mac key carries the device token held in SdkContext, which resolveDeviceToken may
		// have taken from an IMEI, serial number, Android ID or MAC address.
		rp.putParam("mac", SdkContext.getInstance().getDeviceToken());
		rp.putParam("plan_id",LocalPrefs.getGameChannel(SdkContext.getInstance().getContext()));

		return HttpHelper.postSync(rp).isSuccess();
	}

}
