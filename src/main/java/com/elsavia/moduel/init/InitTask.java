/*
 * Runs SDK initialization at startup. start prepares SdkContext with the screen orientation and
 * executes the task. Its background step saves the channel, loads accounts and meta-data, resolves
 * device identifiers, prepares the HTML bundle and posts the init request. onPostExecute applies
 * the base class storage check and then runs the caller's Runnable.
 */
package com.elsavia.moduel.init;

import android.app.Activity;
import android.text.TextUtils;

import com.elsavia.local.LocalPrefs;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.phone.TimestampHolder;
import com.elsavia.utils.DeviceUtils;
import com.elsavia.utils.DelayTimer;

/**
 * Background task that runs the SDK initialization steps.
 */
public class InitTask extends InitTaskBase {

	public Runnable callback;

	public InitTask(Activity activity) {
		super(activity);
	}

	@Override
	public void onPreExecute() {
		TimestampHolder.resetTimestamp();
		resetState();
	}

	@Override
	public Object doInBackground() {
		// markStart is called before runInitSteps and waitRemaining after it, so the 2000L timer
		// spans the init steps themselves.
		DelayTimer delay = new DelayTimer(2000L);
		delay.markStart();

		runInitSteps();

		delay.waitRemaining();
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (callback != null)
			callback.run();
	}

	public static void start(Activity activity, int orientation, Runnable callback) {
		SdkContext.initWithOrientation(activity, orientation);
		InitTask task = new InitTask(activity);
		// The callback is set before execute so that onPostExecute can see it.
		task.setCallback(callback);
		task.execute();
	}

	private void resetState() {
	}

	private void setCallback(Runnable callback) {
		this.callback = callback;
	}

	private void runInitSteps() {
		// Must run first, because initDeviceNo and requestSdkInit read the saved channel back
		// as plan_id.
		saveChannel();
		// Accounts must be loaded before requestSdkInit, which sends whether any exist.
		loadSavedAccounts();
		// Meta-data must be loaded before initDeviceNo, which reads the app id that readMetaData
		// stores in SdkContext.
		loadMetaData();

		initDeviceToken();
		initDeviceNo();
		prepareHtmlZip();
		requestSdkInit();
	}

	private void requestSdkInit() {
		boolean hasAccounts = SdkContext.getInstance().hasLoginAccounts();
		InitRequests.initSdk(hasAccounts);
	}

	private void saveChannel() {
		String channel = DeviceUtils.getChannel(getActivity().getApplicationContext());
		String channelValue = TextUtils.isEmpty(channel) ? "0" : channel.trim();
		LocalPrefs.setGameChannel(getActivity().getApplicationContext(), channelValue);
	}
}
