/*
 * Loads remote images into views, measures remote images, and saves a view's rendered content as a
 * PNG registered in the device gallery, all through xUtils BitmapUtils and MediaStore. Every
 * loader comes from createBitmapUtils, so each call builds a new instance sharing one cache
 * directory and the 10 MB memory and disk limits. saveViewAsImage writes a local file and inserts
 * it into MediaStore, then maps the returned content URI back to a file path through
 * resolveImagePath and queryMediaColumns.
 */
package com.elsavia.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elsavia.http.ResultCallback;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageUtils {

	public final static int MEMORY_CACHE_BYTES = 10 * 1024 * 1024;
	public final static int DISK_CACHE_BYTES = 10 * 1024 * 1024;
	public static void displayImage(Context context, View imageView, String uri, int defImage) {
		createBitmapUtils(context, defImage).display(imageView, uri);
	}
	
	/**
	 * Measures a remote image by loading it into a throwaway ImageView that is never shown; the
	 * callback receives width then height as strings, scaled by screen density.
	 */
	public static void loadImageSize(final Context context, String uri, final ResultCallback<List<String>> callback) {
		BitmapUtils utils = createBitmapUtils(context, 0);
		// These 3000 ms connect and read timeouts apply only to this loader, since each call
		// builds its own instance.
		utils.configDefaultConnectTimeout(3000);
		utils.configDefaultReadTimeout(3000);
		utils.display(new ImageView(context), uri, new BitmapLoadCallBack<View>() {

			@Override
			public void onLoadCompleted(View view, String url, Bitmap bitmap, BitmapDisplayConfig config,
					BitmapLoadFrom from) {
				// A null or zero-width bitmap reports neither success nor error, so in that case
				// the callback is never invoked.
				if (callback != null && bitmap != null && bitmap.getWidth() > 0) {
					// A 100 px wide bitmap at density 2.0 reports "200", at density 1.5 "150".
					float density = context.getResources().getDisplayMetrics().density;
					List<String> result = new ArrayList<String>();
					result.add((int) (bitmap.getWidth() * density)  + "");
					result.add((int) (bitmap.getHeight() * density) + "");
					callback.onSuccess(result);
				}
			}

			@Override
			public void onLoadFailed(View view, String url, Drawable drawable) {
				if (callback != null) {
					callback.onError(0, null);
				}
			}
		});
	}
	
	public static BitmapUtils createBitmapUtils(Context context, int defImage) {
		BitmapUtils mBitmapUtils = new BitmapUtils(context, DeviceUtils.getSdkCacheDir(context) + "ad/", MEMORY_CACHE_BYTES, DISK_CACHE_BYTES);
		// A defImage of 0 or less leaves xUtils' own loading and failure drawables in place; a
		// positive value is used as the resource id for both.
		if (defImage > 0) {
			mBitmapUtils.configDefaultLoadFailedImage(defImage);
			mBitmapUtils.configDefaultLoadingImage(defImage);
		}
		return mBitmapUtils;
	}

	public static final String CROP_FILE_PREFIX = "CW_Crop_";
	public static final String PNG_SUFFIX = ".png";
	
	/**
	 * 保存展示视图为图片文件
	 */
	public static String saveViewAsImage(Context context, View view, String imageName) {
		// Writes the view's drawing cache as a PNG and inserts it into the media store, then
		// returns the gallery file path; it returns null when insertion or path lookup fails or
		// any exception is thrown.
		String imagePath = DeviceUtils.getPictureDir(context);
		File file = new File(imagePath, CROP_FILE_PREFIX + imageName + PNG_SUFFIX);
		String result = null;
		try {
			if (!file.exists()) {
				file.mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			} else {
				// 若已存在，先删除
				file.delete();
			}

			FileOutputStream out = null;
			out = new FileOutputStream(file);
			// The drawing cache must be enabled before getDrawingCache returns a bitmap, and it is
			// disabled again once the bitmap has been compressed.
			view.setDrawingCacheEnabled(true);
			Bitmap bmp = view.getDrawingCache();
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			view.setDrawingCacheEnabled(false);
			out.flush();
			out.close();
			
			ContentResolver cr = context.getContentResolver();
			// insertImage returns a content URI string rather than a file path, so
			// resolveImagePath converts it below.
			result = MediaStore.Images.Media.insertImage(cr, file.getAbsolutePath(), CROP_FILE_PREFIX + imageName + PNG_SUFFIX, imageName);
			
			result = resolveImagePath(context, result);
			if (!TextUtils.isEmpty(result)) {
				Uri uri = Uri.fromFile(new File(result));
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
				// Once the media store has its own copy at the resolved path, the temporary PNG
				// under the picture directory is removed.
				file.delete();  // 删除本地文件
			}
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the DATA (file path) and TITLE columns of the first row at uri; returns null when
	 * there is no row or the query throws, and the cursor is closed in every case.
	 */
	public static String[] queryMediaColumns(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			String[] queryKey = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE };
			cursor = context.getContentResolver().query(uri, queryKey, null, null, null);
			if (cursor.moveToFirst()) {
				return new String[] { cursor.getString(0), cursor.getString(1) };
			}
		} catch (Exception e) {
			SdkLogger.logError(e.getMessage() + "");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	public static String resolveImagePath(Context context, String v) {
		if (!TextUtils.isEmpty(v)) {
			Uri uri = Uri.parse(v);
			String[] args = queryMediaColumns(context, uri);
			if (args != null) {
				String path = args[0];
				String title = args[1];
				if (!TextUtils.isEmpty(path)) {
					return path;
				} 
			}
		} 
		return null;
	}
}
