/*
 * Runs the README's game flow once from start to end and prints each step: CWSdk init, login
 * through the dialog, enterGame, updateLevel, onlinePay and handleBackAction, then the same SDK
 * driven as a host plug-in through SJSDK. One GameServer is shared by the whole class and serves
 * every request the SDK makes. Each SDK callback stores a line in the static answer; awaitAnswer
 * idles the main looper until that line appears, prints it and clears it, so the steps run
 * strictly one after another. Views are found by resource name and tapped, and the looper is idled
 * after each tap.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.elsavia.api.CWSdk;
import com.elsavia.api.EnterGameCallBack;
import com.elsavia.api.LoginCallBack;
import com.elsavia.api.PayCallBack;
import com.elsavia.api.UpdateRoleCallBack;
import com.mirorix.sj.bean.SJSDKParams;
import com.mirorix.sj.platform.SJSDK;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.GameServer;
import standin.HostServer;

/**
 * The README's example: a game that uses the SDK, played under Robolectric against the stand-in
 * game server. Not a test (its name is outside surefire's default includes); it runs with
 * mvn -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	/**
	 * The player's credentials, registered on the server before play and typed into the login
	 * dialog.
	 */
	static final String ACCOUNT = "player2024";
	static final String PASSWORD = "secret88";
	static GameServer server;
	/**
	 * Holds one callback line at a time: awaitAnswer clears it after printing, so a callback that
	 * answered twice before the wait would keep only its second line.
	 */
	static String answer;

	@BeforeClass
	public static void startServer() throws Exception {
		// The app key is the manifest's CW_AppKey: the server checks each request's signature with it.
		server = new GameServer("cw_example_app_key").start();
		server.useForSdk();
		say("stand-in game server at " + server.url() + " (cwsdk.passport.url and cwsdk.pay.url point at it)");
		// The player already has an account on the game's server.
		say("server: account " + ACCOUNT + " registered, user id " + server.addAccount(ACCOUNT, PASSWORD, ""));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void play() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		say("app started: " + app.getClass().getName());
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();

		say("CWSdk.init");
		// PORTRAIT is the orientation passed to init; the callback only answers, and awaitAnswer
		// holds the run until it has.
		CWSdk.init(game, CWSdk.PORTRAIT, () -> answer("init callback: done"));
		awaitAnswer();

		say("CWSdk.login: the login dialog opens");
		CWSdk.login(game, new LoginCallBack() {
			@Override
			public void success(String username, String memId, String token) {
				answer("login success: username=" + username + " memId=" + memId + " token=" + token);
			}

			@Override
			public void failed(String msg) {
				answer("login failed: " + msg);
			}

			@Override
			public void exit() {
				answer("login exit");
			}
		}, false);
		// The login dialog comes up through the main looper, so the looper is idled before
		// getLatestDialog is read.
		idle();
		Dialog login = ShadowDialog.getLatestDialog();
		tap(login, "ch_dialog_login_account");
		this.<EditText>view(login, "ch_dialog_login_edit_user").setText(ACCOUNT);
		this.<EditText>view(login, "ch_dialog_login_edit_pwd").setText(PASSWORD);
		// The checkbox is tapped rather than set, so its click listener runs as it would on a
		// device.
		tap(login, "ch_dialog_login_cbx");
		say("player typed " + ACCOUNT + " / " + PASSWORD + ", ticked the agreement and tapped enter");
		tap(login, "ch_dialog_login_entergame");
		awaitAnswer();

		say("CWSdk.enterGame role r-7 \"Hero\" level 1 on server s1 \"Server One\"");
		CWSdk.enterGame(game, "r-7", "s1", "Server One", "Hero", 1, new EnterGameCallBack() {
			@Override
			public void success() {
				// Reads the server's stored role inside the callback, after enterGame has
				// succeeded.
				answer("enterGame success; server keeps " + server.role(ACCOUNT));
			}

			@Override
			public void exit() {
				answer("enterGame exit");
			}
		});
		awaitAnswer();

		say("CWSdk.updateLevel \"Hero\" to level 2");
		CWSdk.updateLevel("Hero", 2, new UpdateRoleCallBack() {
			@Override
			public void success() {
				answer("updateLevel success; server keeps " + server.role(ACCOUNT));
			}

			@Override
			public void failed(String msg) {
				answer("updateLevel failed: " + msg);
			}
		});
		awaitAnswer();

		say("CWSdk.onlinePay 60 gems for 6.0 yuan, game order g-1001: the pay dialog opens");
		CWSdk.onlinePay(game, "60 gems", 6f, 60, "a bag of gems", "g-1001", new PayCallBack() {
			@Override
			public void success(String orderNo) {
				answer("onlinePay success: " + orderNo);
			}

			@Override
			public void failed(String msg) {
				// The failed branch prints what the server recorded for the last order next to the
				// message.
				answer("onlinePay failed: " + msg + "; server order " + server.lastOrder().get("sdk_orderno")
						+ " amount " + server.lastOrder().get("oa") + " fen for " + server.lastOrder().get("gp"));
			}
		});
		// The pay dialog opens after a server round trip, so this waits for a dialog other than
		// the login one that has the submit button; find is used rather than view because the
		// button is expected to be missing while waiting.
		waitFor(() -> ShadowDialog.getLatestDialog() != login
				&& find(ShadowDialog.getLatestDialog(), "ch_dailog_pay_sumbit") != null);
		Dialog pay = ShadowDialog.getLatestDialog();
		tap(pay, "ch_dialog_pay_item_type_0");
		say("player chose the first pay type (Alipay) and tapped pay; the billing stand-in answers unpaid");
		tap(pay, "ch_dailog_pay_sumbit");
		awaitAnswer();

		// After a pay result the SDK reloads the wallet; the game leaves once the server has answered it.
		waitFor(() -> server.count("ucenter/myb") > 0);
		// One more idle lets the main thread handle the wallet answer before the back action.
		idle();
		say("CWSdk.handleBackAction");
		CWSdk.handleBackAction(game, () -> answer("handleBackAction exit; server token now " + server.tokenOf(ACCOUNT)));
		awaitAnswer();

		playOnHost();
	}

	/** The same SDK as a plug-in of the host SDK: the host stand-in creates ElsaViaUser and forwards login. */
	private void playOnHost() throws Exception {
		// A fresh key pair for this run: kp[0] goes to the HostServer and kp[1] is the SDK's
		// PRIVATE_KEY.
		String[] kp = HostServer.generateKeyPair();
		HostServer hs = new HostServer("12", "KEY", kp[0]);
		hs.start();
		// A process-wide property that points SJSDK at this HostServer; it is not cleared
		// afterwards.
		System.setProperty("sjsdk.server.url", hs.getUrl());
		say("host: stand-in host server at " + hs.getUrl());
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// The game activity is parented to a host activity, as when a host embeds the game.
		shadowOf(game).setParent(host);
		// The host's listener reports into the same answer field, so awaitAnswer serves both
		// flows.
		SJSDK.getInstance().setResultListener((code, msg) -> answer("host result " + code + ": " + msg));
		say("host: SJSDK.init");
		SJSDK.getInstance().init(game, new SJSDKParams().put(SJSDKParams.APP_ID, "12")
				.put(SJSDKParams.APP_KEY, "KEY").put(SJSDKParams.PRIVATE_KEY, kp[1]));
		awaitAnswer();
		say("host: SJSDK.login: the auto-login dialog shows the saved account; player taps enter");
		SJSDK.getInstance().login();
		idle();
		// No login form is filled here: the enter button of the auto-login dialog is tapped once
		// the idle has shown it.
		tap(ShadowDialog.getLatestDialog(), "cw_dialog_btn_entergame");
		awaitAnswer();
		hs.stop();
	}

	static void say(String line) {
		System.out.println("[example] " + line);
	}

	static void answer(String line) {
		answer = line;
	}

	static void idle() {
		// Runs every task already queued on the main looper, which is how posted SDK callbacks get
		// delivered here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until a callback answers, then prints the answer. */
	static void awaitAnswer() throws Exception {
		waitFor(() -> answer != null);
		say("  -> " + answer);
		answer = null;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Wall-clock deadline of 15000 ms; each turn idles the looper, checks the condition and
		// sleeps 10 ms so that background threads such as network calls can progress between
		// idles.
		long end = System.currentTimeMillis() + 15000;
		// The condition is first checked after an idle, never before one.
		for (idle(); !condition.call(); idle()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no answer in 15 s");
			}
			Thread.sleep(10);
		}
	}

	/** A view of the dialog, found by its resource name as the SDK finds it. */
	static <T extends View> T find(Dialog dialog, String name) {
		Application app = RuntimeEnvironment.getApplication();
		// getIdentifier looks the name up as type "id" in the app's package; an unknown name gives
		// 0, for which no view is found and the result is null.
		return dialog.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
	}

	<T extends View> T view(Dialog dialog, String name) {
		// Unlike find, a missing view is an error here, and the error names the view.
		T v = find(dialog, name);
		if (v == null) {
			throw new AssertionError("no view " + name);
		}
		return v;
	}

	void tap(Dialog dialog, String name) {
		view(dialog, name).performClick();
		// Idled after each tap so that the click's effects, such as a new dialog, are in place
		// before the next step.
		idle();
	}
}
