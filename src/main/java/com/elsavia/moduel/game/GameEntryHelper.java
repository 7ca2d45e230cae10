/*
 * Wraps GameApi for the public callbacks. enterGame shows an optional loading dialog, reports the
 * entry action when the account's report flags ask for it, and on failure opens a retry dialog.
 * Retry calls enterGame again, while cancel goes through CWSdk.handleBackAction and calls
 * callback.exit only if that action exits. updateRole turns the level upload result into success
 * or failed.
 */
package com.elsavia.moduel.game;

import android.app.Activity;
import android.view.View;

import com.elsavia.api.CWSdk;
import com.elsavia.api.EnterGameCallBack;
import com.elsavia.api.ExitCallBack;
import com.elsavia.api.UpdateRoleCallBack;
import com.elsavia.http.ResultCallback;
import com.elsavia.local.SdkContext;
import com.elsavia.widget.CommonDialog;
import com.elsavia.widget.LoadingDialog2;
import com.qq.gdt.action.GDTAction;

public class GameEntryHelper {

	public static void enterGame(final Activity activity, final EnterGameCallBack callback, final boolean showLoading){
		if(showLoading){
			LoadingDialog2.show(activity);
		}
		// Both outcomes dismiss the loading dialog first when it was shown, so it never stays up
		// behind the callback or the error dialog.
		GameApi.enterGame(activity, new ResultCallback<String>() {
			@Override
			public void onSuccess(String result) {
				if(showLoading){
					LoadingDialog2.dismiss();
				}
				// report the enter-game action when flag 0x20 is set
				int flag = SdkContext.getInstance().getAccountInfo().getReportFlags();
				if((flag & 0x20)==0x20){
					GDTAction.logAction("ENTER_GAME");
				}
				if(callback != null){
					callback.success();
				}
			}
			@Override
			public void onError(int errorCode, String message) {
				if(showLoading){
					LoadingDialog2.dismiss();
				}
				showEnterGameError(activity, callback, errorCode, message);
			}
		});
	}
	
	public static void showEnterGameError(final Activity activity, final EnterGameCallBack callback, 
			int errorCode,  final String message){
		showEnterGameErrorDialog(activity, callback, errorCode, message);
	}
	
	public static void showEnterGameErrorDialog(final Activity activity, final EnterGameCallBack callback, 
			int errorCode,  final String message){
		final CommonDialog dialog = new CommonDialog(activity);
		dialog.show();
		dialog.setTitle("提示");
		dialog.setMessage("获取数据失败:"+message);
		dialog.setPositiveButton("重试", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Retry always shows the loading dialog, whatever the first call used, and reuses
				// the same callback, so repeated failures keep offering the dialog until success
				// or exit.
				enterGame(activity, callback, true);
			}
		});
		dialog.setNegativeButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CWSdk.handleBackAction(activity, new ExitCallBack() {
					@Override
					public void exit() {
						// The error dialog stays open unless exit() is called back.
						dialog.dismiss();
						if(callback!=null){
							callback.exit();
						}
					}
				});
			}
		});
	}
	
	public static void updateRole(final UpdateRoleCallBack callback){
		GameApi.uploadLevelUp(new ResultCallback<String>() {
			@Override
			public void onSuccess(String result) {
				if(callback!=null){
					callback.success();
				}
			}
			@Override
			public void onError(int errorCode, String message) {
				if(callback!=null){
					callback.failed(message);
				}
			}
		});
	}
}
