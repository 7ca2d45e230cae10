// Stand-in for the host SDK's com.mirorix.sj.callinterfaceimpl.ActivityCallbackAdapter (the host
// SDK is not served): the activity events SJSDK forwards to a plug-in (setActivityCallback); each
// default notes the event in the host log.
package com.mirorix.sj.callinterfaceimpl;

import android.content.Intent;
import android.os.Bundle;

import com.mirorix.sj.log.Log;

public class ActivityCallbackAdapter {

    private static final String TAG = "SJSDK";

    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "activity onCreate " + savedInstanceState);
    }

    public void onPause() {
        Log.d(TAG, "activity onPause");
    }

    public void onResume() {
        Log.d(TAG, "activity onResume");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "activity onActivityResult " + requestCode + " " + resultCode + " " + data);
    }
}
