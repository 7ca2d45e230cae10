/*
 * Helpers the Robolectric tests share. Robolectric runs main-looper work only when the looper is
 * idled. So each helper that starts asynchronous SDK work records completion in a one-element
 * array from the callback, then calls idleUntil, which alternates idling with short real sleeps so
 * that replies from the server threads can arrive.
 */
package com.elsavia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.elsavia.api.CWSdk;
import com.elsavia.api.EnterGameCallBack;
import com.elsavia.http.ResultCallback;
import com.elsavia.moduel.login.LoginApi;
import com.elsavia.utils.CryptoUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import standin.GameServer;

/** Shared set-up for the Robolectric tests: the stand-in server, a game activity, init and login. */
public final class TestSupport {

	/**
	 * The key the GameServer is built with; tests also compare the app key the SDK loads against
	 * it.
	 */
	public static final String APP_KEY = "cw_example_app_key";

	private TestSupport() {
	}

	/** Starts the stand-in game server on a free loopback port and points the SDK at it. */
	public static GameServer startServer() throws Exception {
		GameServer server = new GameServer(APP_KEY).start();
		server.useForSdk();
		return server;
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The deadline uses wall-clock time rather than a loop count, because each pass also
		// sleeps.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idle first and then test, so work already queued gets a chance to finish before the
			// first check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			// The short sleep lets background threads make progress between idles instead of
			// spinning.
			Thread.sleep(10);
		}
	}

	/** A plain game activity, with the permissions CWSdk.init asks for granted. */
	public static Activity gameActivity() {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the activity starts, so init finds them and does not open the permission
		// screen; SdkStartTest denies them to reach that screen.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs CWSdk.init and waits for its callback. */
	public static void init(Activity activity) throws Exception {
		// A one-element array, so the anonymous class can set a flag the enclosing method reads;
		// captured locals must be effectively final.
		final boolean[] done = new boolean[1];
		CWSdk.init(activity, CWSdk.PORTRAIT, new Runnable() {
			@Override
			public void run() {
				done[0] = true;
			}
		});
		idleUntil(() -> done[0]);
	}

	/** Registers the account on the server and logs in with LoginApi, as the login dialogs do. */
	public static void signIn(GameServer server, String account, String password) throws Exception {
		// The account is added only if missing, so a second signIn with the same name reuses it.
		if (server.account(account) == null) {
			server.addAccount(account, password, "");
		}
		final String[] result = new String[1];
		LoginApi.normalLogin(account, CryptoUtils.md5String(password), new ResultCallback<String>() {
			@Override
			public void onSuccess(String firstLogin) {
				result[0] = "ok";
			}

			@Override
			public void onError(int code, String msg) {
				result[0] = "error " + code + " " + msg;
			}
		});
		idleUntil(() -> result[0] != null);
		// An error reply fails the test with a message of the form "error <code> <msg>"; a reply
		// that never comes has already failed inside idleUntil.
		if (!"ok".equals(result[0])) {
			throw new AssertionError(result[0]);
		}
	}

	/** Runs CWSdk.enterGame with the given role and waits for its success. */
	public static void enterGame(Activity activity, String roleId, String serverId, String serverName,
			String roleName, int level) throws Exception {
		final boolean[] ok = new boolean[1];
		CWSdk.enterGame(activity, roleId, serverId, serverName, roleName, level, new EnterGameCallBack() {
			@Override
			public void success() {
				ok[0] = true;
			}

			@Override
			public void exit() {
			}
		});
		idleUntil(() -> ok[0]);
	}

	/** Whether a log line of the tag holds the text (the report stand-ins log each call). */
	public static boolean logged(String tag, String text) {
		// Scans every line logged under the tag, so a match from an earlier step in the same test
		// also counts unless ShadowLog.clear has run.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
