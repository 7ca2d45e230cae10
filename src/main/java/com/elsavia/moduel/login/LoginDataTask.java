/*
 * Runs LoginApi.fastRegister as a BackgroundTask and passes the string it returns to the
 * callback's onSuccess. The task has no error path, so every outcome arrives through onSuccess,
 * and with a null callback the result is dropped.
 */
package com.elsavia.moduel.login;

import com.elsavia.base.BackgroundTask;
import com.elsavia.http.ResultCallback;
import com.elsavia.utils.SdkLogger;

public class LoginDataTask extends BackgroundTask<String> {
    public static final String TAG = "b";

    public ResultCallback<String> callback;

    public LoginDataTask(ResultCallback<String> callback) {
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public String doInBackground() {
        SdkLogger.logDebugScoped(TAG, "doInBackground");
        return LoginApi.fastRegister();
    }

    @Override
    public void onPostExecute(String message) {
        if (callback != null) {
            callback.onSuccess(message);
        }
    }

}
