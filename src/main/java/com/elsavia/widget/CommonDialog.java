/*
 * Builds a prompt dialog from a style and a layout looked up by name through ViewUtils, and
 * exposes setters that fill its title, message and two buttons.
 */
package com.elsavia.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elsavia.utils.ViewUtils;

/**
 * Prompt dialog with a title, a message and up to two buttons. A button shows once its text and
 * listener are set.
 */
public class CommonDialog extends Dialog {

	public TextView titleView;
	public TextView messageView;
	public Button positiveButton;
	public Button negativeButton;

	public CommonDialog(Context context) {
		super(context, ViewUtils.getStyleId(context, "ch_base_style"));
		// Back presses do not close it, so a caller must call dismiss itself, for example from
		// inside a button listener.
		setCancelable(false);
		setContentView(ViewUtils.getLayoutId(context, "cw_widget_common_dialog"));
		titleView = findViewById(ViewUtils.getViewId(context, "cw_common_title"));
		messageView = findViewById(ViewUtils.getViewId(context, "cw_common_message"));
		positiveButton = findViewById(ViewUtils.getViewId(context, "cw_common_positive"));
		negativeButton = findViewById(ViewUtils.getViewId(context, "cw_common_negative"));
	}

	/**
	 * Does not call super, so the text goes to the layout's title view and the window title is
	 * left untouched.
	 */
	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		positiveButton.setText(text);
		positiveButton.setOnClickListener(listener);
		// Visibility is only ever raised here and never lowered, so once shown a button stays
		// visible for the dialog's life.
		positiveButton.setVisibility(View.VISIBLE);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		negativeButton.setText(text);
		negativeButton.setOnClickListener(listener);
		negativeButton.setVisibility(View.VISIBLE);
	}
}
