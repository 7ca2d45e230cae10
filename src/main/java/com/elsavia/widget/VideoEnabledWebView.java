/*
 * Adds nothing to WebView but a context-only constructor, so it is created in code rather than
 * inflated from a layout.
 */
package com.elsavia.widget;

import android.content.Context;
import android.webkit.WebView;

/**
 * The SDK's web view. Its pages' full-screen video is shown by FullscreenChromeClient, which is
 * built around this view.
 */
public class VideoEnabledWebView extends WebView {

	public VideoEnabledWebView(Context context) {
		super(context);
	}
}
