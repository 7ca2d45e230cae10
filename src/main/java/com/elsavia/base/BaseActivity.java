package com.elsavia.base;

import android.app.Activity;
import android.view.View;

import com.elsavia.utils.ViewUtils;

public class BaseActivity extends Activity {

	@SuppressWarnings("unchecked")
	public <T extends View> T findViewByName(String name) {
		return (T) findViewById(ViewUtils.getViewId(this, name));
	}
}
