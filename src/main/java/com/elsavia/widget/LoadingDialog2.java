/*
 * Wraps a platform Dialog built from a named style and layout. The one on screen is kept in the
 * static current field, so any code can close it without holding the instance.
 */
package com.elsavia.widget;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elsavia.utils.ViewUtils;

/**
 * Loading dialog. Only one is on screen at a time: show() makes it the current one (closing any
 * earlier one), and the static dismiss() closes the current one, so an instance's dismiss() call
 * closes it as well.
 */
public class LoadingDialog2 {

	public static LoadingDialog2 current;

	public Activity activity;
	public String text;
	public Dialog dialog;

	public LoadingDialog2(Activity activity, String text) {
		this.activity = activity;
		this.text = text;
	}

	/**
	 * Shows a loading dialog without text.
	 */
	public static void show(Activity activity) {
		new LoadingDialog2(activity, "").show();
	}

	public static void dismiss() {
		if (current != null) {
			current.dialog.dismiss();
			current = null;
		}
	}

	public void show() {
		// Closing the previous dialog first keeps current pointing at a single dialog. Calling
		// show twice on one instance builds a new Dialog and closes the old one.
		dismiss();
		dialog = new Dialog(activity, ViewUtils.getStyleId(activity, "ch_base_style"));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(ViewUtils.getLayoutId(activity, "cw_widget_loading"));
		TextView textView = dialog.findViewById(ViewUtils.getViewId(activity, "cw_loading_text"));
		// An empty or null text hides the label, which is how the static show(Activity) gives a
		// dialog with no text.
		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(text);
		}
		dialog.show();
		current = this;
	}
}
