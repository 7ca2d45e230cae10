/*
 * Reads metadata from APK files and starts their installation. readChannelVersion opens the APK as
 * a zip archive, finds the first entry whose name contains CWSDK/SourceInfo.xml, and passes it to
 * readSourceInfoValue, which parses it with InitXmlParser and returns SourceInfo.version. Every
 * failure on that path becomes 0. getApkVersionCode asks PackageManager about an archive that need
 * not be installed, and installApk hands a file path to the system installer.
 */
package com.elsavia.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.elsavia.moduel.init.SourceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * @Description 通过Apk获取相关信息
 */
public class ApkUtils {

	/**
	 * 读取Apk的渠道信息
	 * 
	 * @param dir	apk文件路径
	 * @return 渠道信息中的版本号，读取失败时为0
	 */
	public static float readChannelVersion(Context context, String dir) {
		ZipFile apkFile = null;
		try {
			// 读取apk文件
			apkFile = new ZipFile(dir);
			ZipEntry retEntry = null;
			ZipEntry entry;
			Enumeration<?> entries = apkFile.entries();
			while (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				String entryName = entry.getName();
				// The match uses contains, not equals, so an entry in any folder also matches,
				// such as "assets/CWSDK/SourceInfo.xml"; the break keeps the first match.
				if (entryName != null && entryName.contains("CWSDK/SourceInfo.xml")) {
					// 自定义数据在CWSDK/SourceInfo.xml文件中
					retEntry = entry;
					break;
				}
			}

			// Stays 0 when no matching entry exists, the same value returned on read errors.
			float value = 0;
			if (null != retEntry) {
				// 找到对应的数据，获取value
				value =  readSourceInfoValue(apkFile, retEntry);
			}
			
			// Returning inside try still runs the finally block, so the archive is closed on
			// success as well as on IOException.
			return value;
		} catch (IOException e) {
			// Apk文件读取错误
			e.printStackTrace();
		} finally {
			// 关闭Apk文件
			if (apkFile != null) {
				try {
					apkFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	
	/**
	 * 获取apk文件的版本号
	 */
	public static int getApkVersionCode(Context context, String apkName) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;

		/** PackageManager中有个方法可以获取没有安装apk的信息，在第二个参数上可以传递想获得的信息 **/
		packageInfo = pm.getPackageArchiveInfo(apkName, 0);
		// 0 when getPackageArchiveInfo returns null, for example for a missing or unparsable file.
		int versionCode = 0;
		if (packageInfo != null) {
			versionCode = packageInfo.versionCode;
		}

		return versionCode;
	}
	
	/**
	 * 调起系统安装界面安装apk
	 */
	public static void installApk(Context context, String fileName) {
		Uri uri = Uri.fromFile(new File(fileName));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed when context is not an Activity; starting an activity from such a context without
		// a new task fails.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri,"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 读取源信息内自定义字段数据
	 */
	public static float readSourceInfoValue(ZipFile zipFile, ZipEntry entry) {

		InputStream inputStream = null;
		SourceInfo sourceInfo = null;
		
		try {
			// Only this entry stream is closed here; the caller owns zipFile and closes it.
			inputStream = zipFile.getInputStream(entry);
			sourceInfo = InitXmlParser.parseInitInfo(inputStream);
			if(null != sourceInfo){
				return sourceInfo.version;
			}
		} catch (IOException e) {
			// Apk文件读取错误
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
				}
		}

		// Reached when the parser returns null or the read throws IOException.
		return 0;
	}
}
