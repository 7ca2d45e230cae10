/*
 * Exercises the in-game session against a local GameServer, which counts requests and records the
 * role and token each request leaves. Every test starts from a fresh server, a zeroed refresh
 * clock and a finished init. Most then sign in as player01 and enter role r1 on server s9 at level
 * 12, before checking server state, SdkContext and the heartbeat alarm.
 */
package com.elsavia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.elsavia.TestSupport;
import com.elsavia.local.LocalPrefs;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.floatview.FloatViewManager;
import com.elsavia.moduel.game.GameInfo;
import com.elsavia.moduel.game.HeartbeatScheduler;
import com.elsavia.moduel.game.TokenRefresher;
import com.elsavia.moduel.logout.DebugInfoHelper;
import com.elsavia.utils.DeviceUtils;
import com.elsavia.utils.ViewUtils;
import com.elsavia.widget.CommonDialog;
import com.elsavia.widget.LoadingDialog2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.GameServer;

/** The game session: enterGame, heartbeat, updateLevel, handleBackAction, switchAccount, resume and debug info. */
@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest {
	private GameServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		// The field is static and so outlives a test; it is zeroed here and in fireHeartbeat so
		// that no time from an earlier test or heartbeat carries into the next refresh.
		TokenRefresher.lastRefreshTime = 0;
		activity = TestSupport.gameActivity();
		TestSupport.init(activity);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static boolean logged(String tag, String text) {
		return TestSupport.logged(tag, text);
	}

	static void enterGame(Activity activity) throws Exception {
		TestSupport.enterGame(activity, "r1", "s9", "Server 9", "Hero", 12);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void enterGameSendsRoleStoresSessionAndStartsHeartbeat() throws Exception {
		// before any login the server refuses: the game is told through the retry dialog
		CWSdk.enterGame(activity, "r1", "s9", "Server 9", "Hero", 12, null);
		// With a null callback, the refusal is visible only as the CommonDialog it raises, so the
		// test waits for that dialog.
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
		CommonDialog refused = (CommonDialog) ShadowDialog.getLatestDialog();
		assertTrue(refused.messageView.getText().toString().startsWith("获取数据失败:"));
		refused.dismiss();

		TestSupport.signIn(server, "player01", "secret1");
		server.setPaySort("[2,23]");
		// Taken before the call, so the heartbeat alarm time can be bounded on both sides.
		long before = System.currentTimeMillis();
		enterGame(activity);

		// The server keeps the last role parameters per account under short keys: r1 under ri, s9
		// under si, Hero under rn, 12 under rl and Server 9 under pn.
		Map<String, String> role = server.role("player01");
		assertEquals("r1", role.get("ri"));
		assertEquals("s9", role.get("si"));
		assertEquals("Hero", role.get("rn"));
		assertEquals("12", role.get("rl"));
		assertEquals("Server 9", role.get("pn"));
		GameInfo info = SdkContext.getInstance().getGameInfo();
		assertEquals("s9", info.serverId);
		assertEquals("[2,23]", info.paySort);
		assertEquals(role.get("session_id"), info.sessionId);
		long at = alarms().peekNextScheduledAlarm().triggerAtTime;
		// The first heartbeat is due five minutes after enterGame. Entering at 1,000,000 ms must
		// give a trigger time no earlier than 1,300,000, and no later than 300,000 ms past the
		// time of this check.
		assertTrue(at >= before + 5 * 60 * 1000L && at <= System.currentTimeMillis() + 5 * 60 * 1000L);
		// The GDTAction log line shows that enterGame made its report.
		assertTrue(logged("GDTAction", "ENTER_GAME"));
	}

	private AlertDialog fireHeartbeat(int refreshes) throws Exception {
		TokenRefresher.lastRefreshTime = 0;
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		// Done once the server has seen exactly this many refreshes and the SDK holds the token
		// the server issued; the counts run 1, 2 and 3 across the test.
		TestSupport.idleUntil(() -> server.count("sdk/refreshToken") == refreshes
				&& server.tokenOf("player01").equals(SdkContext.getInstance().getToken()));
		// Returns whichever alert was shown last, which may be one from an earlier heartbeat;
		// callers compare identity to tell them apart.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void heartbeatRefreshesTokenAndShowsNoticesByTheirRules() throws Exception {
		TestSupport.signIn(server, "player01", "secret1");
		enterGame(activity);

		// "1" with the marker word: shown once a day.
		server.setTimeOut("1", "您今日累计游戏时间已达1小时");
		AlertDialog notice = fireHeartbeat(1);
		assertTrue(notice.isShowing());
		TextView text = notice.findViewById(ViewUtils.getViewId(activity, "ch_dialog_logout_img_layout"));
		assertEquals("您今日累计游戏时间已达1小时", text.getText().toString());
		assertEquals(server.tokenOf("player01"), SdkContext.getInstance().getToken());
		// The daily record for type "1" is stored in LocalPrefs; the next fire checks that a
		// second notice of that type does not appear.
		assertTrue(LocalPrefs.isBoundTipsToday(activity, "1"));
		assertTrue(alarms().peekNextScheduledAlarm() != null);
		notice.dismiss();
		// The same latest dialog, and not showing, means the second heartbeat raised no new
		// notice, although it still refreshed the token.
		assertSame(notice, fireHeartbeat(2));
		assertFalse(notice.isShowing());

		// "2": shown every time.
		server.setTimeOut("2", "今日游戏时间已用完");
		AlertDialog stop = fireHeartbeat(3);
		// A different dialog object shows that type "2" was not held back by the daily record just
		// stored for type "1".
		assertNotSame(notice, stop);
		assertTrue(stop.isShowing());
		assertTrue(alarms().peekNextScheduledAlarm() != null);
	}

	@Test
	public void updateLevelSendsNewLevelOrAnswersFailure() throws Exception {
		TestSupport.signIn(server, "player01", "secret1");
		final String[] result = new String[1];
		UpdateRoleCallBack back = new UpdateRoleCallBack() {
			@Override
			public void success() {
				result[0] = "ok";
			}

			@Override
			public void failed(String msg) {
				result[0] = msg;
			}
		};
		// Before entering the game the server refuses the role.
		CWSdk.updateLevel("Hero", 13, back);
		TestSupport.idleUntil(() -> result[0] != null);
		assertEquals("角色未进入游戏", result[0]);

		enterGame(activity);
		result[0] = null;
		// Name and level both change in one call, and the server's stored role must show both.
		CWSdk.updateLevel("Hero2", 14, back);
		TestSupport.idleUntil(() -> result[0] != null);
		assertEquals("ok", result[0]);
		assertEquals("Hero2", server.role("player01").get("rn"));
		assertEquals("14", server.role("player01").get("rl"));
		// GameReportHelper logs the new level, so the level report ran for this update.
		assertTrue(logged("GameReportHelper", "level=14"));
	}

	@Test
	public void handleBackActionLogsOutAndClearsSession() throws Exception {
		TestSupport.signIn(server, "player01", "secret1");
		enterGame(activity);
		FloatViewManager.showFloat(activity);
		final int[] exits = new int[1];
		// Exits are counted rather than flagged, so the second call below can be told apart from
		// the first.
		ExitCallBack exit = () -> exits[0]++;

		CWSdk.handleBackAction(activity, exit);
		// Checked right after the call and before any idling, so the loading dialog is up while
		// the logout request is in flight.
		assertTrue(LoadingDialog2.current.dialog.isShowing());
		TestSupport.idleUntil(() -> exits[0] == 1);
		assertEquals(1, server.count("login/userLogout"));
		assertNull(server.tokenOf("player01"));
		assertTrue(logged("AppLog", "onEventV3 exit"));
		assertFalse(FloatViewManager.isShowing());
		// The heartbeat receiver's static instance is released along with the session.
		assertNull(HeartbeatScheduler.HeartbeatReceiver.instance);
		assertNull(SdkContext.getInstance().getUserId());
		assertNull(SdkContext.getInstance().getGameInfo());

		// Not logged in: no logout request, still the exit.
		CWSdk.handleBackAction(activity, exit);
		TestSupport.idleUntil(() -> exits[0] == 2);
		assertEquals(1, server.count("login/userLogout"));
	}

	@Test
	public void switchAccountClearsSessionAndReloads() throws Exception {
		TestSupport.signIn(server, "player01", "secret1");
		final boolean[] done = new boolean[1];
		CWSdk.switchAccount(activity, () -> done[0] = true);
		// The user id is gone synchronously, before any idling, while the loading dialog shows.
		assertTrue(LoadingDialog2.current.dialog.isShowing());
		assertNull(SdkContext.getInstance().getUserId());
		TestSupport.idleUntil(() -> done[0]);
		// current goes null only in the static dismiss, so the reload closed the loading dialog.
		assertNull(LoadingDialog2.current);
		SdkContext sdk = SdkContext.getInstance();
		// The reload restores what init loaded: the app key, the saved account list with player01
		// first, and the device number stored for app id 1001.
		assertEquals(TestSupport.APP_KEY, sdk.getAppKey());
		assertEquals("player01", sdk.getLoginAccounts().get(0).account);
		assertEquals(DeviceUtils.readDeviceNo(activity, 1001), sdk.getDeviceNo());
	}

	@Test
	public void resumeAppIdKeyAndDebugInfo() throws Exception {
		CWSdk.onActivityResume(activity);
		assertTrue(logged("GDTAction", "START_APP"));
		// Cleared so the check below sees only the second resume's lines.
		ShadowLog.clear();
		// Replacing the report flags with 0x10 alone is enough to stop the START_APP line on the
		// next resume.
		SdkContext.getInstance().getAccountInfo().setReportFlags(0x10);
		CWSdk.onActivityResume(activity);
		assertFalse(logged("GDTAction", "START_APP"));

		assertEquals(1001, CWSdk.getAppId());
		assertEquals(TestSupport.APP_KEY, CWSdk.getAppKey());
		// The debug info appears as a toast, and its text must hold the package name, source id,
		// app id and app key.
		DebugInfoHelper.showDebugInfo(activity);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.contains("游戏包名:com.elsavia.cwsdk") && toast.contains("SourceId:1")
				&& toast.contains("AppId:1001") && toast.contains("AppKey:" + TestSupport.APP_KEY));
	}
}
