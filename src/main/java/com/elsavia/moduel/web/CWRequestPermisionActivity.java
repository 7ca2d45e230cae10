/*
 * Screen that holds the app until READ_PHONE_STATE and then WRITE_EXTERNAL_STORAGE are granted,
 * then reinitialises the SDK and closes. Each check that finds its permission missing starts a
 * Timer that asks for it every 100 ms and moves to the next step once it is granted; storage is
 * checked only after phone state passes. A denial reported to onRequestPermissionsResult cancels
 * that permission's timer and shows a dialog that leads to a settings screen. Returning from
 * settings lands in onActivityResult, which restarts the chain from phone state. Below Android 6.0
 * nothing is requested and the screen finishes at once.
 */
package com.elsavia.moduel.web;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elsavia.api.CWSdk;
import com.elsavia.base.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class CWRequestPermisionActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public Activity hostActivity;
    public Runnable pendingTask;
    /**
     * Set to this in onCreate; the settings launcher starts every screen through it.
     */
    public CWRequestPermisionActivity activityRef;
    public int retryCount;

    /**
     * Shared by both permission requests and every settings launch; onActivityResult rechecks
     * whatever code comes back.
     */
    public static final int REQUEST_CODE = 1;
    public String pendingPermission;

    /**
     * Each timer is replaced when its check starts polling, and cancelled on grant, on denial or
     * in onDestroy.
     */
    public Timer phoneStateTimer;
    public Timer storageTimer;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs before super and restarts from phone state whether or not the user changed anything
        // in settings.
        checkPhoneStatePermission();
        super.onActivityResult(requestCode, resultCode, data);
    }

    //创建透明的Activity来弹出授权
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activityRef = this;
        checkPhoneStatePermission();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are matched by index, so arrays of unequal length are ignored entirely.
        if (permissions.length == grantResults.length) {
            for (int i = 0; i < grantResults.length; i++) {
                Log.d("cytx", "onRequestPermissionsResult requestCode:" + requestCode + " permissions:" + permissions[i] + " grantResults:" + grantResults[i]);

                // Cancelling before the dialog stops the timer from asking again behind it. The
                // timer exists here because only its task issues these requests.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                        phoneStateTimer.cancel();
                        showPermissionDialog("设备信息权限");
                    }
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        storageTimer.cancel();
                        showPermissionDialog("存储空间权限");
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Polling stops with the screen.
        if (phoneStateTimer != null)
            phoneStateTimer.cancel();
        if (storageTimer != null)
            storageTimer.cancel();
        super.onDestroy();
    }

    //检测权限
    private void checkPhoneStatePermission() {

        Log.i("cytx", "check " + Manifest.permission.READ_PHONE_STATE);
        //先检测系统版本高低，如果是6.0系统，动态申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(CWRequestPermisionActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.i("cytx", "未授权,去授权 " + Manifest.permission.READ_PHONE_STATE);
                phoneStateTimer = new Timer();
                TimerTask timerTask = new TimerTask() {

                    @Override
                    public void run() {
                        Log.i("cytx", "check request permission result every 1s " + Manifest.permission.READ_PHONE_STATE);
                        // The request is repeated on every tick and the grant is read right after
                        // it. The first tick that sees PERMISSION_GRANTED cancels the timer and
                        // hands over to the storage check.
                        ActivityCompat.requestPermissions(CWRequestPermisionActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE);
                        int permission = ContextCompat.checkSelfPermission(CWRequestPermisionActivity.this, Manifest.permission.READ_PHONE_STATE);
                        if (permission == PackageManager.PERMISSION_GRANTED) {
                            Log.i("cytx", "request permission PERMISSION_GRANTED----------------------------------------------- " + Manifest.permission.READ_PHONE_STATE);
                            phoneStateTimer.cancel();
                            checkStoragePermission();
                        } else {
                            Log.i("cytx", "request permission PERMISSION not GRANTED " + Manifest.permission.READ_PHONE_STATE);
                        }
                    }
                };
                // Starts with no delay, then repeats every 100 ms until cancelled. A grant given
                // at 250 ms, for example, is seen on the tick at 300 ms.
                phoneStateTimer.schedule(timerTask, 0, 100);
            } else {
                Log.i("cytx", "已授权..." + Manifest.permission.READ_PHONE_STATE);
                // An existing grant goes straight to the next step, so with both permissions
                // already held the screen finishes without asking.
                checkStoragePermission();
            }
        } else {
            Log.d("cytx", "版本<=8.0");
            // Below Android 6.0 permissions are granted at install, so the SDK reinitialises
            // without asking.
            reInitAndFinish();
        }
    }

    private void checkStoragePermission() {

        Log.i("cytx", "check " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
        //先检测系统版本高低，如果是6.0系统，动态申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(CWRequestPermisionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.i("cytx", "未授权,去授权 " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                storageTimer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        //获取读写SD卡的权限
                        Log.i("cytx", "check request permission result every 1s " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        ActivityCompat.requestPermissions(CWRequestPermisionActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                        int permission = ContextCompat.checkSelfPermission(CWRequestPermisionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permission == PackageManager.PERMISSION_GRANTED) {
                            Log.i("cytx", "request permission PERMISSION_GRANTED----------------------------------------------- " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            // Cancelled before reInitAndFinish so that no later tick reinitialises
                            // the SDK a second time.
                            storageTimer.cancel();
                            reInitAndFinish();
                        } else {
                            Log.i("cytx", "request permission PERMISSION not GRANTED " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    }
                };
                // Same 100 ms polling as the phone-state step.
                storageTimer.schedule(timerTask, 0, 100);
            } else {
                Log.i("cytx", "已授权..." + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                reInitAndFinish();
            }
        } else {
            Log.d("cytx", "版本<=8.0");
            reInitAndFinish();
        }
    }

    /**
     * Last step of every path through the checks; CWSdk.reInit runs before finish.
     */
    private void reInitAndFinish() {
        CWSdk.reInit();
        this.finish();
    }


    //打开应用设置权限界面
    private void openAppPermissionSettings() {
        // Tries permission screens in turn. The first two are found by launch-intent lookup, where
        // null means the package is absent. The next three use explicit intents, where a failed
        // start moves on to the next. The system app-details screen is the last resort.
        try {
            Intent appIntent = activityRef.getPackageManager().getLaunchIntentForPackage("com.iqoo.secure");//vivo
            if (appIntent != null) {
                activityRef.startActivityForResult(appIntent, REQUEST_CODE);
            } else {
                appIntent = activityRef.getPackageManager().getLaunchIntentForPackage("com.oppo.safe");//oppo
                if (appIntent != null) {
                    activityRef.startActivityForResult(appIntent, REQUEST_CODE);
                } else {
                    Intent intent;
                    intent = new Intent("miui.intent.action.APP_PERM_EDITOR");//小米
                    intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
                    intent.putExtra("extra_pkgname", activityRef.getPackageName());
                    // startActivityForResult throws when no activity matches the intent, and that
                    // drives the fallback to the next screen.
                    try {
                        activityRef.startActivityForResult(intent, REQUEST_CODE);
                    } catch (Exception e) {
                        intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("packageName", activityRef.getPackageName());
                        try {
                            activityRef.startActivityForResult(intent, REQUEST_CODE);
                        } catch (Exception el) {
                            intent = new Intent();
                            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));
                            try {
                                activityRef.startActivityForResult(intent, REQUEST_CODE);
                            } catch (Exception err) {
                                intent = new Intent();
                                // GINGERBREAD and newer open the system app-details page for this
                                // package; FROYO and older use the InstalledAppDetails class with
                                // the package name as an extra.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", activityRef.getPackageName(), null));
                                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                    intent.putExtra("com.android.settings.ApplicationPkgName", activityRef.getPackageName());
                                }
                                // Every launch uses startActivityForResult in this task (a new
                                // task would answer at once), so each brings the user back
                                // through onActivityResult to a recheck.
                                activityRef.startActivityForResult(intent, REQUEST_CODE);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception escaping the chain, including one from the last start, is printed and
            // swallowed.
            e.printStackTrace();
        }
    }

    /**
     * 弹出权限设置提示对话框
     */
    private void showPermissionDialog(String message) {
        // The single button opens the settings chain. The message names the permission passed in,
        // for example 存储空间权限 for storage.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("权限申请");
        builder.setMessage("请在设置中开启" + message + ",以正常游戏。");
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppPermissionSettings();
            }
        });
        builder.show();
    }
}
