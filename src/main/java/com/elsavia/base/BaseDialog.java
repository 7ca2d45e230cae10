/*
 * AlertDialog subclass that finds child views by resource name, turning the name into an id
 * through ViewUtils and casting the view to the type the caller expects.
 */
package com.elsavia.base;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.elsavia.utils.ViewUtils;

public class BaseDialog extends AlertDialog {

	public BaseDialog(Context context) {
		super(context);
	}

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public int resIdOf(String resName) {
		return ViewUtils.getViewId(getContext(), resName);
	}
	
	public <T extends View> T findView(int id) {
		return findViewById(id);
	}
	
	public <T extends View> T findViewByName(String name) {
		return findViewById(resIdOf(name));
	}
}
