/*
 * Reloads SDK state for an account switch behind a loading dialog. It repeats the shared
 * InitTaskBase steps except saving the channel and sending the init request. Afterwards it
 * dismisses the dialog and calls the callback's finish.
 */
package com.elsavia.moduel.init;

import android.app.Activity;

import com.elsavia.api.SwitchAccountCallBack;
import com.elsavia.local.SdkContext;
import com.elsavia.widget.LoadingDialog2;

/**
 * Background task that reloads the SDK state when switching accounts.
 */
public class SwitchAccountTask extends InitTaskBase {

	public SwitchAccountCallBack callback;

	public SwitchAccountTask(Activity activity) {
		super(activity);
	}

	@Override
	public void onPreExecute() {
		LoadingDialog2.show(getActivity());
	}

	@Override
	public Object doInBackground() {
		loadSavedAccounts();
		loadMetaData();
		initDeviceToken();
		initDeviceNo();
		prepareHtmlZip();
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		super.onPostExecute(result);
		// Dismissal comes after the base storage check and before the callback, so the dialog is
		// already gone when finish runs.
		LoadingDialog2.dismiss();
		if (callback != null)
			callback.finish();

	}

	public static void start(Activity activity, SwitchAccountCallBack callback) {
		// Uses initContext rather than the orientation-taking variant that InitTask.start calls.
		SdkContext.initContext(activity);
		SwitchAccountTask task = new SwitchAccountTask(activity);
		task.setCallback(callback);
		task.execute();
	}

	public void setCallback(SwitchAccountCallBack callback) {
		this.callback = callback;
	}

}
