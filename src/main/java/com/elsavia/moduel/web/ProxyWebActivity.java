/*
 * Hosts one WebView screen whose behaviour is chosen by an integer page type passed in the
 * launching Intent. The static open helpers build that Intent. onCreate then reads it in
 * parseIntent, builds the views and WebView in initViews, and loadPage either does a plain load,
 * posts request parameters, or registers a JavaScript bridge first. ProxyWebViewClient intercepts
 * every navigation and routes it by URL prefix and page type. ProgressChromeClient drives the
 * progress bar and title and stores file-chooser callbacks, which onActivityResult later
 * completes. The shared state is pageType, url, fileName (the JavaScript name of the bridge
 * currently added), the two file callbacks and paused.
 */
package com.elsavia.moduel.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elsavia.base.BaseActivity;
import com.elsavia.http.HttpHelper;
import com.elsavia.http.RequestParams2;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.account.ContactHelper;
import com.elsavia.moduel.h5.BaseWebBridge;
import com.elsavia.moduel.h5.H5Storage;
import com.elsavia.moduel.login.LoginDialog;
import com.elsavia.moduel.login.UserInfo;
import com.elsavia.utils.DeviceUtils;
import com.elsavia.utils.NetworkUtils;
import com.elsavia.utils.SdkLogger;
import com.elsavia.utils.ViewUtils;
import com.elsavia.widget.FullscreenChromeClient;
import com.elsavia.widget.ToastUtil;
import com.elsavia.widget.VideoEnabledWebView;

import java.io.File;
import java.lang.reflect.Method;

public class ProxyWebActivity extends BaseActivity {
	public static final String TAG = ProxyWebActivity.class.getSimpleName();

	/**
	 * Intent extra keys, written by the static open helpers and read by parseIntent; a missing
	 * type reads as 0, which matches no TYPE_ constant and so takes the default branch of
	 * loadPage.
	 */
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_KEY = "extra";
	public static final String EXTRA_FILE_NAME = "file_name";

	/**
	 * Bound in initViews by looking up layout ids by name, except webView, which is created in
	 * code.
	 */
	public RelativeLayout titleBar, webContainer;
	public TextView titleText;
	public ProgressBar progressBar;
	public ProgressBar imageProgressBar;
	public VideoEnabledWebView webView;
	public ImageButton backButton;
	/**
	 * Kept so onBackPressed can let it leave fullscreen video before any history navigation.
	 */
	public ProgressChromeClient chromeClient;

	/**
	 * fileName is also the JavaScript global name of the bridge currently added to webView;
	 * onPageStarted and shouldOverrideUrlLoading keep it in step, and onDestroy removes that
	 * interface.
	 */
	public String url, fileName;
	/**
	 * pageType may be rewritten by parseIntent to TYPE_ACCOUNT_CENTER; it then steers loading,
	 * titles, link routing, back handling and reloading on resume.
	 */
	public int pageType, extra;
	public BaseWebBridge jsBridge;

	/**
	 * Page types carried in EXTRA_TYPE; any value not listed loads the same way as TYPE_URL in
	 * loadPage.
	 */
	public static final int TYPE_URL = 1;
	public static final int TYPE_LOCAL_FILE = 2;
	public static final int TYPE_USER_CENTER = 3;
	public static final int TYPE_ACCOUNT_CENTER = 4;
	public static final int TYPE_GIFT = 5;
	public static final int TYPE_PASSWORD = 7;
	public static final int TYPE_WAP_INDEX = 8;

	// 加载网页 关闭窗口标记，在网页端根据该标记关闭当前的网页
	public static final String URL_CLOSE_WINDOW = "https://passport-sdk.gamehost.example/sdk/closeWindow";
	/**
	 * Used as a prefix: parseIntent promotes matching URLs to TYPE_ACCOUNT_CENTER, and
	 * shouldOverrideUrlLoading keeps links under it in the same window.
	 */
	public static final String URL_ACCOUNT_CENTER = "https://passport-sdk.gamehost.example/account/accountCenter";
	/**
	 * These two are never loaded; shouldOverrideUrlLoading matches the first exactly and the
	 * second as a prefix, handles them natively, and closes the activity.
	 */
	public static final String URL_FORGET_PWD = "http://file/ForgetPwd.html";
	public static final String URL_FIND_ACCOUNT_LIST = "http://file/findAccountList.html";

