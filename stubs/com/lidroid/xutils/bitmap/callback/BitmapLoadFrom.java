// Stand-in for xUtils' com.lidroid.xutils.bitmap.callback.BitmapLoadFrom: where BitmapUtils found
// the image it hands to BitmapLoadCallBack.onLoadCompleted.
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
    MEMORY_CACHE, DISK_CACHE, URI
}
