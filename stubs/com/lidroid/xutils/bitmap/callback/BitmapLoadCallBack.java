// Stand-in for xUtils' com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack: told on the main
// looper when BitmapUtils.display has the bitmap or could not load it; with a callback the
// bitmap is handed to it instead of being set on the view.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

/**
 * Unlike xUtils, there are no onPreLoad, onLoadStarted or onLoading hooks.
 */
public abstract class BitmapLoadCallBack<T extends View> {

    public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
            BitmapLoadFrom from);

    public abstract void onLoadFailed(T container, String uri, Drawable drawable);
}