	/**
	 * Only one is expected to be pending. The single-Uri form comes from the openFileChooser
	 * overloads and the array form from onShowFileChooser; onActivityResult completes whichever is
	 * set and clears it.
	 */
	public ValueCallback<Uri> fileCallback;
	public ValueCallback<Uri[]> fileCallbacks;
	public static final int REQUEST_FILE_CHOOSER = 10000;
	/**
	 * Set in onPause so onResume only resumes the WebView, and reloads the account center, after a
	 * real pause rather than on first start.
	 */
	public boolean paused = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before initViews, because the title and title-bar setup there read pageType and
		// url.
		parseIntent();
		setContentView(ViewUtils.getLayoutId(this, "cw_activity_proxy_web"));

		initViews();
		loadPage();
	}

	@SuppressLint("JavascriptInterface")
	private void loadPage() {
		// Wap index and gift pages get the JsInterface under the name "JSInterface", added before
		// loadUrl so the first page already sees it.
		if (pageType == TYPE_WAP_INDEX || pageType == TYPE_GIFT) {
			webView.addJavascriptInterface(new JsInterface(), "JSInterface");
			webView.loadUrl(url);
		} else if (pageType == TYPE_PASSWORD) {
			// Password pages send the URL plus a device number through HttpHelper instead of a
			// plain load.
			RequestParams2 params = new RequestParams2();
			params.setUrl(url);
			params.addDeviceNo();
			HttpHelper.postToWebView(webView, params);

		} else if (pageType == TYPE_USER_CENTER) {
			// User center pages add token, user id and the other session parameters before handing
			// the request to HttpHelper.
			RequestParams2 params = new RequestParams2();
			params.addTokenAndUserIdParams();
			params.addSidAndGvParams(true, false);
			params.addGameSiParam();
			params.setUrl(url);
			HttpHelper.postToWebView(webView, params);
		}else {
			if (pageType == TYPE_LOCAL_FILE) {
				// create may return null for a file name with no matching bridge; the page then
				// loads with no interface added.
				jsBridge = BaseWebBridge.create(fileName, this, webView);
				if (jsBridge != null)
					webView.addJavascriptInterface(jsBridge, fileName);
			}
			webView.loadUrl(url);
		}
	}

	/**
	 * Finishes when there is no Intent or the URL is empty. Any URL under URL_ACCOUNT_CENTER
	 * becomes TYPE_ACCOUNT_CENTER whatever type was passed; for example openUrl with such a URL
	 * arrives as 1 and leaves as 4.
	 */
	private void parseIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		pageType = intent.getIntExtra(EXTRA_TYPE, 0);
		url = intent.getStringExtra(EXTRA_URL);
		extra = intent.getIntExtra(EXTRA_KEY, 0);
		if (TextUtils.isEmpty(url)) {
			finish();
			return;
		}
		if (pageType == TYPE_LOCAL_FILE) {
			fileName = intent.getStringExtra(EXTRA_FILE_NAME);
		}
		if (url.startsWith(URL_ACCOUNT_CENTER)) {
			pageType = TYPE_ACCOUNT_CENTER;
		}

		SdkLogger.logDebugScoped(TAG, "initData_loadUrl_" + url + ", type_"
				+ pageType);
	}

	private void initViews() {
		titleBar = findViewByName("ch_web_title_bar");
		titleText = findViewByName("ch_web_title_tv");
		progressBar = findViewByName("ch_web_progress");
		webContainer = findViewByName("ch_web_layout");
		backButton = findViewByName("ch_web_title_back");
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		imageProgressBar = findViewByName("ch_web_progress_img");
		// Inserted at index 0 so it is drawn beneath the container's other children, such as the
		// progress bars.
		webView = new VideoEnabledWebView(this);
		webContainer.addView(webView, 0, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		ViewGroup videoContainer = findViewByName("ch_web_video_layout");
		View videoLoading = getLayoutInflater().inflate(
				ViewUtils.getLayoutId(this, "cw_view_loading_video"), null);

		// Init the chrome client for the web view
		FullscreenDownloadListener fullscreenDownloadListener = new FullscreenDownloadListener();
		webView.setDownloadListener(fullscreenDownloadListener);
		chromeClient = new ProgressChromeClient(webContainer, videoContainer,
				videoLoading, webView);
		chromeClient.setFullscreenListener(fullscreenDownloadListener);
		webView.setWebChromeClient(chromeClient);

		// Init the web view settings
		webView.setWebViewClient(new ProxyWebViewClient());
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollContainer(false);
		configureWebSettings(webView.getSettings());

		if (pageType == TYPE_GIFT) {
		} else if (pageType == TYPE_PASSWORD) {
			// Password pages get a fixed title at once; applyTitle also forces the same text once
			// pages report their titles.
			titleText.setText("手游中心");
		}

		hideTitleBarIfRequested();
	}

	/**
	 * Hides the title bar when the URL's query has title=1; for example "…?title=1" hides it,
	 * while title=0 or no title parameter keeps it. Parse failures are swallowed and leave the bar
	 * visible.
	 */
	private void hideTitleBarIfRequested() {
		try {
			Uri u = Uri.parse(url);
			if (u != null) {
				String v = u.getQueryParameter("title");
				if ("1".equals(v)) {
					titleBar.setVisibility(View.GONE);
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Handles only REQUEST_FILE_CHOOSER. The array callback takes precedence and goes to
	 * handleFileChooserResult. Otherwise the single callback receives the picked Uri, or null when
	 * cancelled or when no data came back, and is then cleared so a later result cannot deliver
	 * twice.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_FILE_CHOOSER) {
			if (fileCallback != null || fileCallbacks != null) {
				Uri result = intent == null || resultCode != RESULT_OK ? null
						: intent.getData();
				if (fileCallbacks != null) {
					handleFileChooserResult(requestCode, resultCode, intent);
				} else if (fileCallback != null) {
					fileCallback.onReceiveValue(result);
					fileCallback = null;
				}
			}
		}
	}

	/**
	 * Password pages close at once. Other pages let the chrome client leave fullscreen video
	 * first, then step back through history, except from a page whose URL contains Error.html,
	 * where back closes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (pageType == TYPE_PASSWORD) {
			super.onBackPressed();
		} else {
			if (chromeClient.handleBackPressed()) {
				return;
			}

			if (webView.canGoBack()) {
				if (!webView.getUrl().contains("Error.html")) {
					webView.goBack();
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	private boolean isSameHost(String target, String base) {
		if (TextUtils.isEmpty(target) || TextUtils.isEmpty(base)) {
			return false;
		}
		String targetHost = Uri.parse(target).getHost();
		String baseHost = Uri.parse(base).getHost();
		return targetHost != null && targetHost.equalsIgnoreCase(baseHost);
	}

	private boolean looksLikeUrl(String str) {
		return str.contains(".com") || str.contains(".cn")
				|| str.contains("www.") || str.contains("wap.")
				|| str.contains("gamehost.") || str.contains("http")
				|| str.contains("https");
	}

	/**
	 * Shows both bars on the first callback and hides them at 100. For user center pages the
	 * linear bar is made invisible on every call, while the image bar still shows until the page
	 * completes.
	 */
	private void updateProgress(int progress) {
		if (!progressBar.isShown()) {
			progressBar.setVisibility(View.VISIBLE);
			imageProgressBar.setVisibility(View.VISIBLE);
		}
		progressBar.setProgress(progress);
		if (progress == 100) {
			progressBar.setVisibility(View.INVISIBLE);
			imageProgressBar.setVisibility(View.GONE);
		}
		if (pageType == TYPE_USER_CENTER) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * User center and password pages always show the fixed title. For other pages an empty title,
	 * or one that looks like a URL, is ignored, so the bar keeps its previous text.
	 */
	private void applyTitle(String title) {
		if (pageType == TYPE_USER_CENTER || pageType == TYPE_PASSWORD) {
			title = "手游中心";
		}
		if (!TextUtils.isEmpty(title) && !looksLikeUrl(title)) {
			titleText.setText(title);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs only while webView is set and then nulls it, so a repeat call does nothing. The
		// named bridge is removed and the view detached from its container before the WebView is
		// cleared and destroyed; H5Storage is cleared last.
		if (webView != null) {
			if (!TextUtils.isEmpty(fileName)) {
				webView.removeJavascriptInterface(fileName);
			}
			webView.setVisibility(View.GONE);
			webContainer.removeView(webView);
			webView.clearHistory();
			webView.clearCache(true);
			webView.loadUrl("about:blank");
			webView.freeMemory();
			webView.destroy();
			webView = null;

			H5Storage.clearStorage();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;

		// Before Honeycomb the pause method is not public on WebView, so it is found and called by
		// reflection; failures are only printed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			webView.onPause();
		else {
			try {
				Method method = webView.getClass().getMethod("onPause");
				method.invoke(webView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Without a network only a toast is shown and paused stays true, so the WebView resumes on
		// the first later onResume that has a network.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ToastUtil.show(this, "请检查您当前的网络");
		} else {
			if (paused) {
				paused = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					webView.onResume();
				} else {
					try {
						Method method = webView.getClass().getMethod("onResume");
						method.invoke(webView);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The account center reloads after every real pause so it shows current data.
				if (pageType == TYPE_ACCOUNT_CENTER) {
					webView.reload();
				}
			}

		}

	}

	/**
	 * Decides how each page load and navigation is handled; all its decisions read and update the
	 * activity's shared state.
	 */
	public class ProxyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Re-applies the title once loading ends, in case no separate title callback arrived.
			String title = view.getTitle();
			applyTitle(title);
		}

		@SuppressLint("JavascriptInterface")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			SdkLogger.logDebugScoped(TAG, "onPageStarted_" + url);
			// When a local page whose name differs from fileName starts loading, the old bridge is
			// removed and the new one is added. The URL is loaded again because an added interface
			// only takes effect on the next load. fileName changes only when a bridge was created.
			if (!TextUtils.isEmpty(url) && url.startsWith("file:///")) {
				String tmpFileName = DeviceUtils.getFileNameFromUrl(url);

				if (!TextUtils.isEmpty(tmpFileName)) {
					if (!tmpFileName.equals(fileName)) {
						if (!TextUtils.isEmpty(fileName)) {
							webView.removeJavascriptInterface(
									fileName);
						}

						SdkLogger.logDebugScoped(TAG,
								"onPageStarted_localFileName_" + fileName
										+ ", tmpFileName_" + tmpFileName);

						BaseWebBridge bridge = BaseWebBridge.create(tmpFileName,
								ProxyWebActivity.this, webView);

						if (bridge != null) {
							webView.addJavascriptInterface(bridge,
									tmpFileName);
							webView.loadUrl(url);
							fileName = tmpFileName;
						}
					}
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			if (!TextUtils.isEmpty(failingUrl)
					&& failingUrl.startsWith("file:///")) {
				// For a failing local file, a missing or empty file gets the generic error toast;
				// otherwise a toast appears only when there is no network.
				if (!new File(Uri.parse(failingUrl).getPath()).exists()
						|| new File(Uri.parse(failingUrl).getPath()).length() == 0) {
					ToastUtil.show(getApplicationContext(), "未知错误,请您重新进入游戏重试");
				} else {
					if (!NetworkUtils.isNetworkAvailable(ProxyWebActivity.this)) {
						ToastUtil.show(ProxyWebActivity.this, "请检查您当前的网络");
					}
				}
			}

			// The Error.html page under the html root replaces the failed page when that file
			// exists and is not empty; onBackPressed checks for this page.
			String path = SdkContext.getInstance().getHtmlRoot() +
					"Error.html";
			if (new File(path).exists() && new File(path).length() > 0) {
				view.loadUrl("file:///" + path);
			}
		}

		/**
		 * Every certificate error cancels the load, so the page is not shown.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// 当load ssl时发生错误的时候就会回调该方法
			handler.cancel();
		}

		/**
		 * Always returns true, so the WebView never navigates by itself; each branch that keeps
		 * the user here loads the URL explicitly with view.loadUrl.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			SdkLogger.logDebugScoped(TAG, "shouldOverrideUrlLoading_" + url);

			if (!NetworkUtils.isNetworkAvailable(ProxyWebActivity.this)) {
				ToastUtil.show(ProxyWebActivity.this, "请检查您当前的网络");
			}

			if (URL_FORGET_PWD.equals(url)) {
				// Opens the bundled ForgetPwd page as a new local file activity and closes this
				// one.
				ProxyWebActivity.openLocalPage(ProxyWebActivity.this, "ForgetPwd");
				finish();
			} else if (url.startsWith(URL_FIND_ACCOUNT_LIST)) {
				// The account name parsed from the URL is handed once to the static listener,
				// which is then cleared so it cannot fire again.
				String accountName = DeviceUtils.parseAccountName(url);
				LoginDialog.PwdListener pwdListener = LoginDialog.sPwdListener;
				if (pwdListener != null) {
					pwdListener.onResult(accountName);
					LoginDialog.sPwdListener = null;
				}
				finish();
			} else if (url.startsWith("file:///")) {
				String tmpFileName = DeviceUtils.getFileNameFromUrl(url);
				if (!TextUtils.isEmpty(tmpFileName)) {
					if (!tmpFileName.equals(fileName)) {
						if (!TextUtils.isEmpty(fileName)) {
							webView.removeJavascriptInterface(
									fileName);
						}
						BaseWebBridge bridge = BaseWebBridge.create(tmpFileName,
								ProxyWebActivity.this, webView);
						if (bridge != null) {
							webView.addJavascriptInterface(bridge,
									tmpFileName);
						}
						// Unlike onPageStarted, fileName is updated even when no bridge is
						// created. Because of that, the onPageStarted fired by the next loadUrl
						// finds the names equal and does not load the page again.
						fileName = tmpFileName;
						view.loadUrl(url);
					}
				}
			} else if (url.startsWith("http")) {
				// 点击关闭网页任务标记
				if (URL_CLOSE_WINDOW.equals(url)) {
					finish();
					return true;
				}

				// User center pages send every http link to a new TYPE_URL window; account center
				// pages do the same only for links outside URL_ACCOUNT_CENTER.
				if (pageType == TYPE_USER_CENTER) {
					openUrl(ProxyWebActivity.this, url);
					return true;
				} else if (pageType == TYPE_ACCOUNT_CENTER) {
					if (!url.startsWith(URL_ACCOUNT_CENTER)) {
						openUrl(ProxyWebActivity.this, url);
						return true;
					}
				} else if (pageType == TYPE_WAP_INDEX || pageType == TYPE_GIFT) {
					// 其他站点的页面在普通网页窗口中打开，不带JSInterface
					if (!isSameHost(url, ProxyWebActivity.this.url)) {
						openUrl(ProxyWebActivity.this, url);
						return true;
					}
				}
				// Links allowed to stay here are loaded in this WebView.
				view.loadUrl(url);
			} else {
				// 非http开头优先处理外部应用实现跳转
				if (!ProxyWebActivity.openInExternalApp(ProxyWebActivity.this, url)) {
					super.shouldOverrideUrlLoading(view, url);
				}
			}

			return true;
		}
	};

	/**
	 * Toggles the window between normal and fullscreen for video and forwards downloads to other
	 * apps.
	 */
	public class FullscreenDownloadListener implements DownloadListener, FullscreenChromeClient.FullscreenListener {

		@Override
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		public void setFullscreen(final boolean show) {
			// Entering fullscreen sets the fullscreen and keep-screen-on window flags and dims the
			// system bars; leaving clears the same flags and makes the bars visible again.
			if (show) {
				WindowManager.LayoutParams attributes = getWindow().getAttributes();
				attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				getWindow().setAttributes(attributes);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
			} else {
				WindowManager.LayoutParams attributes = getWindow().getAttributes();
				attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				attributes.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				getWindow().setAttributes(attributes);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		}

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// Hands the download URL to any activity that handles ACTION_VIEW for it; when none
			// resolves, the download is dropped without notice.
			final Uri uri = Uri.parse(url);
			final Intent videoIntent = new Intent(Intent.ACTION_VIEW, uri);
			if (videoIntent.resolveActivity(getPackageManager()) != null)
				startActivity(videoIntent);
		}

	}

	/**
	 * Adds progress, title and file-chooser handling on top of FullscreenChromeClient's video
	 * handling.
	 */
	public class ProgressChromeClient extends FullscreenChromeClient {

		public ProgressChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
			super(activityNonVideoView, activityVideoView, loadingView, webView);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			updateProgress(newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// Only reacts to a non-empty reported title, but then applies view.getTitle() rather
			// than the value it was given.
			if (title != null && title.length() > 0) {
				title = view.getTitle();
				applyTitle(title);
			}
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			// Returning true promises the WebView a result; onActivityResult later delivers it
			// through fileCallbacks, passing null when the user cancels.
			fileCallbacks = filePathCallback;
			openImageChooser();
			return true;
		}

		@JavascriptInterface
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			fileCallback = uploadMsg;
			openImageChooser();
		}

		@JavascriptInterface
		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			fileCallback = uploadMsg;
			openImageChooser();
		}

		@Override
		@JavascriptInterface
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			fileCallback = uploadMsg;
			openImageChooser();
		}

	}

	@SuppressLint("NewApi")
	private void syncCookies() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().sync();
		} else {
			CookieManager.getInstance().flush();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebSettings(WebSettings webSettings) {
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDisplayZoomControls(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDatabaseEnabled(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			webSettings.setDatabasePath(webView.getContext().getDir("databases",
					Context.MODE_PRIVATE).getPath());
		}
	}

	// 用户去客服支持
	public static void openCustomerService(Context context, boolean beforeLogin) {
		// The URL always carries the app id and the os. When beforeLogin is false it also carries
		// the user id and account; for example beforeLogin true yields only gameId and os. It
		// opens as a TYPE_URL page.
		String url = "https://wap.gamehost.example/kefu/index/main.html?gameId="
				+ SdkContext.getInstance().getAppId() + "&os=android";

		if (!beforeLogin) {
			url += "&uid=" + SdkContext.getInstance().getUserId();
			url += "&un=" + SdkContext.getInstance().getAccount();
		}

		openUrl(context, url);
	}

	// 对外提供账号密码找回界面
	public static void openAccountPassword(Context context) {
		// Password pages are posted with a device number by loadPage and get the fixed title and
		// direct back handling.
		Intent intent = new Intent();
		intent.putExtra(EXTRA_TYPE, TYPE_PASSWORD);
		intent.putExtra(EXTRA_URL,
				"https://passport-sdk.gamehost.example/wap/accountPasswd");
		intent.setClass(context, ProxyWebActivity.class);
		context.startActivity(intent);
	}

	// 打开外部应用
	public static boolean openInExternalApp(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			Intent chooserIntent = Intent.createChooser(intent, "Select Application");
			if (chooserIntent != null) {
				context.startActivity(chooserIntent);
				return true;
			}
		}
		return false;
	}

	// 打开用户中心
	public static void openUserCenter(Context context) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_TYPE, TYPE_USER_CENTER);
		intent.putExtra(EXTRA_URL,
				"https://passport-sdk.gamehost.example/wap/userCenter");
		intent.setClass(context, ProxyWebActivity.class);
		context.startActivity(intent);
	}

	// 用于加载内部html
	public static void openLocalPage(Context context, String fileName) {
		// The file is found as html root + name + ".html", so "ForgetPwd" becomes root +
		// "ForgetPwd.html". A missing or empty file shows a toast instead, and an empty name does
		// nothing. The name is passed as EXTRA_FILE_NAME so loadPage can add the matching bridge.
		if (!TextUtils.isEmpty(fileName)) {
			String localPath = SdkContext.getInstance().getHtmlRoot() + fileName + ".html";
			File localFile = new File(localPath);
			if (localFile.exists() && localFile.length() != 0) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_TYPE, TYPE_LOCAL_FILE);
				intent.putExtra(EXTRA_URL, "file:///" + localPath);
				intent.putExtra(EXTRA_FILE_NAME, fileName);
				intent.setClass(context, ProxyWebActivity.class);
				context.startActivity(intent);
			} else {
				ToastUtil.show(context, "未知错误,请您重新进入游戏重试");
			}
		}
	}

	// 普通加载网页请求
	public static void openUrl(Context context, String url) {
		// Empty URLs are ignored. The type is always TYPE_URL, though parseIntent may promote
		// account center URLs.
		if (!TextUtils.isEmpty(url)) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_TYPE, TYPE_URL);
			intent.putExtra(EXTRA_URL, url);
			intent.setClass(context, ProxyWebActivity.class);
			context.startActivity(intent);
		}
	}

	public static void openWapIndex(Context context) {
		// Prefers the wapUrl of the logged-in user and falls back to the fixed index page when
		// there is no user or the field is empty.
		UserInfo userInfo = SdkContext.getInstance().getUserInfo();
		String url = "";
		if (userInfo != null && !TextUtils.isEmpty(userInfo.wapUrl)) {
			url = userInfo.wapUrl;
		} else {
			url = "https://wap.gamehost.example/wap/index";
		}
		Intent intent = new Intent();
		intent.putExtra(EXTRA_TYPE, TYPE_WAP_INDEX);
		intent.putExtra(EXTRA_URL, url);
		intent.setClass(context, ProxyWebActivity.class);
		context.startActivity(intent);
	}

	public static void openGift(Context context) {
		// Same choice as openWapIndex, using giftUrl and the fixed gift page.
		UserInfo userInfo = SdkContext.getInstance().getUserInfo();
		String url = "";
		if (userInfo != null && !TextUtils.isEmpty(userInfo.giftUrl)) {
			url = userInfo.giftUrl;
		} else {
			url = "https://wap.gamehost.example/gift/index";
		}
		Intent intent = new Intent();
		intent.putExtra(EXTRA_TYPE, TYPE_GIFT);
		intent.putExtra(EXTRA_URL, url);
		intent.setClass(context, ProxyWebActivity.class);
		context.startActivity(intent);
	}

	/**
	 * When multiple items are picked, each ClipData item becomes one array entry, but a non-null
	 * data string then replaces the whole array with that single Uri. A cancelled pick or missing
	 * data delivers null. The callback is always cleared after it is called.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_FILE_CHOOSER || fileCallbacks == null)
			return;
		Uri[] results = null;
		// Check that the response is a good one
		if (resultCode == RESULT_OK) {
			if (intent != null) {
				String dataString = intent.getDataString();
				ClipData clipData = intent.getClipData();
				if (clipData != null) {
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						results[i] = item.getUri();
					}
				}
				if (dataString != null) {
					results = new Uri[]{Uri.parse(dataString)};
				}
			}
		}
		fileCallbacks.onReceiveValue(results);
		fileCallbacks = null;
	}

	private void openImageChooser() {
		// Asks any app for one openable image; the result returns through onActivityResult with
		// REQUEST_FILE_CHOOSER.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Image Chooser"), REQUEST_FILE_CHOOSER);
	}

	/**
	 * Exposed as "JSInterface" only on wap index and gift pages. WebView calls these methods off
	 * the UI thread, so close and copy post their work to the UI thread, while the getters only
	 * read SdkContext.
	 */
	public class JsInterface {
		@JavascriptInterface
		public String getUserId() {
			return SdkContext.getInstance().getUserId();
		}

		@JavascriptInterface
		public String getUserName() {
			return SdkContext.getInstance().getAccount();
		}

		@JavascriptInterface
		public int getOrientation() {
			return SdkContext.getInstance().getOrientation();
		}

		@JavascriptInterface
		public int getAppId() {
			return SdkContext.getInstance().getAppId();
		}

		@JavascriptInterface
		public String getToken() {
			return SdkContext.getInstance().getToken();
		}

		@JavascriptInterface
		public boolean callQQ(String qq_number) {
			return ContactHelper.openQQ(ProxyWebActivity.this, qq_number);
		}

		@JavascriptInterface
		public boolean callQQClub(String url) {
			return ContactHelper.openQQGroup(ProxyWebActivity.this, url);
		}

		@JavascriptInterface
		public boolean callWeiXin(String wechat_number) {
			return ContactHelper.openWeChat(ProxyWebActivity.this);
		}

		@JavascriptInterface
		public void close() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}

		@JavascriptInterface
		public void copy(final String text) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Puts the text on the clipboard with the label "text" and confirms with a
					// short toast.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(
							Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText(
							"text", text));
					Toast.makeText(getBaseContext(), "已复制到剪切板", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
