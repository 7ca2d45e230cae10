/*
 * Unpacks the HTML bundle stored under assets/CWSDK/Html into a per-device directory and checks
 * whether an earlier unpack is complete. The constructor takes the first asset name as the zip
 * name and publishes htmlDir + zipName + separator as the HTML root in SdkContext, so the root is
 * set before any unpacking. needsUnzip decides whether unzipAssetHtml has to run. It deletes a
 * first entry whose name differs from the zip name. Otherwise it checks the unpacked tree against
 * its version.txt manifest.
 */
package com.elsavia.local;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elsavia.api.CWException;
import com.elsavia.utils.DeviceUtils;
import com.elsavia.utils.SdkLogger;

import java.io.File;
import java.io.IOException;

public class HtmlAssetLoader {
    public static final String TAG = "b";
    public static final String HTML_ASSET_DIR = "CWSDK/Html";
    public static final String VERSION_FILE_NAME = "version.txt";
    public static final int NO_SPACE_CODE = 1;
    public Context context;
    public String htmlDir;
    public String zipName;

    public HtmlAssetLoader(Context context) {
        this.context = context;
        this.htmlDir = DeviceUtils.getHtmlDir(context);
        this.zipName = this.getHtmlZipName();
        SdkContext.getInstance().setHtmlRoot(this.htmlDir + this.zipName + File.separator);
    }

    private String getHtmlZipName() {
        try {
            // Only names[0] is used. A missing or empty asset folder makes this throw, and the
            // catch rethrows it as CWException, so construction fails.
            String[] names = this.context.getAssets().list(HTML_ASSET_DIR);
            File file = new File(names[0]);
            return file.getName();
        } catch (Exception e) {
            SdkLogger.logErrorScoped(TAG,"getHtmlZipName:" + e.getMessage());
            throw new CWException("assets目录下是否放置CWSDK/Html下的文件");
        }
    }

    /**
     * An absent or empty directory always needs a copy; otherwise the manifest check decides.
     */
    public boolean needsCopy(String rootPath) {
        File file = new File(rootPath);
        String[] list = file.list();
        if (list != null && list.length != 0) {
            return !this.isHtmlComplete(rootPath);
        } else {
            return true;
        }
    }

    public boolean needsUnzip() {
        boolean isCopy = true;
        // Only the first entry of htmlDir is examined. A name matching zipName is verified. Any
        // other name is deleted and isCopy stays true, so a new zip name forces a fresh unpack. An
        // absent or empty htmlDir also returns true.
        File file = new File(this.htmlDir);
        if (file.exists()) {
            String[] list = file.list();
            if (list != null && list.length != 0) {
                String fileName = list[0];
                if (fileName.compareTo(this.zipName) == 0) {
                    isCopy = this.needsCopy(this.htmlDir + this.zipName);
                } else {
                    File delFile = new File(this.htmlDir + fileName);
                    DeviceUtils.deleteFile(delFile);
                }
            }
        }

        return isCopy;
    }

    // Checks that every entry listed in version.txt exists and is non-empty.
    private boolean isHtmlComplete(String rootPath) {
        File file = new File(rootPath, "version.txt");
        if (file.exists()) {
            String[] children = this.readVersionEntries(file.getAbsolutePath());
            // An empty or unreadable manifest counts as incomplete.
            if (children == null) {
                return false;
            } else {
                int length = children.length;

                for(int i = 0; i < length; ++i) {
                    String child = children[i];
                    File childFile = new File(rootPath, child);
                    // A listed directory must hold its own version.txt and pass the same check
                    // recursively. A listed file must exist with a length above zero.
                    if (childFile.isDirectory()) {
                        if (!this.isHtmlComplete(childFile.getAbsolutePath())) {
                            return false;
                        }
                    } else if (!childFile.exists() || childFile.length() == 0L) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public int unzipAssetHtml() {
        try {
            SdkLogger.logDebugScoped(TAG,"copyAssetHtml unZip");
            DeviceUtils.unzipAsset(this.context, HTML_ASSET_DIR + File.separator + this.zipName, this.htmlDir);
            SdkLogger.logDebugScoped(TAG,"copyAssetHtml unZip end");
        } catch (IOException e) {
            SdkLogger.logErrorScoped(TAG,"copyAssetHtml:" + e.getMessage());
            Log.e("ch", "chcopyHtml " + e.getMessage());
            // Out-of-space failures return NO_SPACE_CODE. Any other IOException is logged and
            // still returns 0, the same value as success.
            if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                return NO_SPACE_CODE;
            }
        }

        return 0;
    }

    private String[] readVersionEntries(String path) {
        String content = DeviceUtils.readFile(path);
        if (!TextUtils.isEmpty(content)) {
            // Entries are comma-separated and used as given, so spaces around a comma become part
            // of the path.
            String[] list = content.split(",");
            if (list != null && list.length > 0) {
                return list;
            }
        }

        return null;
    }
}
