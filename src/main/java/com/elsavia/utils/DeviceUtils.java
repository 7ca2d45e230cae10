/*
 * Three groups of static helpers: reading the app's manifest meta-data, reading and writing keyed
 * values through SpHelper, and file work for the SDK's unpacked HTML pages and cache. Manifest
 * reads go through getMetaData, which returns null when the package info can't be read, and
 * callers then fall back to a default. The HTML and cache paths end in a separator so a file name
 * can be appended directly; nothing here creates those folders.
 */
package com.elsavia.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.elsavia.moduel.account.AccountInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 应用配置(AndroidManifest meta-data)、本地存储与文件相关工具
 */
public class DeviceUtils {

	/** meta-data: 上报开关位，0x10 AppLog，0x20 广点通 */
	public static final String REPORT_FLAGS_META_KEY = "CW_ReportFlags";
	/** meta-data: 游戏渠道 */
	public static final String CHANNEL_META_KEY = "CW_Channel";
	public static final String IDS_KEY = "ids_";
	public static final String DEVICE_NO_KEY = "device_no_";
	public static final String HTML_DIR_NAME = "cwsdk_html";
	public static final String CACHE_DIR_NAME = "cwsdk";

	/**
	 * 读取上报开关位，未配置时为0
	 */
	public static AccountInfo buildAccountInfo(Application application) {
		AccountInfo accountInfo = new AccountInfo();
		Bundle metaData = getMetaData(application);
		if (metaData != null) {
			// getInt returns the default 0 when the key is missing or holds a non-integer value;
			// e.g. 48 (0x30) turns on both bits.
			accountInfo.setReportFlags(metaData.getInt(REPORT_FLAGS_META_KEY, 0));
		}
		return accountInfo;
	}

	/**
	 * 游戏渠道，未配置时为null
	 */
	public static String getChannel(Context context) {
		Bundle metaData = getMetaData(context);
		// Read as an Object and turned into text, so a channel that the manifest stores as a
		// number, e.g. 1001, still comes back as "1001".
		if (metaData == null || metaData.get(CHANNEL_META_KEY) == null) {
			return null;
		}
		return String.valueOf(metaData.get(CHANNEL_META_KEY));
	}

	private static Bundle getMetaData(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the application declares no meta-data at all, and callers
			// treat that like a missing key.
			return info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			SdkLogger.logError("getMetaData:" + e.getMessage());
			return null;
		}
	}

	/**
	 * 已保存的广告标识，没有时为""
	 */
	public static String getStoredIds(Context context) {
		// Stored under IDS_KEY, and "" until saveIds has run.
		return SpHelper.getString(context, IDS_KEY, "");
	}

	public static void saveIds(Context context, String ids) {
		SpHelper.putString(context, IDS_KEY, ids);
	}

	/**
	 * 设备号按AppID分别保存，没有时为""
	 */
	public static String readDeviceNo(Context context, int appId) {
		// The key has the appId appended, e.g. "device_no_" + 12 gives "device_no_12", so each app
		// id keeps its own device number.
		return SpHelper.getString(context, DEVICE_NO_KEY + appId, "");
	}

	public static void writeDeviceNo(Context context, String deviceNo, int appId) {
		SpHelper.putString(context, DEVICE_NO_KEY + appId, deviceNo);
	}

	/**
	 * HTML解压目录，以分隔符结尾
	 */
	public static String getHtmlDir(Context context) {
		return context.getFilesDir().getAbsolutePath() + File.separator + HTML_DIR_NAME + File.separator;
	}

	/**
	 * SDK缓存目录，以分隔符结尾
	 */
	public static String getSdkCacheDir(Context context) {
		return context.getCacheDir().getAbsolutePath() + File.separator + CACHE_DIR_NAME + File.separator;
	}

	/**
	 * 保存图片的目录
	 */
	public static String getPictureDir(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// Null when external storage isn't available.
		return dir == null ? null : dir.getAbsolutePath();
	}

	/**
	 * 将assets中的zip文件解压到dir，zip内的路径原样保留
	 */
	public static void unzipAsset(Context context, String assetPath, String dir) throws IOException {
		ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(context.getAssets().open(assetPath)));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			// Entries are handled in stream order; a file's parent folders are made first, because
			// a zip need not list directory entries before their files.
			while ((entry = zipIn.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					int len;
					// read returns -1 at the end of the current entry, not of the whole archive,
					// so each file gets only its own bytes.
					while ((len = zipIn.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					// Each output stream is closed even if a write fails; the IOException then
					// reaches the caller, and files already written stay on disk.
					out.close();
				}
			}
		} finally {
			zipIn.close();
		}
	}

	/**
	 * 读取文本文件，读取失败时为null
	 */
	public static String readFile(String path) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined again with \n, so \r\n line endings become \n and a final
				// trailing newline is dropped.
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(line);
			}
			return sb.toString();
		} catch (IOException e) {
			SdkLogger.logError("readFile:" + e.getMessage());
			return null;
		} finally {
			if (reader != null) {
				try {
					// A failure while closing is ignored, because the content has already been
					// read by then.
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 删除文件或目录(含其中所有内容)
	 */
	public static void deleteFile(File file) {
		// Depth first: children are deleted before their folder, because File.delete removes only
		// empty directories.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * "file:///.../Login.html"得到"Login"
	 */
	public static String getFileNameFromUrl(String url) {
		String name = url;
		int end = name.indexOf('?');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		end = name.indexOf('#');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// dot > 0 leaves a name that starts with a dot, such as ".hidden", whole, and a name
		// without a dot comes back unchanged.
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		return name;
	}

	/**
	 * 找回账号页面返回的账号："...findAccountList.html?account=xxx"
	 */
	public static String parseAccountName(String url) {
		// getQueryParameter decodes the value and returns null when there is no account parameter.
		return Uri.parse(url).getQueryParameter("account");
	}
}
