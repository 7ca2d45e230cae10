/*
 * Drops clicks that arrive within 1000 ms of the last accepted one and passes the rest to
 * onSafeClick; lastClickTime changes only on accepted clicks, so rapid tapping does not extend the
 * wait.
 */
package com.elsavia.moduel.floatview;

import android.view.View;

import java.util.Calendar;

public abstract class NoDuplicateClickListener implements View.OnClickListener {
    public final static int CLICK_INTERVAL_MS = 1000;

    public long lastClickTime = 0;
    @Override
    public void onClick(View view) {
        long currentClickMs = Calendar.getInstance().getTimeInMillis();
        if ((currentClickMs - lastClickTime) > CLICK_INTERVAL_MS) {
            lastClickTime = currentClickMs;
            onSafeClick(view);
        }
    }

    public abstract void onSafeClick(View v);
}
