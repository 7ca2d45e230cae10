/*
 * Activity base that finds views by resource name, resolved at run time through
 * ViewUtils.getViewId.
 */
package com.elsavia.base;

import android.app.Activity;
import android.view.View;

import com.elsavia.utils.ViewUtils;

public class BaseActivity extends Activity {

	public <T extends View> T findViewByName(String name) {
		return findViewById(ViewUtils.getViewId(this, name));
	}
}
