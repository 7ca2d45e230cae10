/*
 * Drives every path through CWSdk.login end to end: dialogs are found by a view they contain,
 * buttons are tapped by resource name, and the LoginCallBack answers are recorded in order as
 * strings. setUp hides the float view, resets token and timestamp statics and deletes every saved
 * account, so no earlier test leaves a saved user or session state behind. Each test sets server
 * accounts and flags before calling login, then checks the parameters the server last received,
 * the saved account in UserStore, the latest toast and the log tags that reports write to. Timing
 * comes from idling the main looper after each tap and from TestSupport.idleUntil where a server
 * answer is awaited.
 */
package com.elsavia.moduel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elsavia.TestSupport;
import com.elsavia.api.CWSdk;
import com.elsavia.api.LoginCallBack;
import com.elsavia.local.SdkContext;
import com.elsavia.local.UserStore;
import com.elsavia.moduel.floatview.FloatViewManager;
import com.elsavia.moduel.game.TokenRefresher;
import com.elsavia.moduel.phone.TimestampHolder;
import com.elsavia.utils.CryptoUtils;
import com.elsavia.utils.ViewUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.GameServer;

/** Issue 6: every way in through CWSdk.login, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private GameServer server;
	private Activity act;
	/**
	 * One entry per callback, in arrival order, so answers.get(0) is the first answer and tests
	 * wait on the list's size.
	 */
	private final List<String> answers = new ArrayList<>();
	/**
	 * Formats each callback as text: "success <username> <memId> <token>", "failed <msg>" or
	 * "exit", which success() and the assertions compare against.
	 */
	private final LoginCallBack game = new LoginCallBack() {
		public void success(String username, String memId, String token) {
			answers.add("success " + username + " " + memId + " " + token);
		}

		public void failed(String msg) {
			answers.add("failed " + msg);
		}

		public void exit() {
			answers.add("exit");
		}
	};

	@Before
	public void setUp() throws Exception {
		// Static state that survives between tests in the same process is put back to its starting
		// values before the server and activity are set up.
		FloatViewManager.dismissAndSaveFloat(false);
		TokenRefresher.lastRefreshTime = 0;
		TimestampHolder.resetTimestamp();
		server = TestSupport.startServer();
		act = TestSupport.gameActivity();
		Context ctx = RuntimeEnvironment.getApplication();
		// listUsers may give null, hence the guard; every saved account is then deleted by name so
		// each test starts with none.
		List<SavedAccount> saved = UserStore.listUsers(ctx);
		for (int i = 0; saved != null && i < saved.size(); i++) {
			UserStore.deleteUser(ctx, saved.get(i).account);
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** An account on the server, saved on the device as an earlier login left it (newest last). */
	private void saved(String name, boolean withPassword) throws Exception {
		// The server's password is "pw-" plus the name; the saved password, when kept, is the form
		// the server holds, which is the form a login later sends as pw.
		server.addAccount(name, "pw-" + name, "");
		server.account(name).autoToken = "at-" + name;
		SavedAccount a = new SavedAccount();
		a.account = name;
		a.password = withPassword ? server.account(name).passwd : "";
		a.autoToken = "at-" + name;
		UserStore.saveUser(RuntimeEnvironment.getApplication(), a);
		// The short pause makes consecutive saves differ in time, so the account saved last is
		// reliably the newest.
		Thread.sleep(5);
	}

	/** CWSdk.init, then CWSdk.login; returns the login screen. */
	private Dialog login(boolean autoLogin) throws Exception {
		TestSupport.init(act);
		CWSdk.login(act, game, autoLogin);
		// Both the auto-login screen and the full login screen hold the user field, so this finds
		// whichever one login opened.
		return shown("ch_dialog_login_edit_user");
	}

	/** The newest showing dialog holding the named view. */
	private Dialog shown(String viewName) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walks the shown dialogs from newest to oldest, skipping dismissed ones, so a dialog
		// reopened later wins over an older copy; null if none holds the view.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog d = dialogs.get(i);
			if (d.isShowing() && d.findViewById(ViewUtils.getViewId(act, viewName)) != null) {
				return d;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T v(Dialog d, String name) {
		// Unchecked cast: asking for the wrong view type fails at the caller with a
		// ClassCastException.
		return (T) d.findViewById(ViewUtils.getViewId(act, name));
	}

	private void tap(Dialog d, String name) {
		v(d, name).performClick();
		// Idling after the click runs work the click posted; answers that wait on the server still
		// need idleUntil.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void type(Dialog d, String name, String text) {
		((EditText) v(d, name)).setText(text);
	}

	private String text(Dialog d, String name) {
		return ((TextView) v(d, name)).getText().toString();
	}

	private void waitAnswer() throws Exception {
		TestSupport.idleUntil(() -> !answers.isEmpty());
	}

	private String success(String name) {
		// The token is generated by the server, so this gives only the prefix up to and including
		// the space before it.
		return "success " + name + " " + server.account(name).userId + " ";
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// ---------------------------------------------------------------- job 1: auto-login dialog

	@Test
	public void autoLoginWithoutSavedPasswordSendsSavedAutoToken() throws Exception {
		saved("older01", true);
		// Saved last, so it is the newest account and the one the auto-login screen offers.
		saved("tokenonly", false);
		Dialog d = login(true);
		assertEquals("tokenonly", text(d, "ch_dialog_login_edit_user"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A positive width shows the dialog was laid out after the looper idled, not merely
		// created.
		assertTrue(v(d, "ch_dialog_login_edit_user").getWidth() > 0);
		tap(d, "cw_dialog_btn_entergame");
		waitAnswer();
		// With no saved password, the saved auto token is what goes to the server, as at.
		assertEquals("at-tokenonly", server.lastParams("login/autoLogin").get("at"));
		// The token part must be one or more word characters and must not be the text "null".
		assertTrue(answers.get(0).matches(success("tokenonly") + "\\w+") && !answers.get(0).endsWith("null"));
		assertFalse(d.isShowing());
		// TYPE_AUTO keeps the saved entry and takes the new auto token; the session names the account
		assertEquals(server.account("tokenonly").autoToken,
				UserStore.loadUser(act, "tokenonly").autoToken);
		// The token refresh and the card-info check both follow the login, named by user name and
		// user id respectively.
		assertEquals("tokenonly", server.lastParams("sdk/refreshToken").get("un"));
		assertEquals(server.account("tokenonly").userId, server.lastParams("user/checkCardInfo").get("ui"));
		assertTrue(FloatViewManager.isShowing());
	}

	@Test
	public void autoLoginDropDownPicksAccountThatLogsInWithItsPassword() throws Exception {
		saved("keeper01", true);
		saved("newest01", false);
		saved("forget01", false);
		// keeper01 has played before: its login is no registration
		server.account("keeper01").logins = 3;
		Dialog d = login(true);
		tap(d, "ch_dialog_login_operate");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(ViewUtils.getViewId(act, "ch_pop_list"));
		// a row's delete icon forgets that saved account
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(ViewUtils.getViewId(act, "ch_list_delete")).performClick();
		assertNull(UserStore.loadUser(act, "forget01"));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("keeper01", ((SavedAccount) list.getAdapter().getItem(1)).account);
		// Picking position 1 fills keeper01 into the field and closes the popup.
		list.performItemClick(null, 1, 0);
		assertEquals("keeper01", text(d, "ch_dialog_login_edit_user"));
		assertFalse(popup.isShowing());
		tap(d, "cw_dialog_btn_entergame");
		waitAnswer();
		// keeper01 was saved with its password, so that saved password is sent as pw through
		// normal login rather than auto login.
		assertEquals(server.account("keeper01").passwd, server.lastParams("login/normalLogin").get("pw"));
		assertTrue(answers.get(0).startsWith(success("keeper01")));
		assertTrue(ShadowLog.getLogsForTag("GameReportHelper").isEmpty());
	}

	@Test
	public void autoLoginRefusedOrChangeUserOpensLoginDialog() throws Exception {
		saved("changed01", true);
		// Changing the server's password makes the saved one fail.
		server.account("changed01").passwd = "OTHER";
		Dialog d = login(true);
		tap(d, "cw_dialog_btn_entergame");
		// A refused auto login closes the auto screen, toasts the server's reason and opens the
		// full login screen prefilled with the account, without calling the game back.
		TestSupport.idleUntil(() -> !d.isShowing());
		assertEquals("进入游戏失败：账号或密码错误", toast());
		Dialog loginDialog = shown("ch_dialog_login_entergame");
		assertEquals("changed01", text(loginDialog, "ch_dialog_login_edit_user"));
		assertTrue(answers.isEmpty());

		loginDialog.dismiss();
		CWSdk.login(act, game, true);
		Dialog again = shown("cw_dialog_btn_entergame");
		// The change-user button closes the auto screen and opens the full login screen instead of
		// logging in.
		tap(again, "ch_dialog_change_user");
		assertFalse(again.isShowing());
		assertNotNull(shown("ch_dialog_login_entergame"));
	}

	// ---------------------------------------------------------------- job 2: account and password

	@Test
	public void accountLoginSendsSavedPasswordForPlaceholderAndReports() throws Exception {
		saved("placed01", true);
		Dialog d = login(false);
		assertEquals("placed01", text(d, "ch_dialog_login_edit_user"));
		// A saved account with a password shows the placeholder rather than the password itself.
		assertEquals(LoginDialog.PWD_PLACEHOLDER, text(d, "ch_dialog_login_edit_pwd"));
		// Ticks the agreement box; without it entergame only toasts, as the next test shows.
		tap(d, "ch_dialog_login_cbx");
		tap(d, "ch_dialog_login_entergame");
		waitAnswer();
		// The placeholder text is never sent; the saved password goes in its place.
		assertEquals(server.account("placed01").passwd, server.lastParams("login/normalLogin").get("pw"));
		assertTrue(answers.get(0).startsWith(success("placed01")));
		// The static web-page listener is cleared once login completes.
		assertNull(LoginDialog.sPwdListener);
		// the manifest's report flags 48 set both bits: onLogin, and onRegister for a first login
		assertEquals(2, ShadowLog.getLogsForTag("ActionUtils").size());
		// One GameReportHelper log for the registration report, next to the two ActionUtils logs.
		assertEquals(1, ShadowLog.getLogsForTag("GameReportHelper").size());
	}

	@Test
	public void accountLoginChecksStopRequestThenTypedPasswordGoesAsMd5() throws Exception {
		saved("typed001", false);
		Dialog d = login(false);
		// No saved password, so the password field starts empty.
		assertEquals("", text(d, "ch_dialog_login_edit_pwd"));
		tap(d, "ch_dialog_login_entergame");
		// Checks run in order before any request: agreement, then user name (spaces alone count as
		// empty), then password; tapping the description text also ticks the agreement.
		assertEquals("请阅读并同意用户协议", toast());
		tap(d, "ch_dialog_login_cbx_des");
		type(d, "ch_dialog_login_edit_user", "  ");
		tap(d, "ch_dialog_login_entergame");
		assertEquals("用户名不能为空", toast());
		type(d, "ch_dialog_login_edit_user", "typed001");
		tap(d, "ch_dialog_login_entergame");
		assertEquals("密码不能为空", toast());
		assertEquals(0, server.count("login/normalLogin"));

		type(d, "ch_dialog_login_edit_pwd", "wrong");
		tap(d, "ch_dialog_login_entergame");
		waitAnswer();
		// The server's refusal reaches the game as a failed answer, and the dialog stays up for
		// another attempt.
		assertEquals("failed 账号或密码错误", answers.get(0));
		type(d, "ch_dialog_login_edit_pwd", "pw-typed001");
		tap(d, "ch_dialog_login_entergame");
		TestSupport.idleUntil(() -> answers.size() == 2);
		// A typed password is sent as its MD5.
		assertEquals(CryptoUtils.md5String("pw-typed001"), server.lastParams("login/normalLogin").get("pw"));
		assertTrue(answers.get(1).startsWith(success("typed001")));
		// After success the saved password is the server's stored form, ready for later logins.
		assertEquals(server.account("typed001").passwd, UserStore.loadUser(act, "typed001").password);
	}

	@Test
	public void accountLoginClearIconAndAccountPickedOnWebPageFill() throws Exception {
		saved("nopass01", false);
		saved("withpw01", true);
		Dialog d = login(false);
		// The clear icon empties both fields.
		tap(d, "ch_dialog_login_del");
		assertEquals("", text(d, "ch_dialog_login_edit_user"));
		assertEquals("", text(d, "ch_dialog_login_edit_pwd"));
		// An account picked on the web page fills the user field; the password field gets the
		// placeholder only if that account has a saved password, otherwise it is emptied.
		LoginDialog.sPwdListener.onResult("withpw01");
		assertEquals("withpw01", text(d, "ch_dialog_login_edit_user"));
		assertEquals(LoginDialog.PWD_PLACEHOLDER, text(d, "ch_dialog_login_edit_pwd"));
		LoginDialog.sPwdListener.onResult("nopass01");
		assertEquals("nopass01", text(d, "ch_dialog_login_edit_user"));
		assertEquals("", text(d, "ch_dialog_login_edit_pwd"));
	}

	// ---------------------------------------------------------------- job 3: fast register

	@Test
	public void fastRegisterTakesServerAccountRegistersAndLogsIn() throws Exception {
		Dialog d = login(false);
		// the name sdk/init offered is used first, without a request
		String offered = text(d, "ch_dialog_login_edit_user");
		assertTrue(offered.matches("cw\\d{8}"));
		assertEquals(0, server.count("register/fastReg"));
		tap(d, "ch_dialog_login_operate");
		// In fast-register mode the operate button asks the server for a fresh account; the test
		// waits until the user field changes.
		TestSupport.idleUntil(() -> !offered.equals(text(d, "ch_dialog_login_edit_user")));
		String account = text(d, "ch_dialog_login_edit_user");
		String password = text(d, "ch_dialog_login_edit_pwd");
		assertEquals(1, server.count("register/fastReg"));
		assertTrue(account.matches("cw\\d{8}"));
		// The server's generated password is 8 characters.
		assertEquals(8, password.length());
		tap(d, "ch_dialog_login_cbx");
		tap(d, "ch_dialog_login_entergame");
		waitAnswer();
		assertEquals(account, server.lastParams("register/normalReg").get("un"));
		// Registration goes through normalReg with the offered name and the MD5 of the shown
		// password.
		assertEquals(CryptoUtils.md5String(password), server.lastParams("register/normalReg").get("pw"));
		assertTrue(answers.get(0).startsWith(success(account)));
		assertNotNull(UserStore.loadUser(act, account));
		// The fast-login account held in SdkContext is cleared once registration and login
		// succeed.
		assertNull(SdkContext.getInstance().getFastLoginAccount());
	}

	@Test
	public void fastRegisterGeneratesAccountWithoutServerAndChecksInput() throws Exception {
		TestSupport.init(act);
		// With the app key refused, the server will not supply an account, so one is generated on
		// the device instead.
		server.setAppKey("refused");
		CWSdk.login(act, game, false);
		Dialog d = shown("ch_dialog_login_edit_user");
		String offered = text(d, "ch_dialog_login_edit_user");
		tap(d, "ch_dialog_login_operate");
		TestSupport.idleUntil(() -> !offered.equals(text(d, "ch_dialog_login_edit_user")));
		String generated = text(d, "ch_dialog_login_edit_user");
		// The generated name is one letter then nine letters or digits, 10 characters in all, and
		// never the server's cw-plus-eight-digits form.
		assertTrue(generated.matches("[A-Za-z][A-Za-z0-9]{9}") && !generated.matches("cw\\d{8}"));
		assertEquals(generated, SdkContext.getInstance().getFastLoginAccount());
		// The key is restored so later requests would be accepted, proving the checks below stop
		// input before any request.
		server.setAppKey(TestSupport.APP_KEY);
		tap(d, "ch_dialog_login_entergame");
		assertEquals("请阅读并同意用户协议", toast());
		tap(d, "ch_dialog_login_cbx");
		// Each row is user name, password and expected toast: "abcd" has 4 characters, too few;
		// "13800138000" has the shape of a mobile number; "abc12" has 5 characters, too few;
		// "abc#123" holds '#'.
		String[][] cases = {{"abcd", "abc123", "用户名需要输入5-12位"},
				{"13800138000", "abc123", "不能使用手机号进行快速注册"},
				{"abcde", "abc12", "密码需要输入6-16位"},
				{"abcde", "abc#123", "密码包含非法字符"}};
		for (String[] c : cases) {
			type(d, "ch_dialog_login_edit_user", c[0]);
			type(d, "ch_dialog_login_edit_pwd", c[1]);
			tap(d, "ch_dialog_login_entergame");
			assertEquals(c[2], toast());
		}
		// None of the rejected cases reached the server.
		assertEquals(0, server.count("register/normalReg"));
	}

	// ---------------------------------------------------------------- job 4: phone and SMS code

	@Test
	public void phoneLoginCodeCountdownOnlyOnSuccessThenVerifyCodeLogsIn() throws Exception {
		Dialog d = login(false);
		// Switches to phone mode, where the forget button sends the SMS code and the password
		// field takes the code.
		tap(d, "ch_dialog_login_Phone");
		tap(d, "ch_dialog_login_forget");
		assertEquals("请输入手机号码", toast());
		// Ten digits not starting with 1 is rejected as a phone number, both by the send button
		// and by entergame.
		type(d, "ch_dialog_login_edit_user", "2380013800");
		tap(d, "ch_dialog_login_forget");
		assertEquals("请输入正确的手机号码", toast());
		tap(d, "ch_dialog_login_cbx");
		tap(d, "ch_dialog_login_entergame");
		assertEquals("请输入正确的手机号", toast());

		type(d, "ch_dialog_login_edit_user", "13800138000");
		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Offline, the send button only toasts; the saved network info is put back after.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(d, "ch_dialog_login_forget");
		assertEquals("请检查您当前的网络", toast());
		shadowOf(cm).setActiveNetworkInfo(network);
		// With the key refused the send fails, and the button keeps its label because the
		// countdown starts only on success.
		server.setAppKey("refused");
		tap(d, "ch_dialog_login_forget");
		TestSupport.idleUntil(() -> toast().startsWith("发送失败"));
		assertEquals("获取验证码", text(d, "ch_dialog_login_forget"));
		server.setAppKey(TestSupport.APP_KEY);
		tap(d, "ch_dialog_login_forget");
		TestSupport.idleUntil(() -> "发送成功".equals(toast()));
		assertEquals("13800138000", server.lastParams("register/authCode").get("un"));
		// The countdown begins at 60 seconds and may already have ticked once, hence 60 or 59,
		// with the button disabled meanwhile.
		assertTrue(text(d, "ch_dialog_login_forget").matches("(60|59)s"));
		assertFalse(v(d, "ch_dialog_login_forget").isEnabled());

		tap(d, "ch_dialog_login_entergame");
		// An empty code is rejected before the login request.
		assertEquals("请输入正确的验证码", toast());
		// The code the server issued for this number completes the phone login.
		type(d, "ch_dialog_login_edit_pwd", server.lastSmsCode("13800138000"));
		tap(d, "ch_dialog_login_entergame");
		waitAnswer();
		assertTrue(answers.get(0).startsWith(success("13800138000")));
	}

	// ---------------------------------------------------------------- job 5: after any login

	@Test
	public void timeOutTwoShowsLogoutDialogAndFailsWithoutReports() throws Exception {
		saved("tired001", true);
		// A timeOut of "2" with a message makes the server stop the player after login.
		server.setTimeOut("2", "今日游戏时间已用完");
		Dialog d = login(false);
		SdkContext.getInstance().getAccountInfo().setReportFlags(0);
		tap(d, "ch_dialog_login_cbx");
		tap(d, "ch_dialog_login_entergame");
		waitAnswer();
		assertEquals("failed 今日不可继续游戏", answers.get(0));
		// The server's message is shown in the logout dialog, and the login ends as failed.
		assertEquals("今日游戏时间已用完", text(shown("ch_dialog_logout_continue_exit"), "ch_dialog_logout_img_layout"));
		// The card-info check never runs, and neither report log is written.
		assertEquals(0, server.count("user/checkCardInfo"));
		assertTrue(ShadowLog.getLogsForTag("ActionUtils").isEmpty());
		assertTrue(ShadowLog.getLogsForTag("GameReportHelper").isEmpty());
	}

	@Test
	public void unboundPhoneWithShowBindMobileBindsBeforeLoginEnds() throws Exception {
		saved("unbound1", true);
		// With bind-mobile on and no phone on the account, the bind dialog opens and the game gets
		// no answer until binding finishes.
		server.setShowBindMobile(true);
		Dialog d = login(false);
		tap(d, "ch_dialog_login_cbx");
		tap(d, "ch_dialog_login_entergame");
		TestSupport.idleUntil(() -> shown("ch_dialog_bound_edit_code") != null);
		Dialog bind = shown("ch_dialog_bound_edit_code");
		assertTrue(answers.isEmpty());
		type(bind, "ch_dialog_bound_edit_phone", "13900139000");
		tap(bind, "ch_dialog_bound_btn_send");
		// Waits for the send request to reach the server, which then holds the code for this
		// number.
		TestSupport.idleUntil(() -> server.lastSmsCode("13900139000") != null);
		type(bind, "ch_dialog_bound_edit_code", server.lastSmsCode("13900139000"));
		tap(bind, "ch_dialog_bound_btn_ok");
		waitAnswer();
		assertTrue(answers.get(0).startsWith(success("unbound1")));
		// Binding stores the new number on the server account before the success answer.
		assertEquals("13900139000", server.account("unbound1").mobile);
	}

	@Test
	public void realNameDialogCancelFailsAndSubmitLetsIn() throws Exception {
		saved("realname", true);
		server.setRealNameRequired(true);
		Dialog d = login(false);
		tap(d, "ch_dialog_login_cbx");
		tap(d, "ch_dialog_login_entergame");
		TestSupport.idleUntil(() -> shown("ch_dialog_realname_close") != null);
		// Closing the real-name dialog without submitting fails the login and toasts why.
		tap(shown("ch_dialog_realname_close"), "ch_dialog_realname_close");
		assertEquals("failed 未完成实名认证", answers.get(0));
		assertEquals("需实名认证后，才可进入游戏", toast());

		// Reset again before the second login, as setUp does before the first.
		TokenRefresher.lastRefreshTime = 0;
		CWSdk.login(act, game, false);
		Dialog again = shown("ch_dialog_login_entergame");
		tap(again, "ch_dialog_login_cbx");
		tap(again, "ch_dialog_login_entergame");
		TestSupport.idleUntil(() -> shown("ch_dialog_realname_submit") != null);
		Dialog real = shown("ch_dialog_realname_submit");
		type(real, "ch_dialog_realname_name", "张三");
		type(real, "ch_dialog_realname_idcard", "11010519491231002X");
		// Submitting the name and ID number sends bindCardInfo for this user and then lets the
		// login succeed.
		tap(real, "ch_dialog_realname_submit");
		TestSupport.idleUntil(() -> answers.size() == 2);
		assertTrue(answers.get(1).startsWith(success("realname")));
		assertEquals("实名认证成功", toast());
		assertEquals("realname", server.lastParams("user/bindCardInfo").get("un"));
	}

	// ---------------------------------------------------------------- job 6: back key

	@Test
	public void backKeyLogsOutWhereLoggedInThenExits() throws Exception {
		saved("leaver01", true);
		Dialog d = login(false);
		// Signs the account in directly, so the session exists while the login dialog is still
		// showing.
		TestSupport.signIn(server, "leaver01", "pw-leaver01");
		// Back on the login dialog logs out the signed-in user, closes the dialog and answers
		// exit.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitAnswer();
		assertEquals("exit", answers.get(0));
		assertEquals("leaver01", server.lastParams("login/userLogout").get("un"));
		assertFalse(d.isShowing());
		// The session's user id is cleared by the logout.
		assertNull(SdkContext.getInstance().getUserId());
		// The last AppLog entry is the exit event naming the account's user id.
		assertEquals("onEventV3 exit {\"account\":\"" + server.account("leaver01").userId + "\"}",
				ShadowLog.getLogsForTag("AppLog").get(ShadowLog.getLogsForTag("AppLog").size() - 1).msg);

		// not logged in: no logout request, still the exit
		CWSdk.login(act, game, false);
		shown("ch_dialog_login_entergame").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestSupport.idleUntil(() -> answers.size() == 2);
		assertEquals("exit", answers.get(1));
		// Still one logout request: with no one signed in the second back press only answers exit.
		assertEquals(1, server.count("login/userLogout"));
	}

	// ---------------------------------------------------------------- job 7: forgot password

	@Test
	public void forgotPasswordResetsByBoundMobileAndReturnsToLogin() throws Exception {
		saved("forgot01", true);
		server.addAccount("nophone1", "pw", "");
		server.account("forgot01").mobile = "13700137000";
		Dialog d = login(false);
		// This layout opens the forgot-password dialog and hides the login dialog.
		tap(d, "ch_dialog_login_showpsd_layout");
		assertFalse(d.isShowing());
		Dialog forgot = shown("ch_dialog_btn_kf");
		// An empty account only toasts; an account with no bound mobile is refused by the server.
		tap(forgot, "ch_dialog_bound_btn_ok");
		assertEquals("账号不能为空", toast());
		type(forgot, "ch_dialog_bound_edit_phone", "nophone1");
		tap(forgot, "ch_dialog_bound_btn_ok");
		TestSupport.idleUntil(() -> "未绑定手机，请联系客服".equals(toast()));
		type(forgot, "ch_dialog_bound_edit_phone", "forgot01");
		tap(forgot, "ch_dialog_bound_btn_ok");
		// An account with a bound mobile moves on to the reset dialog, closing the forgot dialog.
		TestSupport.idleUntil(() -> shown("ch_dialog_bound_change_show_phone") != null);
		assertFalse(forgot.isShowing());

		Dialog reset = shown("ch_dialog_bound_change_show_phone");
		// The bound number is masked to its first three and last four digits: 13700137000 shows as
		// 137****7000.
		assertEquals("您绑定的手机号码为：137****7000", text(reset, "ch_dialog_bound_change_show_phone"));
		// The code is checked before the new password, both before any request.
		tap(reset, "ch_dialog_bound_btn_ok");
		assertEquals("请输入验证码", toast());
		type(reset, "ch_dialog_bound_edit_old_code", "000000");
		tap(reset, "ch_dialog_bound_btn_ok");
		assertEquals("请输入新密码", toast());
		tap(reset, "ch_dialog_bound_btn_send_old");
		TestSupport.idleUntil(() -> "发送成功".equals(toast()));
		type(reset, "ch_dialog_bound_edit_old_code", server.lastSmsCode("13700137000"));
		type(reset, "ch_dialog_bound_edit_new_code", "newpass1");
		tap(reset, "ch_dialog_bound_btn_ok");
		TestSupport.idleUntil(() -> "操作成功".equals(toast()));
		// The server now holds the MD5 of the new password, compared ignoring hex case.
		assertEquals(CryptoUtils.md5String("newpass1").toUpperCase(), server.account("forgot01").passwd.toUpperCase());
		assertFalse(reset.isShowing());
		// Finishing the reset closes its dialog and shows the hidden login dialog again.
		assertTrue(d.isShowing());
	}
}
