/*
 * Robolectric tests that drive the SDK through the host-side SJSDK entry points. Each test starts
 * a GameServer for the SDK's own requests and a HostServer for the host's, points the
 * sjsdk.server.url property at the HostServer, and resets the process singletons. Outcomes arrive
 * through the listener set on SJSDK as "code message" strings collected in results, which await
 * and awaitCode poll while TestSupport.idleUntil runs the main looper. Most tests call hostInit
 * first, which embeds the game activity in a host activity and blocks until init answers. The
 * login, pay and extra-data flows are then driven by clicking views that are found by resource
 * name in the shown dialogs.
 */
package com.sj.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elsavia.TestSupport;
import com.elsavia.local.LocalPrefs;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.pay.PayDialog;
import com.elsavia.utils.ViewUtils;
import com.elsavia.widget.LoadingDialog2;
import com.mirorix.sj.bean.SJPayParams;
import com.mirorix.sj.bean.SJSDKParams;
import com.mirorix.sj.bean.SJUserExtraData;
import com.mirorix.sj.callinterface.IPay;
import com.mirorix.sj.platform.SJApplication;
import com.mirorix.sj.platform.SJSDK;
import com.mirorix.sj.plugin.SJPay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.GameServer;
import standin.HostServer;
import standin.WechatPayActivity;

/** The SDK as the host's plug-in (issue 11): the host stand-in SJSDK drives ElsaViaUser, ElsaViaPay and SJPay. */
@RunWith(RobolectricTestRunner.class)
public class HostPluginTest {

