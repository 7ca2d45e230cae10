// Stand-in for xUtils' com.lidroid.xutils.BitmapUtils (the xUtils image library is not served):
// display(view, uri) downloads the image over HttpURLConnection (or reads a local file) on a
// background thread, keeps it in a memory cache and a size-bounded disk cache under the given
// directory, decodes it and, on the main looper, sets it on the view (ImageView content, other
// views' background) or hands it to the BitmapLoadCallBack.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BitmapUtils {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BitmapUtils");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** One memory cache per disk cache directory, shared by the instances built on it. */
    private static final Map<String, LruCache<String, Bitmap>> MEMORY_CACHES = new HashMap<String, LruCache<String, Bitmap>>();

    private final Context context;
    private final File diskCacheDir;
    private final long diskCacheSize;
    private final LruCache<String, Bitmap> memoryCache;
    private final BitmapDisplayConfig defaultDisplayConfig = new BitmapDisplayConfig();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int connectTimeout = 15000;
    private int readTimeout = 15000;

    public BitmapUtils(Context context, String diskCachePath, int memoryCacheSize, int diskCacheSize) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.diskCacheDir = new File(diskCachePath);
        this.diskCacheSize = diskCacheSize;
        synchronized (MEMORY_CACHES) {
            LruCache<String, Bitmap> cache = MEMORY_CACHES.get(diskCachePath);
            if (cache == null) {
                cache = new LruCache<String, Bitmap>(memoryCacheSize) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getRowBytes() * value.getHeight();
                    }
                };
                MEMORY_CACHES.put(diskCachePath, cache);
            }
            this.memoryCache = cache;
        }
    }

    public BitmapUtils configDefaultLoadingImage(int resId) {
        defaultDisplayConfig.setLoadingDrawable(context.getResources().getDrawable(resId));
        return this;
    }

    public BitmapUtils configDefaultLoadFailedImage(int resId) {
        defaultDisplayConfig.setLoadFailedDrawable(context.getResources().getDrawable(resId));
        return this;
    }

    public BitmapUtils configDefaultConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public BitmapUtils configDefaultReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public <T extends View> void display(T container, String uri) {
        display(container, uri, null);
    }

    public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
        if (TextUtils.isEmpty(uri)) {
            failed(container, uri, callBack);
            return;
        }
        Bitmap cached = memoryCache.get(uri);
        if (cached != null) {
            completed(container, uri, cached, BitmapLoadFrom.MEMORY_CACHE, callBack);
            return;
        }
        if (callBack == null && defaultDisplayConfig.getLoadingDrawable() != null) {
            setDrawable(container, defaultDisplayConfig.getLoadingDrawable());
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                BitmapLoadFrom from = BitmapLoadFrom.DISK_CACHE;
                Bitmap bitmap = null;
                try {
                    File file = cacheFile(uri);
                    if (!file.isFile()) {
                        from = BitmapLoadFrom.URI;
                        file = fetch(uri, file);
                    }
                    // The file is decoded at full size here, whereas xUtils BitmapUtils decodes a
                    // sampled-down bitmap bounded by the display config's maximum size.
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                } catch (IOException e) {
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                final BitmapLoadFrom loadFrom = from;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            failed(container, uri, callBack);
                        } else {
                            memoryCache.put(uri, result);
                            completed(container, uri, result, loadFrom, callBack);
                        }
                    }
                });
            }
        });
    }

    private <T extends View> void completed(T container, String uri, Bitmap bitmap, BitmapLoadFrom from,
            BitmapLoadCallBack<T> callBack) {
        // Only onLoadCompleted and onLoadFailed are ever called on the callback here, whereas
        // xUtils also calls its onPreLoad and onLoadStarted hooks around starting a load.
        if (callBack != null) {
            callBack.onLoadCompleted(container, uri, bitmap, defaultDisplayConfig, from);
        } else if (container instanceof ImageView) {
            ((ImageView) container).setImageBitmap(bitmap);
        } else if (container != null) {
            container.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    private <T extends View> void failed(T container, String uri, BitmapLoadCallBack<T> callBack) {
        Drawable failedDrawable = defaultDisplayConfig.getLoadFailedDrawable();
        if (callBack != null) {
            callBack.onLoadFailed(container, uri, failedDrawable);
        } else if (failedDrawable != null) {
            setDrawable(container, failedDrawable);
        }
    }

    private static void setDrawable(View container, Drawable drawable) {
        if (container instanceof ImageView) {
            ((ImageView) container).setImageDrawable(drawable);
        } else if (container != null) {
            container.setBackground(drawable);
        }
    }

    /**
     * A local path (or file:// uri) is read where it is; anything else is downloaded into the disk
     * cache file, after which the cache is trimmed to its size.
     */
    private File fetch(String uri, File cacheFile) throws IOException {
        if (uri.startsWith("file://")) {
            return new File(uri.substring("file://".length()));
        }
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            return new File(uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        try {
            if (connection.getResponseCode() >= 300) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            diskCacheDir.mkdirs();
            File partFile = new File(diskCacheDir, cacheFile.getName() + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!partFile.renameTo(cacheFile)) {
                partFile.delete();
                throw new IOException("cannot store " + cacheFile);
            }
        } finally {
            connection.disconnect();
        }
        trimDiskCache();
        return cacheFile;
    }

    private synchronized void trimDiskCache() {
        File[] files = diskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length - 1 && total > diskCacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File cacheFile(String uri) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            StringBuilder name = new StringBuilder();
            for (byte b : md5.digest(uri.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(diskCacheDir, name.toString());
        } catch (Exception e) {
            return new File(diskCacheDir, String.valueOf(uri.hashCode()));
        }
    }
}
