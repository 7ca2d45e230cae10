/*
 * Gathers SDK and game details into one multi-line text and shows it as a toast: SDK version,
 * package name, version name and code, the source init info, app id and app key. The version lines
 * are left out when the package lookup fails, and the source lines when SdkContext has no init
 * info.
 */
package com.elsavia.moduel.logout;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elsavia.local.SdkContext;
import com.elsavia.moduel.init.SourceInfo;
import com.elsavia.widget.ToastUtil;

/**
 * 显示SDK及游戏的基本信息
 * 
 */
public class DebugInfoHelper {

    public static void showDebugInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        SdkContext sdkContext = SdkContext.getInstance();
        sb.append("sdk版本(Juhe):" + sdkContext.getSdkVersion());

        sb.append("\n游戏包名:" + context.getPackageName());

        // Null when the lookup fails, so the version lines are then skipped.
        PackageInfo info = getPackageInfo(context);
        if (null != info) {
            sb.append("\n游戏版本Name:" + info.versionName);
            sb.append("\n游戏版本Code:" + info.versionCode);
        }

        // May be null before init has stored its result.
        SourceInfo initInfo = sdkContext.getInitInfo();
        if (null != initInfo) {
            sb.append("\nSourceId:" + initInfo.sourceId);
            sb.append("\nUserId:" + initInfo.userId);
            sb.append("\nSourceVersion:" + initInfo.version);
        }

        sb.append("\nAppId:" + sdkContext.getAppId());
        sb.append("\nAppKey:" + sdkContext.getAppKey());

        ToastUtil.show(context, sb.toString());
    }

    /**
	 * 获取游戏应用包信息
	 * 
	 * @return 应用包信息
	 */
	public static PackageInfo getPackageInfo(Context context) {
		// Stays null if the lookup throws; every exception is printed and swallowed, so callers
		// must check for null.
		PackageInfo pi = null;
		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			return pi;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}
}
