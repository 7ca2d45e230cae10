/*
 * Covers SDK start-up against a local GameServer. This includes CWApplication's start, which reads
 * report flags and advertising ids, and CWSdk.init, which loads app data, registers the device and
 * unpacks the HTML bundle. It also covers init's guards on activity and network, and the
 * permission screen, which asks for two permissions in turn and re-runs init once both are
 * granted. Tests change package metadata and stored files directly to reach each branch.
 */
package com.elsavia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;

import com.elsavia.TestSupport;
import com.elsavia.local.LocalPrefs;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.web.CWRequestPermisionActivity;
import com.elsavia.utils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimerTask;

import standin.GameServer;

/** Start-up: the app's start (CWApplication) and CWSdk.init with its InitTask and permission screen. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
	private GameServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static boolean logged(String tag, String text) {
		return TestSupport.logged(tag, text);
	}

	private Bundle metaData() {
		// Robolectric's mutable copy of the application metadata, so a test can change what the
		// SDK reads from the manifest.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
	}

	@Test
	public void applicationStartReadsReportBitsAndAdvertisingIds() throws Exception {
		// The manifest names CWApplication, so the start already ran: CW_ReportFlags 48 and AppLog started.
		assertTrue(app instanceof CWApplication);
		assertEquals(48, SdkContext.getInstance().getAccountInfo().getReportFlags());
		assertTrue(logged("AppLog", "init"));

		// No stored ids: IdsFetcher fetches them, and they are stored and used.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5");
		CWSdk.onApplicationCreate(app);
		// The fetch finishes asynchronously, so the test idles until the stored ids are non-empty.
		TestSupport.idleUntil(() -> !DeviceUtils.getStoredIds(app).isEmpty());
		String ids = DeviceUtils.getStoredIds(app);
		assertEquals(ids, SdkContext.getInstance().getOaid());

		// Stored ids are used straight away; without the 0x10 bit AppLog is not started.
		ShadowLog.clear();
		DeviceUtils.saveIds(app, "stored-ids");
		// 48 is 0x30; writing 0x20 keeps only the higher of those two bits, and the second start
		// reads the flags from metadata again.
		metaData().putInt(DeviceUtils.REPORT_FLAGS_META_KEY, 0x20);
		CWSdk.onApplicationCreate(app);
		assertEquals("stored-ids", SdkContext.getInstance().getOaid());
		assertEquals(0x20, SdkContext.getInstance().getAccountInfo().getReportFlags());
		assertFalse(logged("AppLog", "init"));
	}

	@Test
	public void initRunsInitTaskAgainstServer() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5");
		Activity activity = TestSupport.gameActivity();
		long start = System.currentTimeMillis();
		TestSupport.init(activity);
		// The callback comes no sooner than two seconds after init starts, even against a local
		// server.
		assertTrue(System.currentTimeMillis() - start >= 2000);

		SdkContext sdk = SdkContext.getInstance();
		// The channel init saves, which the sdk/init request must carry as plan_id.
		assertEquals("official", LocalPrefs.getGameChannel(app));
		assertEquals(TestSupport.APP_KEY, sdk.getAppKey());
		assertEquals(1001, sdk.getAppId());
		assertEquals(1, sdk.getInitInfo().sourceId);
		// A new device number is reported by stat/deviceActive and kept once accepted.
		String deviceNo = sdk.getDeviceNo();
		assertTrue(server.activeDevices().contains(deviceNo));
		assertEquals(deviceNo, DeviceUtils.readDeviceNo(app, 1001));
		// The device token (here the Android ID) is set before the report, which sends it as "mac".
		assertEquals("a1b2c3d4e5", sdk.getDeviceToken());
		assertEquals("a1b2c3d4e5", server.lastParams("stat/deviceActive").get("mac"));
		// The HTML zip is unpacked, and sdk/init is sent with the saved channel.
		assertTrue(new File(app.getFilesDir(), "cwsdk_html/CWHtml/version.txt").length() > 0);
		assertEquals("official", server.lastParams("sdk/init").get("plan_id"));
		assertEquals(1, server.count("sdk/init"));
	}

	@Test
	public void storedDeviceNumberIsReusedAndIncompleteHtmlIsUnpackedAgain() throws Exception {
		// Saved under app id 1001, the id init reads, so init finds it and does not register the
		// device again.
		DeviceUtils.writeDeviceNo(app, "DN-SAVED", 1001);
		File html = new File(app.getFilesDir(), "cwsdk_html/CWHtml");
		html.mkdirs();
		// version.txt names Error.html, which is created empty; init unpacks the bundle again, so
		// that file ends up non-empty.
		FileOutputStream out = new FileOutputStream(new File(html, "version.txt"));
		out.write("Error.html".getBytes());
		out.close();
		new File(html, "Error.html").createNewFile();

		TestSupport.init(TestSupport.gameActivity());
		assertEquals("DN-SAVED", SdkContext.getInstance().getDeviceNo());
		// No stat/deviceActive request at all when a stored number is found.
		assertEquals(0, server.count("stat/deviceActive"));
		assertTrue(new File(html, "Error.html").length() > 0);
	}

	@Test
	public void missingAppIdIsLoggedAndARefusedDeviceNumberIsNotKept() throws Exception {
		// Removing CW_AppID and resetting SdkContext makes init run with no app id loaded.
		metaData().remove("CW_AppID");
		SdkContext.reset();
		TestSupport.init(TestSupport.gameActivity());
		// The callback still ran; no app key was read, so the server refused the report.
		assertTrue(logged("cwsdk_log_tag", "loadDataFromResource"));
		assertNull(SdkContext.getInstance().getAppKey());
		assertEquals(0, server.count("stat/deviceActive"));
		// Read under id 0, since no app id was loaded; the empty string means the refused number
		// was not saved.
		assertEquals("", DeviceUtils.readDeviceNo(app, 0));
	}

	@Test
	public void initGuardsActivityAndNetwork() throws Exception {
		// A null activity throws CWException at once rather than reporting through the callback.
		try {
			CWSdk.init(null, CWSdk.PORTRAIT, null);
			fail();
		} catch (CWException expected) {
		}
		Activity activity = TestSupport.gameActivity();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the toast text is what the test checks; a null callback is
		// passed because completion is not awaited.
		shadowOf(cm).setActiveNetworkInfo(null);
		CWSdk.init(activity, CWSdk.PORTRAIT, null);
		assertEquals("请检查当前的网络", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingPermissionsOpenPermissionScreenWhichReInits() throws Exception {
		// Both permissions are denied, so init takes the permission-screen path instead of
		// loading.
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] done = new boolean[1];
		CWSdk.init(game, CWSdk.PORTRAIT, () -> done[0] = true);
		// init starts CWRequestPermisionActivity from the game activity instead of loading.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(CWRequestPermisionActivity.class.getName(), intent.getComponent().getClassName());

		CWRequestPermisionActivity screen = Robolectric.buildActivity(CWRequestPermisionActivity.class, intent).setup().get();
		// The screen asks for the two permissions one at a time, phone state first, and moves on
		// only once that one is granted.
		TestSupport.idleUntil(() -> Manifest.permission.READ_PHONE_STATE.equals(lastRequested(screen)));
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TestSupport.idleUntil(() -> Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(lastRequested(screen)));
		// Still not done after only one grant, because init waits for both.
		assertFalse(done[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TestSupport.idleUntil(() -> done[0] && screen.isFinishing());
		// Exactly one sdk/init request, from the re-run after the screen.
		assertEquals(1, server.count("sdk/init"));
	}

	@Test
	public void deniedPermissionShowsSettingsDialog() throws Exception {
		// Only phone state is denied, so the screen asks for it and the denial path can be
		// reached.
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		final boolean[] done = new boolean[1];
		CWSdk.init(Robolectric.buildActivity(Activity.class).setup().get(), CWSdk.PORTRAIT, () -> done[0] = true);
		// a screen left while it still asks stops asking
		ActivityController<CWRequestPermisionActivity> left = Robolectric.buildActivity(CWRequestPermisionActivity.class).setup();
		left.pause().stop().destroy();
		// java.util.Timer throws IllegalStateException on schedule once cancelled, so the throw
		// shows that destroy cancelled phoneStateTimer.
		try {
			left.get().phoneStateTimer.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail();
		} catch (IllegalStateException cancelled) {
		}

		CWRequestPermisionActivity screen = Robolectric.buildActivity(CWRequestPermisionActivity.class).setup().get();
		// The denial is fed straight into the result callback rather than through the platform
		// permission dialog.
		screen.onRequestPermissionsResult(CWRequestPermisionActivity.REQUEST_CODE,
				new String[] { Manifest.permission.READ_PHONE_STATE }, new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("请在设置中开启设备信息权限,以正常游戏。", shadowOf(dialog).getMessage().toString());
		// On denial the screen stays open behind its settings dialog instead of finishing.
		assertFalse(screen.isFinishing());

		// its button opens a permission screen for a result, in this task; coming back checks again
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idled so the click's work runs before the started intents are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings;
		// Intents are read in start order; the screen's own permission requests come first and are
		// skipped.
		do { // past the permission requests
			settings = shadowOf(screen).getNextStartedActivityForResult();
		} while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(settings.intent.getAction()));
		assertEquals(CWRequestPermisionActivity.REQUEST_CODE, settings.requestCode);
		// A zero NEW_TASK bit means the settings activity was not started in a new task, which a
		// result from startActivityForResult needs in order to be delivered.
		assertEquals(0, settings.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result code is RESULT_CANCELED, yet the permissions granted just before still let
		// the screen finish and init complete.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		TestSupport.idleUntil(() -> done[0] && screen.isFinishing());
	}

	private static String lastRequested(Activity activity) {
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Null when nothing has been requested yet, which keeps idleUntil polling instead of
		// throwing.
		return request == null ? null : request.requestedPermissions[0];
	}
}
