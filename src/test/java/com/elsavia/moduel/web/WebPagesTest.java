/*
 * Tests of ProxyWebActivity, the in-app web page that CWSdk's static open calls start. Each open
 * call starts an intent from the game activity; started() builds the page from it and web()
 * returns its ShadowWebView. Through the shadow, tests read the last loaded URL, the bridges
 * registered as JavaScript interfaces and the WebViewClient. Page events are simulated by calling
 * the client and chrome client callbacks directly: link clicks, page starts, load errors,
 * full-screen video and file choosers. Each test checks the URL loaded, the page started, the
 * toast shown or whether the page finished.
 */
package com.elsavia.moduel.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.elsavia.TestSupport;
import com.elsavia.api.CWSdk;
import com.elsavia.api.LoginCallBack;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.h5.BasicBridge;
import com.elsavia.moduel.h5.EmailCodeBridge;
import com.elsavia.moduel.h5.GatewayBridge;
import com.elsavia.moduel.h5.PasswordResetBridge;
import com.elsavia.utils.ViewUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URLDecoder;

import standin.GameServer;

/** ProxyWebActivity: its open calls, link rules, load errors, back and the file chooser. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	private GameServer server;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server and game activity, and the SDK is initialised against
		// them.
		server = TestSupport.startServer();
		game = TestSupport.gameActivity();
		TestSupport.init(game);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Builds the ProxyWebActivity that the last open call started. */
	static ProxyWebActivity started(Activity from) {
		// Reading the next started intent consumes it, so each call returns the page the latest
		// open call started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no page started", intent);
		assertEquals(ProxyWebActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the page has loaded its URL before it is
		// returned.
		return Robolectric.buildActivity(ProxyWebActivity.class, intent).setup().get();
	}

	static ShadowWebView web(ProxyWebActivity page) {
		return shadowOf((WebView) page.webView);
	}

	static String local(String name) {
		return "file:///" + SdkContext.getInstance().getHtmlRoot() + name + ".html";
	}

	/**
	 * A login callback that does nothing; these tests only need the login dialog on screen.
	 */
	private static LoginCallBack ignoring() {
		return new LoginCallBack() {
			public void success(String username, String memId, String token) {
			}

			public void failed(String msg) {
			}

			public void exit() {
			}
		};
	}

	@Test
	public void localPagesOpenWithTheBridgeOfTheirName() throws Exception {
		CWSdk.login(game, ignoring(), false);
		Dialog login = ShadowDialog.getLatestDialog();
		// The agreement item in the login dialog opens the Protocol page, which gets no bridge
		// under its name.
		login.findViewById(ViewUtils.getViewId(game, "ch_dialog_login_cbx_item")).performClick();
		ProxyWebActivity protocol = started(game);
		assertEquals(local("Protocol"), web(protocol).getLastLoadedUrl());
		assertNull(web(protocol).getJavascriptInterface("Protocol"));

		String[] names = {"ForgetPwd", "FindPwdWay", "FindPwdEmail", "FindPwdQuestion"};
		// Indexes match names: each local page must get exactly that bridge class, registered
		// under the page name.
		Class<?>[] bridges = {GatewayBridge.class, BasicBridge.class, EmailCodeBridge.class,
				PasswordResetBridge.class};
		for (int i = 0; i < names.length; i++) {
			ProxyWebActivity.openLocalPage(game, names[i]);
			ProxyWebActivity page = started(game);
			assertEquals(local(names[i]), web(page).getLastLoadedUrl());
			assertEquals(bridges[i], web(page).getJavascriptInterface(names[i]).getClass());
		}

		// An empty Blank.html exists while NoSuchPage does not. Both must start no page and show
		// the unknown-error toast.
		assertTrue(new File(SdkContext.getInstance().getHtmlRoot(), "Blank.html").createNewFile());
		for (String name : new String[] {"Blank", "NoSuchPage"}) {
			ShadowToast.reset();
			ProxyWebActivity.openLocalPage(game, name);
			assertNull(shadowOf(game).getNextStartedActivity());
			assertEquals("未知错误,请您重新进入游戏重试", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void findAccountListLinkFillsTheLoginDialog() throws Exception {
		CWSdk.login(game, ignoring(), false);
		Dialog login = ShadowDialog.getLatestDialog();
		ProxyWebActivity.openUrl(game, "https://passport-sdk.gamehost.example/wap/findAccount");
		ProxyWebActivity page = started(game);

		// The account list link is taken over (returns true). Its account parameter fills the
		// login dialog's user field and the page closes.
		assertTrue(web(page).getWebViewClient().shouldOverrideUrlLoading(page.webView,
				ProxyWebActivity.URL_FIND_ACCOUNT_LIST + "?account=found01"));
		EditText user = login.findViewById(ViewUtils.getViewId(game, "ch_dialog_login_edit_user"));
		assertEquals("found01", user.getText().toString());
		assertTrue(page.isFinishing());
	}

	@Test
	public void customerServiceCarriesGameAndUserUnlessFromLogin() throws Exception {
		TestSupport.signIn(server, "webuser1", "secret1");
		// The customer-service URL always carries the app id and os=android.
		String base = "https://wap.gamehost.example/kefu/index/main.html?gameId=" + CWSdk.getAppId()
				+ "&os=android";

		ProxyWebActivity.openCustomerService(game, false);
		ProxyWebActivity page = started(game);
		// When not opened from login, the signed-in user's id and name are appended as uid and un.
		assertEquals(base + "&uid=" + server.account("webuser1").userId + "&un=webuser1",
				web(page).getLastLoadedUrl());
		// The customer-service page gets no JSInterface bridge.
		assertNull(web(page).getJavascriptInterface("JSInterface"));

		ProxyWebActivity.openCustomerService(game, true);
		assertEquals(base, web(started(game)).getLastLoadedUrl());
	}

	@Test
	public void wapIndexAndGiftGiveThePageTheJsInterface() throws Exception {
		// The home and gift URLs come from the server once a user signs in.
		server.setWebUrls("https://wap.gamehost.example/w/home", "https://wap.gamehost.example/w/gift");
		TestSupport.signIn(server, "webuser2", "secret2");

		ProxyWebActivity.openWapIndex(game);
		ProxyWebActivity wap = started(game);
		assertEquals("https://wap.gamehost.example/w/home", web(wap).getLastLoadedUrl());
		ProxyWebActivity.JsInterface js = (ProxyWebActivity.JsInterface) web(wap)
				.getJavascriptInterface("JSInterface");
		assertEquals(server.account("webuser2").userId, js.getUserId());
		assertEquals("webuser2", js.getUserName());
		assertEquals(CWSdk.PORTRAIT, js.getOrientation());
		assertEquals(CWSdk.getAppId(), js.getAppId());
		assertEquals(server.tokenOf("webuser2"), js.getToken());
		// An empty QQ number is refused.
		assertFalse(js.callQQ(""));
		js.copy("GIFT-CODE-1");
		ClipboardManager clipboard = (ClipboardManager) wap.getSystemService(Context.CLIPBOARD_SERVICE);
		// copy puts the text on the clipboard as the first item of the primary clip and shows a
		// toast.
		assertEquals("GIFT-CODE-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制到剪切板", ShadowToast.getTextOfLatestToast());
		js.close();
		assertTrue(wap.isFinishing());

		ProxyWebActivity.openGift(game);
		ProxyWebActivity gift = started(game);
		assertEquals("https://wap.gamehost.example/w/gift", web(gift).getLastLoadedUrl());
		assertNotNull(web(gift).getJavascriptInterface("JSInterface"));

		SdkContext.getInstance().setUserInfo(null);
		ProxyWebActivity.openWapIndex(game);
		// With no user info, the pages fall back to fixed default URLs.
		assertEquals("https://wap.gamehost.example/wap/index", web(started(game)).getLastLoadedUrl());
		ProxyWebActivity.openGift(game);
		assertEquals("https://wap.gamehost.example/gift/index", web(started(game)).getLastLoadedUrl());
	}

	/** ShadowWebView leaves postUrl out: this one also records what a page posts. */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView {
		/**
		 * Set only by postUrl; left null if the page loads by GET instead.
		 */
		String postedUrl;
		String postedBody;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			// The body is decoded with the platform charset; it only needs to hold form-encoded
			// ASCII.
			postedBody = new String(postData);
		}
	}

	@Test
	@Config(shadows = PostRecordingWebView.class)
	public void userCenterAndAccountPasswordPostTheSignedDataForm() throws Exception {
		TestSupport.signIn(server, "webuser3", "secret3");
		ProxyWebActivity.openUserCenter(game);
		PostRecordingWebView center = Shadow.extract(started(game).webView);
		assertEquals("https://passport-sdk.gamehost.example/wap/userCenter", center.postedUrl);
		assertTrue(center.postedBody.startsWith("data="));
		// The Base64 goes form-encoded ('+', '/' and '=' escaped), so a server reads it whole.
		assertTrue(center.postedBody.substring(5).matches("[A-Za-z0-9%]+"));
		String data = URLDecoder.decode(center.postedBody.substring(5), "UTF-8");
		// The stand-in checks the signature before it looks at the path: 404, not 403 (bad sign).
		assertTrue(server.answer("wap/userCenter", data).contains("\"code\":404"));
		// The server decoded the signed data to token t and user id ui for the signed-in user.
		assertEquals(server.tokenOf("webuser3"), server.lastParams("wap/userCenter").get("t"));
		assertEquals(server.account("webuser3").userId, server.lastParams("wap/userCenter").get("ui"));

		ProxyWebActivity.openAccountPassword(game);
		ProxyWebActivity passwordPage = started(game);
		PostRecordingWebView password = Shadow.extract(passwordPage.webView);
		assertEquals("https://passport-sdk.gamehost.example/wap/accountPasswd", password.postedUrl);
		assertTrue(password.postedBody.substring(5).matches("[A-Za-z0-9%]+"));
		assertTrue(server.answer("wap/accountPasswd", URLDecoder.decode(password.postedBody.substring(5), "UTF-8")).contains("\"code\":404"));
		assertNotNull(SdkContext.getInstance().getDeviceNo());
		// The password page also sends the device number as dn, and it must exist before the page
		// opens.
		assertEquals(SdkContext.getInstance().getDeviceNo(),
				server.lastParams("wap/accountPasswd").get("dn"));
		// Back on this page closes it even with history.
		password.setCanGoBack(true);
		// password is the same shadow that web() returns, so setCanGoBack applies to this page's
		// WebView.
		passwordPage.onBackPressed();
		assertTrue(passwordPage.isFinishing());
	}

	@Test
	public void linksFollowThePageRules() throws Exception {
		ProxyWebActivity.openWapIndex(game);
		ProxyWebActivity wap = started(game);
		// The WebViewClient is called directly, the way a link click inside the page would call
		// it.
		WebViewClient client = web(wap).getWebViewClient();
		WebView view = wap.webView;

		// Same host stays in the page, another host opens a plain page.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://wap.gamehost.example/wap/news"));
		assertEquals("https://wap.gamehost.example/wap/news", web(wap).getLastLoadedUrl());
		assertNull(shadowOf(wap).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/a"));
		Intent plain = shadowOf(wap).getNextStartedActivity();
		// A plain page is a new ProxyWebActivity with TYPE_URL and the link as EXTRA_URL.
		assertEquals(ProxyWebActivity.TYPE_URL, plain.getIntExtra(ProxyWebActivity.EXTRA_TYPE, 0));
		assertEquals("https://elsewhere.example/a", plain.getStringExtra(ProxyWebActivity.EXTRA_URL));

		// A non-http link goes to the app that handles it.
		Intent view1 = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://dl/chat"));
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new ActivityInfo();
		handler.activityInfo.packageName = "com.tencent.mm";
		handler.activityInfo.name = "com.tencent.mm.Chat";
		// A resolver entry is registered so the link has an app to open it. The page wraps the
		// VIEW intent in a chooser.
		shadowOf(wap.getPackageManager()).addResolveInfoForIntent(view1, handler);
		assertTrue(client.shouldOverrideUrlLoading(view, "weixin://dl/chat"));
		Intent chooser = shadowOf(wap).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Uri.parse("weixin://dl/chat"),
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

		// A local page brings its own bridge and drops the previous one.
		client.shouldOverrideUrlLoading(view, local("FindPwdEmail"));
		assertEquals(local("FindPwdEmail"), web(wap).getLastLoadedUrl());
		assertTrue(web(wap).getJavascriptInterface("FindPwdEmail") instanceof EmailCodeBridge);
		// onPageStarted alone swaps bridges: the old page's interface is removed and the new one
		// is added.
		client.onPageStarted(view, local("FindPwdQuestion"), null);
		assertNull(web(wap).getJavascriptInterface("FindPwdEmail"));
		assertTrue(web(wap).getJavascriptInterface("FindPwdQuestion") instanceof PasswordResetBridge);
		assertEquals(local("FindPwdQuestion"), web(wap).getLastLoadedUrl());

		// The ForgetPwd link opens the local page and closes this one.
		client.shouldOverrideUrlLoading(view, ProxyWebActivity.URL_FORGET_PWD);
		assertEquals("ForgetPwd", shadowOf(wap).getNextStartedActivity()
				.getStringExtra(ProxyWebActivity.EXTRA_FILE_NAME));
		assertTrue(wap.isFinishing());

		// The user centre opens every link in a new page; a plain page keeps them; closeWindow closes.
		ProxyWebActivity.openUserCenter(game);
		ProxyWebActivity center = started(game);
		// In the user centre, even a same-host link starts a new page instead of loading in place.
		web(center).getWebViewClient().shouldOverrideUrlLoading(center.webView,
				"https://passport-sdk.gamehost.example/wap/detail");
		assertEquals("https://passport-sdk.gamehost.example/wap/detail",
				shadowOf(center).getNextStartedActivity().getStringExtra(ProxyWebActivity.EXTRA_URL));
		ProxyWebActivity.openUrl(game, "https://wap.gamehost.example/a");
		ProxyWebActivity plainPage = started(game);
		WebViewClient plainClient = web(plainPage).getWebViewClient();
		plainClient.shouldOverrideUrlLoading(plainPage.webView, "https://elsewhere.example/b");
		assertEquals("https://elsewhere.example/b", web(plainPage).getLastLoadedUrl());
		assertFalse(plainPage.isFinishing());
		// The close-window link finishes the page without loading anything.
		plainClient.shouldOverrideUrlLoading(plainPage.webView, ProxyWebActivity.URL_CLOSE_WINDOW);
		assertTrue(plainPage.isFinishing());
	}

	@Test
	public void loadErrorShowsErrorPageAndBackFollowsHistory() throws Exception {
		ProxyWebActivity.openUrl(game, "https://wap.gamehost.example/a");
		ProxyWebActivity page = started(game);
		ShadowWebView sw = web(page);
		// The page reports history, so back should go back instead of closing.
		sw.setCanGoBack(true);

		page.onBackPressed();
		assertEquals(1, sw.getGoBackInvocations());

		// Back during a full-screen video only leaves the video.
		final boolean[] hidden = new boolean[1];
		// While a custom view is shown, back hides it through its callback and does not touch
		// history.
		page.chromeClient.onShowCustomView(new View(page), () -> hidden[0] = true);
		page.onBackPressed();
		assertTrue(hidden[0]);
		assertFalse(page.isFinishing());
		assertEquals(1, sw.getGoBackInvocations());

		// A load error loads the local Error page. Back then closes the page, even though history
		// is still reported.
		sw.getWebViewClient().onReceivedError(page.webView, -2, "host lookup",
				"https://wap.gamehost.example/a");
		assertEquals(local("Error"), sw.getLastLoadedUrl());
		page.onBackPressed();
		assertEquals(1, sw.getGoBackInvocations());
		assertTrue(page.isFinishing());

		// A local page that fails: a missing file is an unknown error, a present one offline a network one.
		ProxyWebActivity.openLocalPage(game, "FindPwdWay");
		ProxyWebActivity local = started(game);
		WebViewClient client = web(local).getWebViewClient();
		// Gone.html does not exist under the html root, so a failed local page gives the
		// unknown-error toast.
		client.onReceivedError(local.webView, -6, "gone", local("Gone"));
		assertEquals("未知错误,请您重新进入游戏重试", ShadowToast.getTextOfLatestToast());
		// With no active network, a failed local page whose file exists shows the network toast
		// and the Error page.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		client.onReceivedError(local.webView, -6, "offline", local("FindPwdWay"));
		assertEquals("请检查您当前的网络", ShadowToast.getTextOfLatestToast());
		assertEquals(local("Error"), web(local).getLastLoadedUrl());
	}

	@Test
	public void fileInputGetsThePickedImageOrNone() throws Exception {
		ProxyWebActivity.openUrl(game, "https://wap.gamehost.example/upload");
		ProxyWebActivity page = started(game);
		ShadowActivity shadow = shadowOf(page);
		final Object[] got = {"none"};
		ValueCallback<Uri[]> many = value -> got[0] = value;
		Uri picked = Uri.parse("content://media/external/images/7");

		// The chooser is started for a result with REQUEST_FILE_CHOOSER, wrapping a GET_CONTENT
		// request for images.
		assertTrue(page.chromeClient.onShowFileChooser(page.webView, many,
				(WebChromeClient.FileChooserParams) null));
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(ProxyWebActivity.REQUEST_FILE_CHOOSER, request.requestCode);
		Intent inner = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
		assertEquals("image/*", inner.getType());
		// receiveResult passes the result to the page's onActivityResult, which hands the picked
		// Uri to the callback as a one-element array.
		shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, ((Uri[]) got[0])[0]);

		page.chromeClient.onShowFileChooser(page.webView, many, null);
		// A cancelled pick still answers, with null, so the page's file input is released.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(got[0]);

		// The older single-file callback.
		got[0] = "none";
		// The single-file callback receives the Uri itself, not an array.
		page.chromeClient.openFileChooser((ValueCallback<Uri>) value -> got[0] = value);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(picked));
		assertEquals(picked, got[0]);
		// Runs any tasks left on the main looper before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
