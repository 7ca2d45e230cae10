/*
 * Drives the local-page bridges by calling their methods directly, as a page's script would,
 * against a GameServer started fresh for each test. open() starts ProxyWebActivity through
 * openLocalPage, turns the started intent into a live activity and fetches the interface
 * registered under the page name, so every test must call open() before web() is usable. Each
 * bridge call is judged three ways: request counts on the server, the javascript: URL the bridge
 * loads back into the WebView, and the latest toast. H5Storage is cleared in setUp because the
 * last test shows its entries are shared by every bridge rather than held per page.
 */
package com.elsavia.moduel.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.elsavia.TestSupport;
import com.elsavia.moduel.web.ProxyWebActivity;
import com.elsavia.utils.CryptoUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.GameServer;

/** The local pages' bridges, called the way a page calls them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	private GameServer server;
	private Activity game;
	/**
	 * Holds the most recently opened page; each open() replaces it, so web() always reads the
	 * newest WebView and a test that needs an earlier page must keep its own reference.
	 */
	private ActivityController<ProxyWebActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		game = TestSupport.gameActivity();
		TestSupport.init(game);
		H5Storage.clearStorage();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the unpacked page as the SDK does and returns the bridge the page sees under its name. */
	private Object open(String page) {
		ProxyWebActivity.openLocalPage(game, page);
		// openLocalPage only asks to start an activity; Robolectric records the intent instead of
		// launching it, so it is taken from the game activity's shadow and built here, with
		// setup() running create, start and resume.
		Intent intent = shadowOf(game).getNextStartedActivity();
		controller = Robolectric.buildActivity(ProxyWebActivity.class, intent).setup();
		// The interface is looked up under the page's own name, so the page name also serves as
		// the script object name the bridge is registered under.
		return web().getJavascriptInterface(page);
	}

	private ShadowWebView web() {
		return shadowOf((WebView) controller.get().webView);
	}

	private void offline() {
		// A null active network makes the device look offline for the rest of the test; no test
		// puts the network back.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	private static void idleUntilToast(String text) throws Exception {
		// Only the latest toast is compared, so waiting for a text that is already showing returns
		// at once; each test keeps its consecutive expected toasts different.
		TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void gateWayHandsTheServerAnswerToThePage() throws Exception {
		server.addAccount("h5user1", "secret1", "13800000001");
		GatewayBridge bridge = (GatewayBridge) open("ForgetPwd");

		// Empty, non-JSON and empty-username input must all stop before any request; idling the
		// main looper lets any posted work run before the count is checked.
		bridge.gateWay("");
		bridge.gateWay("not json");
		bridge.gateWay("{\"username\":\"\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, server.count("passwd/gateWay"));

		bridge.gateWay("{\"username\":\"h5user1\"}");
		// The answer reaches the page as a loaded URL of the form javascript:onResult(...), so the
		// test waits for that prefix.
		TestSupport.idleUntil(() -> web().getLastLoadedUrl().startsWith("javascript:onResult("));
		String call = web().getLastLoadedUrl();
		assertTrue(call.endsWith(")"));
		// The argument is a quoted script string; wrapping it in brackets and parsing it as a JSON
		// array strips the quotes and escapes, leaving the server's JSON text at index 0.
		String answer = new JSONArray("[" + call.substring("javascript:onResult(".length(),
				call.length() - 1) + "]").getString(0);
		JSONObject data = new JSONObject(answer).getJSONObject("data");
		assertEquals("h5user1", data.getString("username"));
		assertEquals("13800000001", data.getString("mobile"));

		// Offline, the bridge only toasts and sends nothing, so the count stays at 1 from the call
		// above.
		offline();
		bridge.gateWay("{\"username\":\"h5user1\"}");
		idleUntilToast("请检查您当前的网络");
		assertEquals(1, server.count("passwd/gateWay"));
	}

	@Test
	public void gateWayShowsAFailedRequest() throws Exception {
		GatewayBridge bridge = (GatewayBridge) open("ForgetPwd");
		// With the server stopped the connection is refused, which the later comment says carries
		// no server message.
		server.stop();
		String before = web().getLastLoadedUrl();
		bridge.gateWay("{\"username\":\"h5user9\"}");
		// A refused connection brings no message: the page gets nothing, the player the general one.
		idleUntilToast("操作失败,请稍后重试");
		// The page's last URL is unchanged, proving no onResult call was made for the failure.
		assertEquals(before, web().getLastLoadedUrl());
	}

	@Test
	public void mbEmailCodeToastsEitherWay() throws Exception {
		server.addAccount("h5user2", "secret2", "");
		server.setEmail("h5user2", "h5user2@mail.example");
		EmailCodeBridge bridge = (EmailCodeBridge) open("FindPwdEmail");

		// A matching email gives the success toast, and the server records the code it sent to
		// that address.
		bridge.mbEmailCode("{\"username\":\"h5user2\",\"email\":\"h5user2@mail.example\"}");
		idleUntilToast("邮件发送成功");
		assertNotNull(server.lastEmailCode("h5user2@mail.example"));

		bridge.mbEmailCode("{\"username\":\"h5user2\",\"email\":\"other@mail.example\"}");
		// A mismatched email still reaches the server; its message is appended after the failure
		// text in the toast.
		idleUntilToast("邮件发送失败:邮箱与账号不符");

		offline();
		bridge.mbEmailCode("{\"username\":\"h5user2\",\"email\":\"h5user2@mail.example\"}");
		idleUntilToast("请检查您当前的网络");
		// Two requests: both online calls reached the server, the offline one did not.
		assertEquals(2, server.count("passwd/mbEmailCode"));
	}

	@Test
	public void verifyQuestionResetsThePasswordAndClosesThePage() throws Exception {
		server.addAccount("h5user3", "secret3", "");
		server.setSecurityAnswer("h5user3", "blue");
		PasswordResetBridge bridge = (PasswordResetBridge) open("FindPwdQuestion");

		bridge.verifyQuestion("{\"username\":\"h5user3\",\"question_answer\":\"red\",\"passwd\":\"newpass1\"}");
		idleUntilToast("密保答案错误");
		// A wrong answer toasts and leaves the page open for another try.
		assertFalse(controller.get().isFinishing());

		bridge.verifyQuestion("{\"username\":\"h5user3\",\"question_answer\":\"blue\",\"passwd\":\"newpass1\"}");
		idleUntilToast("密码重置成功");
		// A correct answer finishes the page; the server holds the MD5 of the new password,
		// compared ignoring case since the hex case of the two sides may differ.
		assertTrue(controller.get().isFinishing());
		assertTrue(CryptoUtils.md5String("newpass1").equalsIgnoreCase(server.account("h5user3").passwd));
	}

	@Test
	public void storageIsSharedByEveryBridgeAndClearedWhenThePageCloses() throws Exception {
		BasicBridge way = (BasicBridge) open("FindPwdWay");
		// Kept because the loop below replaces controller with each newly opened page.
		ActivityController<ProxyWebActivity> first = controller;
		way.setStorage("{\"username\":\"h5user4\",\"step\":2}");
		// Invalid JSON is ignored, leaving the entries from the call above in place.
		way.setStorage("not json");
		assertEquals("h5user4", way.getStorage("username"));

		for (String page : new String[] {"ForgetPwd", "FindPwdEmail", "FindPwdQuestion"}) {
			BaseWebBridge other = (BaseWebBridge) open(page);
			assertEquals("h5user4", other.getStorage("username"));
			// The step stored as the number 2 comes back as the string "2".
			assertEquals("2", other.getStorage("step"));
		}

		// Destroying only the first page clears the shared storage, even though the three later
		// pages were never destroyed.
		first.pause().stop().destroy();
		assertNull(way.getStorage("username"));
	}
}
