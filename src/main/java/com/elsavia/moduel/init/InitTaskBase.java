/*
 * Initialization steps shared by startup and account switching. Each public step reads device or
 * package data and writes it into the SdkContext singleton, so subclasses must keep their order.
 * loadMetaData stores the app id that initDeviceNo needs, and initDeviceNo reports any newly
 * generated device number through InitRequests. prepareHtmlZip is the only writer of
 * storageStatus.
 */
package com.elsavia.moduel.init;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.elsavia.api.CWException;
import com.elsavia.base.BackgroundTask;
import com.elsavia.local.HtmlAssetLoader;
import com.elsavia.local.SdkContext;
import com.elsavia.local.UserStore;
import com.elsavia.moduel.login.SavedAccount;
import com.elsavia.utils.DeviceUtil;
import com.elsavia.utils.DeviceUtils;
import com.elsavia.utils.InitXmlParser;
import com.elsavia.utils.SdkLogger;
import com.elsavia.widget.ToastUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Init steps shared by InitTask and SwitchAccountTask. storageStatus NO_SPACE_CODE from the
 * unzip triggers the low-storage toast.
 */
public abstract class InitTaskBase extends BackgroundTask<Object> {

	public static final String TAG = "c";
	public static final String APP_ID_META_KEY = "CW_AppID";
	public static final String APP_KEY_META_KEY = "CW_AppKey";
	public static final String SOURCE_INFO_PATH = "CWSDK/SourceInfo.xml";

	public Activity activity;
	public int storageStatus;

	public InitTaskBase(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Tries identifiers in a fixed order (IMEI, serial number, Android ID, then MAC address) and
	 * keeps the first non-empty one. If all of them are empty it returns null rather than an empty
	 * string.
	 */
	private String resolveDeviceToken() {
		String deviceToken = DeviceUtil.getImei(activity);
		if (TextUtils.isEmpty(deviceToken))
			deviceToken = DeviceUtil.getSerialNumber();

		if (TextUtils.isEmpty(deviceToken))
			deviceToken = DeviceUtil.getAndroidId();

		if (TextUtils.isEmpty(deviceToken))
			deviceToken = DeviceUtil.getMacAddress();

		if (TextUtils.isEmpty(deviceToken))
			deviceToken = null;
		return deviceToken;
	}

	@Override
	public void onPostExecute(Object result) {
		// The toast is skipped when the activity is already finishing.
		if (!activity.isFinishing() && storageStatus == HtmlAssetLoader.NO_SPACE_CODE) {
			ToastUtil.show(getContext(), "当前存储空间不足,可能引起运行不正常");
		}
	}

	public void prepareHtmlZip() {
		HtmlAssetLoader zipCopy = new HtmlAssetLoader(getContext());
		// Unzips only when needsUnzip is true. Otherwise storageStatus keeps its value, 0 for a
		// new task.
		if (zipCopy.needsUnzip()) {
			SdkLogger.logDebugScoped(TAG, "needCopyHtmlZip");
			storageStatus = zipCopy.unzipAssetHtml();
		} else {
			SdkLogger.logDebugScoped(TAG, "no needCopyHtmlZip");
		}
	}
	
	public Activity getActivity(){
		return activity;
	}
	
	public Context getContext() {
		return activity;
	}
	
	public void initDeviceNo() {
		// The stored number is looked up per app id, so this depends on loadMetaData having set
		// it.
		int appId = SdkContext.getInstance().getAppId();
		String deviceNo = DeviceUtils.readDeviceNo(getContext(), appId);

		// A stored number is reused. A new one is generated only when none was read for this
		// app id.
		if (TextUtils.isEmpty(deviceNo)) {
			deviceNo = DeviceUtil.generateDeviceNo(getContext());
			// saveDeviceNo persists the number only if the activation report succeeds. After a
			// failed report, SdkContext still gets this run's number, but the next run reads
			// nothing and generates and reports a fresh one.
			saveDeviceNo(deviceNo, appId);
		}

		SdkContext.getInstance().setDeviceNo(deviceNo);
		SdkLogger.logDebugScoped(TAG, "deviceNo:" + deviceNo);
	}

	public void loadSavedAccounts() {
		// Replaces the account list in SdkContext with whatever UserStore currently holds.
		List<SavedAccount> users = UserStore.listUsers(getContext());
		SdkContext.getInstance().setLoginAccounts(users);
	}

	public void loadMetaData() {
		String packageName = getContext().getPackageName();
		// readSourceInfo runs only if readMetaData did not throw. Any Exception from either is
		// logged and swallowed, so initialization continues without the missing values.
		try {
			readMetaData(getContext(), packageName);
			readSourceInfo(getContext());
		} catch (Exception e) {
			SdkLogger.logErrorScoped(TAG, "loadDataFromResource:" + e.getMessage() + "," + e.toString());
		}
	}

	public void initDeviceToken() {
		String deviceToken = resolveDeviceToken();
		// A null token leaves any token already in SdkContext in place.
		if (!TextUtils.isEmpty(deviceToken))
			SdkContext.getInstance().setDeviceToken(deviceToken);
	}

	private void saveDeviceNo(String deviceNo, int appId) {
		boolean result = InitRequests.reportDeviceActive(deviceNo);
		if (result)
			DeviceUtils.writeDeviceNo(getContext(), deviceNo, appId);
	}

	private void readMetaData(Context context, String packageName) throws PackageManager.NameNotFoundException {
		ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName,
				PackageManager.GET_META_DATA);
		// The meta-data value is turned into text and then parsed, so an integer 1001 and the
		// string "1001" both yield the id 1001.
		int appId = Integer.valueOf(String.valueOf(appInfo.metaData.get(APP_ID_META_KEY)));
		String appKey = String.valueOf(appInfo.metaData.get(APP_KEY_META_KEY));

		// An app id of 0 or an empty key aborts with CWException before anything is written to
		// SdkContext.
		if (appId == 0 || TextUtils.isEmpty(appKey))
			throw new CWException("Should configure AndroidManifest meta-data <CW_AppID> and <CW_AppKey>");

		SdkContext.getInstance().setAppKey(appKey);
		SdkContext.getInstance().setAppId(appId);
		SdkLogger.logDebugScoped(TAG, "read meta-data,CW_AppID:" + appId);
	}

	private void readSourceInfo(Context context) {
		InputStream inputStream = null;
		try {
			AssetManager assetManager = context.getAssets();
			inputStream = assetManager.open(SOURCE_INFO_PATH);

			// The parsed info is stored even when the parser returns null; in that case only the
			// log line is skipped.
			SourceInfo info = InitXmlParser.parseInitInfo(inputStream);
			SdkContext.getInstance().setInitInfo(info);
			if (info != null) {
				SdkLogger.logDebugScoped(TAG, "read SourceInfo.xml,UserId:" + info.userId + ", SourceId:"
						+ info.sourceId + ", Version:" + info.version);
			}
		} catch (IOException e) {
			// A missing or unreadable asset becomes a CWException that names the expected path.
			throw new CWException("Should put resource file(" + SOURCE_INFO_PATH
					+ ") in asset directory, and check the content!!!");
		} finally {
			// The stream is closed on every path. A failure while closing is ignored so that it
			// cannot replace the outcome of the read.
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
				}
		}
	}

}