	/**
	 * Serves the SDK's own account, role and order requests; tests register accounts on it and
	 * read back request counts, stored roles and the last order.
	 */
	private GameServer server;
	/**
	 * Answers the host SJSDK's requests; it is built with app id "12" and app key "KEY", so an
	 * init with any other app key gets its signed order refused, as the signed-order test shows.
	 */
	private HostServer host;
	/**
	 * A pair from HostServer.generateKeyPair: index 0 goes to the HostServer, and index 1 is the
	 * PRIVATE_KEY the SDK is initialised with in every test.
	 */
	private String[] keys;
	/**
	 * The game activity of the last init; view() resolves ids against it, so it must be set before
	 * any dialog lookup.
	 */
	private Activity game;
	/**
	 * Every answer of the SJSDK result listener in arrival order, written as the code, a space,
	 * then the message; after hostInit it already holds the init answer, which is why a first
	 * login success brings the size to 2.
	 */
	private final List<String> results = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		keys = HostServer.generateKeyPair();
		host = new HostServer("12", "KEY", keys[0]);
		host.start();
		// Points SJSDK's host requests at this test's HostServer by its URL.
		System.setProperty("sjsdk.server.url", host.getUrl());
		// Plug-in class properties set by one test (a Recorder class name, or "") must not carry
		// over to the next, so both are cleared before each test.
		System.clearProperty("sjsdk.plugin.1");
		System.clearProperty("sjsdk.plugin.2");
		// ElsaViaSDK (login guard) and SJPay (dialog made once) are process singletons: a new process each test.
		for (Class<?> c : new Class<?>[] { ElsaViaSDK.class, SJPay.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// Recorder.last is static and outlives a test; clearing it lets later waits and assertNull
		// on it see only this test's pay calls.
		Recorder.last = null;
		// Formats each answer as the code, a space, then the message: the form that await compares
		// whole and awaitCode compares by prefix.
		SJSDK.getInstance().setResultListener((code, msg) -> results.add(code + " " + msg));
	}

	@After
	public void tearDown() {
		// Both servers are stopped after every test, whether it failed or not.
		server.stop();
		host.stop();
		System.clearProperty("sjsdk.plugin.2");
	}

	/** The host runs the game's activity embedded in its own and inits with its configuration. */
	private void hostInit(String appKey, String privateKey, String version) throws Exception {
		// A bare activity set up by Robolectric plays the host; making it the game's parent is the
		// step the no-parent test leaves out.
		Activity hostActivity = Robolectric.buildActivity(Activity.class).setup().get();
		game = TestSupport.gameActivity();
		shadowOf(game).setParent(hostActivity);
		SJSDK.getInstance().init(game, new SJSDKParams().put(SJSDKParams.APP_ID, "12").put(SJSDKParams.APP_KEY, appKey)
				.put(SJSDKParams.PRIVATE_KEY, privateKey).put(SJSDKParams.VERSION, version));
		// init answers asynchronously, so waiting for the exact init string keeps later calls from
		// running before init has answered.
		await("1 CODE_INIT_SUCCESS");
	}

	private void await(String result) throws Exception {
		// Checks the whole list, so an earlier identical answer also satisfies the wait.
		TestSupport.idleUntil(() -> results.contains(result));
	}

	private void awaitCode(String prefix) throws Exception {
		// Looks only at the newest answer, so an older code does not count once another one has
		// followed; the trailing space in callers' prefixes keeps a code such as 1 from matching
		// 12 or 13.
		TestSupport.idleUntil(() -> !results.isEmpty() && results.get(results.size() - 1).startsWith(prefix));
	}

	private <T extends View> T view(Dialog dialog, String name) {
		// Ids are looked up by resource name through ViewUtils against the game activity; a view
		// that is not in the dialog gives null, which the switch-login test relies on.
		return (T) dialog.findViewById(ViewUtils.getViewId(game, name));
	}

	/** The game asks the host to log in; the player types account and password in the login dialog. */
	private Dialog loginDialog(String account, String password) throws Exception {
		SJSDK.getInstance().login();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The account entry is clicked before both fields are filled and the box is checked, and
		// only then is enter clicked; nothing here waits for the server, so callers await the
		// login answer themselves.
		view(dialog, "ch_dialog_login_account").performClick();
		((EditText) view(dialog, "ch_dialog_login_edit_user")).setText(account);
		((EditText) view(dialog, "ch_dialog_login_edit_pwd")).setText(password);
		((CheckBox) view(dialog, "ch_dialog_login_cbx")).setChecked(true);
		view(dialog, "ch_dialog_login_entergame").performClick();
		return dialog;
	}

	/**
	 * Fixed order parameters where only the price varies; the tests pass 6.0 or 0.5.
	 */
	private static SJPayParams payParams(float price) {
		SJPayParams p = new SJPayParams();
		p.setProductId("gem60");
		p.setProductName("元宝");
		p.setProductDesc("");
		p.setPrice(price);
		p.setRoleId("r1");
		p.setRoleName("Hero");
		p.setZoneId("0");
		p.setServerId("7");
		p.setServerName("S7");
		p.setExtension("");
		return p;
	}

	@Test
	@Config(application = SJApplication.class)
	public void applicationHooksReachHostAndSdkWithLogOpenUntilTerminate() throws Exception {
		SJApplication app = (SJApplication) RuntimeEnvironment.getApplication();
		// attach and create ran as the system starts the app: the host logged attach, CWSdk made its context
		assertTrue(logged("onAppAttachBaseContext"));
		assertTrue(logged("onAppCreate"));
		assertNotNull(SdkContext.getInstance().getAccountInfo());
		// A copy of the current configuration turned to landscape; ORIENTATION_LANDSCAPE is 2 in
		// Android, hence the "orientation=2" log text.
		Configuration land = new Configuration(app.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		app.onConfigurationChanged(land);
		assertTrue(logged("onAppConfigurationChanged orientation=2"));
		app.onTerminate();
		assertTrue(logged("onTerminate"));
		// The log is cleared first so the check below sees only what is written after onTerminate;
		// the missing line shows that the SDK log no longer writes.
		ShadowLog.clear();
		com.mirorix.sj.log.Log.e("SJSDK", "after terminate");
		assertFalse(logged("after terminate"));
	}

	/**
	 * True when any captured log message, under any tag, contains the text as a substring.
	 */
	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void initCreatesBothPluginsAndAnswersInit() throws Exception {
		hostInit("KEY", keys[1], "");
		// A size of 1 shows that init produced exactly one answer and nothing else.
		assertEquals(1, results.size());
		assertTrue(SJPay.getInstance().isSupport("pay"));
		assertFalse(SJPay.getInstance().isSupport("login"));
		// the host activity's resume reaches CWSdk (GDT start report is on in the manifest's flags)
		ShadowLog.clear();
		SJSDK.getInstance().onResume();
		assertTrue(logged("logAction START_APP"));
		// Built directly on the game activity rather than obtained through SJSDK, so the checks
		// read what this class answers for each method name.
		ElsaViaUser user = new ElsaViaUser(game);
		assertTrue(user.isSupportMethod("login") && user.isSupportMethod("switchLogin") && user.isSupportMethod("submitExtraData"));
		assertFalse(user.isSupportMethod("logout") || user.isSupportMethod("pay") || user.isSupportMethod("exit"));
	}

	@Test
	public void gameActivityWithoutHostParentShowsPayLoading() throws Exception {
		// Same init as hostInit, but the game activity gets no parent, so this checks that
		// SJPay.showDialog still shows a dialog on a top-level activity.
		game = TestSupport.gameActivity();
		SJSDK.getInstance().init(game, new SJSDKParams().put(SJSDKParams.APP_ID, "12").put(SJSDKParams.APP_KEY, "KEY")
				.put(SJSDKParams.PRIVATE_KEY, keys[1]).put(SJSDKParams.VERSION, ""));
		await("1 CODE_INIT_SUCCESS");
		SJPay.getInstance().showDialog();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loginAnswersMemIdAndTokenOnceAtATime() throws Exception {
		hostInit("KEY", keys[1], "");
		server.addAccount("player11", "secret11", "");
		loginDialog("player11", "secret11");
		// Counts the shown dialogs while the first login is still pending; an unchanged count
		// after a second login() shows that the call was dropped.
		int dialogs = ShadowDialog.getShownDialogs().size();
		SJSDK.getInstance().login();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		awaitCode("3 ");
		// substring(2) strips the "3 " code so the rest parses as the JSON answer.
		JSONObject answer = new JSONObject(results.get(results.size() - 1).substring(2));
		assertEquals(server.account("player11").userId, answer.getString("mem_id"));
		assertEquals(32, answer.getString("user_token").length());
		// Two answers (init and this login) show that the second login() made while pending
		// produced no answer of its own.
		assertEquals(2, results.size());
		// a login after success is ignored too
		dialogs = ShadowDialog.getShownDialogs().size();
		SJSDK.getInstance().login();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void loginFailureAnswers4AndExitFinishesTheGame() throws Exception {
		hostInit("KEY", keys[1], "");
		server.addAccount("player12", "secret12", "");
		Dialog dialog = loginDialog("player12", "wrongpw1");
		awaitCode("4 ");
		assertTrue(results.get(results.size() - 1).startsWith("4 ==msg=="));
		// after a failure the next login opens the dialog again; back there leaves the game
		SJSDK.getInstance().login();
		Dialog second = ShadowDialog.getLatestDialog();
		// A new dialog, rather than the first one shown again, shows that the failed login
		// released the one-at-a-time guard.
		assertTrue(second != dialog && second.isShowing());
		// Only an ACTION_UP back event is sent; idleUntil then runs the looper until
		// game.isFinishing turns true.
		second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestSupport.idleUntil(() -> game.isFinishing());
	}

	@Test
	public void switchLoginTurnsAutoLoginOffForTheNextLogin() throws Exception {
		hostInit("KEY", keys[1], "");
		server.addAccount("player13", "secret13", "");
		loginDialog("player13", "secret13");
		awaitCode("3 ");
		SJSDK.getInstance().switchLogin();
		// the session is cleared and the SDK state reloaded: the saved account would open auto-login
		TestSupport.idleUntil(() -> LoadingDialog2.current == null);
		assertTrue(SdkContext.getInstance().hasLoginAccounts());
		assertNull(SdkContext.getInstance().getUserId());
		SJSDK.getInstance().login();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// No ch_dialog_change_user view in the dialog means the auto-login dialog was not shown;
		// the account field is prefilled from the saved account instead.
		assertNull(view(dialog, "ch_dialog_change_user"));
		assertEquals("player13", ((EditText) view(dialog, "ch_dialog_login_edit_user")).getText().toString());
	}

	@Test
	public void submitExtraDataEntersGameAndUpdatesLevel() throws Exception {
		hostInit("KEY", keys[1], "");
		// TestSupport.signIn logs the account in without the dialog before any role data is sent.
		TestSupport.signIn(server, "player14", "secret14");
		SJUserExtraData data = new SJUserExtraData();
		data.setServerID(7);
		data.setServerName("S7");
		data.setRoleID("r1");
		data.setRoleName("Hero");
		data.setRoleLevel("3");
		// Data types 2 and then 3 are sent for the same role; the server counting exactly one
		// enterGame shows that only one of them enters the game.
		data.setDataType(2);
		SJSDK.getInstance().submitExtraData(data);
		data.setDataType(3);
		SJSDK.getInstance().submitExtraData(data);
		// server.role stays null until an enterGame has arrived, so it is the signal to wait on.
		TestSupport.idleUntil(() -> server.role("player14") != null);
		assertEquals(1, server.count("game/enterGame"));
		java.util.Map<String, String> role = server.role("player14");
		// The server keeps the role under short keys: ri for the role id, si for the server id
		// (the int 7 is stored as "7"), pn for the server name, rn for the role name and rl for
		// the role level.
		assertEquals("r1", role.get("ri"));
		assertEquals("7", role.get("si"));
		assertEquals("S7", role.get("pn"));
		assertEquals("Hero", role.get("rn"));
		assertEquals("3", role.get("rl"));
		// The same object is reused with type 4; only the changed level matters for the roleLevel
		// request.
		data.setDataType(4);
		data.setRoleLevel("9");
		SJSDK.getInstance().submitExtraData(data);
		TestSupport.idleUntil(() -> server.count("game/roleLevel") == 1);
		assertEquals("9", server.lastParams("game/roleLevel").get("rl"));
	}

	@Test
	public void payGetsHostOrderAndPaysThroughThePluginAnswering12() throws Exception {
		hostInit("KEY", keys[1], "2.1");
		server.addAccount("player15", "secret15", "");
		loginDialog("player15", "secret15");
		awaitCode("3 ");
		// Saving PAY_WECHAT before pay makes the pay dialog's submit start WechatPayActivity for a
		// result, which the test then catches.
		LocalPrefs.setPayType(game, PayDialog.PAY_WECHAT);
		SJSDK.getInstance().pay(payParams(6f));
		// The pay dialog only appears after the host order request has answered, so the test idles
		// until a dialog with the submit button exists.
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& view(ShadowDialog.getLatestDialog(), "ch_dailog_pay_sumbit") != null);
		Dialog payDialog = ShadowDialog.getLatestDialog();
		String uid = server.account("player15").userId;
		// Worked example: app id 12, the user's id and 1 form the host order "12-<uid>-1"; version
		// "2.1" adds "#2.1", and the product name follows in 【】.
		assertEquals("12-" + uid + "-1#2.1 【元宝】", ((TextView) view(payDialog, "ch_dialog_pay_game_money")).getText().toString());
		view(payDialog, "ch_dailog_pay_sumbit").performClick();
		TestSupport.idleUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		assertEquals("12-" + uid + "-1#2.1", server.lastOrder().get("ge"));
		assertEquals("12-" + uid + "-1#2.1", server.lastOrder().get("gp"));
		// The price 6.0 reaches the server as oa "600", which is 100 per unit of price; ge and gp
		// both carry the host order id.
		assertEquals("600", server.lastOrder().get("oa"));
		// the payment service answers; the host hands its result to the plug-in
		WechatPayActivity.answerNextPaid();
		// The started intent is replayed into a real WechatPayActivity, and its result code and
		// intent go to SJSDK.onActivityResult with the original request code, which yields "12
		// onPaySuccess".
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		Activity pay = Robolectric.buildActivity(WechatPayActivity.class, started.intent).setup().get();
		SJSDK.getInstance().onActivityResult(started.requestCode, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		await("12 onPaySuccess");
	}

	/** A pay plug-in the host can be configured with, keeping what SJPay hands it. */
	public static class Recorder implements IPay {
		/**
		 * Static so the test can read it without a handle on the instance that is created; setUp
		 * clears it.
		 */
		static SJPayParams last;

		/**
		 * The Activity argument is not kept.
		 */
		public Recorder(Activity activity) {
		}

		@Override
		public boolean isSupportMethod(String methodName) {
			return true;
		}

		@Override
		public void pay(SJPayParams data) {
			last = data;
		}
	}

	@Test
	public void signedOrderRequestIsAcceptedWithSkippedValuesAndRefusedOtherwise() throws Exception {
		// Names Recorder as plug-in 2, the pay slot (setting it to "" removes pay support), so pay
		// calls land in Recorder.last.
		System.setProperty("sjsdk.plugin.2", Recorder.class.getName());
		hostInit("KEY", keys[1], "");
		// price 0.5 gives amount "0", the first sorted key, left out with the empty and "0" values
		SJSDK.getInstance().pay(payParams(0.5f));
		TestSupport.idleUntil(() -> Recorder.last != null);
		String uid = SJSDK.getInstance().getSjUserID();
		assertEquals("12-" + uid + "-1", Recorder.last.getOrderID());
		assertEquals("uid=" + uid + "&amount=0&productID=gem60", Recorder.last.getSj_extension());
		// another app key appended: the host's server refuses the sign
		Recorder.last = null;
		// Re-inits with app key "OTHER" while the HostServer still expects "KEY"; Recorder.last
		// was cleared, so any pay that got through would show.
		hostInit("OTHER", keys[1], "");
		SJSDK.getInstance().pay(payParams(6f));
		await("13 pay fail state =3");
		// unreachable host server
		host.stop();
		SJSDK.getInstance().pay(payParams(6f));
		await("13 pay fail because of net error");
		// Neither the refused sign nor the net error reached the plug-in.
		assertNull(Recorder.last);
	}

	@Test
	public void noPayPluginFallsBackToDefaultPay() throws Exception {
		// An empty class name leaves no pay plug-in, so isSupport("pay") is false and pay answers
		// with code 13.
		System.setProperty("sjsdk.plugin.2", "");
		hostInit("KEY", keys[1], "");
		assertFalse(SJPay.getInstance().isSupport("pay"));
		SJSDK.getInstance().pay(payParams(6f));
		await("13 pay not supported");
	}

	@Test
	public void payRefusedByRechargeLimitAnswers13() throws Exception {
		hostInit("KEY", keys[1], "");
		TestSupport.signIn(server, "player16", "secret16");
		// The limit is set before pay; that no pay/orderInfo request reached the server shows the
		// refusal came before an order was asked for.
		server.setRechargeLimit("1", "");
		SJSDK.getInstance().pay(payParams(6f));
		await("13 onPayFail");
		assertEquals(0, server.count("pay/orderInfo"));
	}
}
