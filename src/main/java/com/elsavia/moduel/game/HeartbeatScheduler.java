/*
 * Runs a periodic session check with AlarmManager: startHeartbeat registers one shared receiver
 * for the HEARTBEAT_ACTION broadcast and sets a one-shot alarm 5 minutes ahead. Each broadcast
 * makes the receiver refresh the token, possibly show a LogoutDialog from the reply, and set the
 * next alarm, so the chain repeats every 5 minutes. stopHeartbeat unregisters the receiver through
 * the context it is given and clears the static instance. A failed unregister is only logged.
 */
package com.elsavia.moduel.game;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.elsavia.http.ResultCallback;
import com.elsavia.local.LocalPrefs;
import com.elsavia.moduel.account.LogoutDialog;
import com.elsavia.utils.SdkLogger;

import java.util.Map;

public class HeartbeatScheduler {
    public static final String TAG = "b";
    public static final String HEARTBEAT_ACTION = "ch_game_heart";
    public static final int HEARTBEAT_REQUEST_CODE = 22;
    public static final int HEARTBEAT_INTERVAL_MINUTES = 5;
    public static final int RECONNECT_INTERVAL_MINUTES = 5;
    public static final int TOKEN_CHECK_INTERVAL_MINUTES = 5;

    public static void startHeartbeat(Context context) {
        // Stopping first keeps repeated starts from registering a second receiver; since stop
        // releases the instance, getInstance(true) then builds a fresh one.
        stopHeartbeat(context);
        context.registerReceiver(HeartbeatReceiver.getInstance(true), new IntentFilter(HEARTBEAT_ACTION));
        scheduleAlarm(context, HEARTBEAT_INTERVAL_MINUTES);
    }

    public static void stopHeartbeat(Context context) {
        HeartbeatReceiver receiver = HeartbeatReceiver.getInstance(false);
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                SdkLogger.logErrorScoped(TAG, "unregisterReceiver_err_" + e.getMessage());
            }
            HeartbeatReceiver.release();
        }
    }

    public static void scheduleNext(Context context, int delayMinutes) {
        scheduleAlarm(context, delayMinutes);
    }

    /**
     * Request code 22 and the fixed action make every call target the same pending intent, and
     * FLAG_CANCEL_CURRENT replaces it, so only the latest alarm fires.
     */
    public static void scheduleAlarm(Context context, int delayMinutes) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Android 12 refuses a pending intent that does not say whether it is mutable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, HEARTBEAT_REQUEST_CODE, new Intent(HEARTBEAT_ACTION), flags);
        // Minutes become milliseconds in long arithmetic, so 5 gives 300000 ms; RTC_WAKEUP counts
        // wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMinutes * 60 * 1000L, pendingIntent);
    }

    /**
     * Kept in a static field so stopHeartbeat can reach the registered object to unregister it.
     */
    public static class HeartbeatReceiver extends BroadcastReceiver {
        public static HeartbeatReceiver instance;

        public static synchronized HeartbeatReceiver getInstance(boolean createIfNull) {
            if (instance == null && createIfNull) {
                instance = new HeartbeatReceiver();
            }
            return instance;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with a non-empty action triggers a refresh and re-arms the alarm; the
            // registration filter limits delivery to HEARTBEAT_ACTION.
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                SdkLogger.logDebugScoped(TAG, "onReceive_");
                refreshSession(context, true);
                scheduleNext(context, HEARTBEAT_INTERVAL_MINUTES);
            }
        }

        /**
         * onReceive always passes true, so the refresh always runs there.
         */
        private void refreshSession(final Context context, boolean isManual) {
            if (isManual) {
                TokenRefresher.refreshToken(new ResultCallback<Map<String, String>>() {
                    @Override
                    public void onSuccess(Map<String, String> result) {
                        String timeOut = result.get("timeOut");
                        String txt = result.get("txt");
                        // A null, empty or "0" timeOut shows nothing. "1" shows the dialog with
                        // the extra true flag, skipped when LocalPrefs.isBoundTipsToday reports
                        // key "1" if txt contains the fixed substring, or key "2" otherwise. Any
                        // other value shows the dialog without that flag every time.
                        if (!TextUtils.isEmpty(timeOut) && !"0".equals(timeOut)) {
                            if ("1".equals(timeOut)) {
                                if (txt.contains("\u7d2f\u8ba1")) {
                                    if (!LocalPrefs.isBoundTipsToday(context, "1")) {
                                        new LogoutDialog(context, Integer.valueOf(timeOut).intValue(), txt, true).show();
                                    }
                                } else if (!LocalPrefs.isBoundTipsToday(context, "2")) {
                                    new LogoutDialog(context, Integer.valueOf(timeOut).intValue(), txt, true).show();
                                }
                            } else {
                                new LogoutDialog(context, Integer.valueOf(timeOut).intValue(), txt).show();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                    }
                });
            }
        }

        /**
         * Only clears the static reference; stopHeartbeat unregisters the receiver before calling
         * this.
         */
        public static synchronized void release() {
            if (instance != null) {
                instance = null;
            }
        }
    }
}
