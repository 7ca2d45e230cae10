/*
 * Handles the web view's full-screen video requests by swapping visibility between the page view
 * and the video layout. onShowCustomView and onHideCustomView form a pair around videoView, which
 * is non-null exactly while a video shows. handleBackPressed uses that state to close the video,
 * and the listener is told on each change.
 */
package com.elsavia.widget;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video in the video layout: while it plays, the page view is hidden,
 * the video view fills the video layout and the listener is told to go full screen. The loading
 * view is what shows while the video buffers.
 */
public class FullscreenChromeClient extends WebChromeClient {

	public interface FullscreenListener {
		void setFullscreen(boolean fullscreen);
	}

	public View activityNonVideoView;
	public ViewGroup activityVideoView;
	public View loadingView;
	public VideoEnabledWebView webView;

	public FullscreenListener fullscreenListener;
	/**
	 * Set together with videoViewCallback in onShowCustomView and cleared together with it in
	 * onHideCustomView.
	 */
	public View videoView;
	public CustomViewCallback videoViewCallback;

	public FullscreenChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
		this.activityNonVideoView = activityNonVideoView;
		this.activityVideoView = activityVideoView;
		this.loadingView = loadingView;
		this.webView = webView;
	}

	public void setFullscreenListener(FullscreenListener listener) {
		this.fullscreenListener = listener;
	}

	public boolean isVideoFullscreen() {
		return videoView != null;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		if (videoView != null) {
			// Only one video at a time: the new one is refused.
			callback.onCustomViewHidden();
			return;
		}
		videoView = view;
		videoViewCallback = callback;

		// INVISIBLE rather than GONE keeps the page view's place in the layout while it is hidden.
		activityNonVideoView.setVisibility(View.INVISIBLE);
		activityVideoView.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activityVideoView.setVisibility(View.VISIBLE);

		if (fullscreenListener != null) {
			fullscreenListener.setFullscreen(true);
		}
	}

	@Override
	public void onHideCustomView() {
		if (videoView == null) {
			return;
		}
		activityVideoView.setVisibility(View.INVISIBLE);
		activityVideoView.removeView(videoView);
		activityNonVideoView.setVisibility(View.VISIBLE);

		// The fields are cleared before the callback runs, so a call back into this method during
		// onCustomViewHidden finds no video and returns early.
		CustomViewCallback callback = videoViewCallback;
		videoView = null;
		videoViewCallback = null;
		if (callback != null) {
			callback.onCustomViewHidden();
		}

		if (fullscreenListener != null) {
			fullscreenListener.setFullscreen(false);
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		// Made visible each time it is handed out; nothing in this class hides it again.
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
		return loadingView;
	}

	/**
	 * Leaves a full-screen video. True when one was showing and is now closed.
	 */
	public boolean handleBackPressed() {
		if (isVideoFullscreen()) {
			onHideCustomView();
			return true;
		}
		return false;
	}

	/**
	 * File inputs on old platforms. Without a chooser the page gets no file.
	 */
	@Override
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		// The callback is always answered, with null, so the page's request is never left waiting.
		uploadMsg.onReceiveValue(null);
	}
}
