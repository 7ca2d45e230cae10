/*
 * An init task whose background step only blocks for 20 seconds and returns null, then hands off
 * to the base class's onPostExecute.
 */
package com.elsavia.moduel.account;

import android.app.Activity;

import com.elsavia.moduel.init.InitTaskBase;

public class SleepTask extends InitTaskBase {

    public SleepTask(Activity activity) {
        super(activity);
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public Object doInBackground() {
        try {
            Thread.sleep(20000L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
    }
}
