// Stand-in for the host SDK's com.mirorix.sj.view.LoadingDialog (the host SDK is not served): a
// plain non-cancelable dialog with a spinning progress bar, shown while an order is requested.
package com.mirorix.sj.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(new ProgressBar(activity));
    }
}
