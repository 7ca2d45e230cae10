/*
 * Checks the floating logo and its menu, all reached through FloatViewManager's static instance:
 * placement from saved prefs, dragging and sliding to an edge, dimming, saving its place on
 * dismiss, relayout after an orientation change, hiding and a shake that brings it back, and the
 * web pages its menu opens. setUp and tearDown both dismiss without saving, so a logo left by
 * another test cannot remain in the window list. windowViews lists the views added to the window
 * manager, which is how the tests see whether the logo or the menu backdrop is attached.
 */
package com.elsavia.moduel.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elsavia.TestSupport;
import com.elsavia.api.CWSdk;
import com.elsavia.local.LocalPrefs;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.web.ProxyWebActivity;
import com.elsavia.utils.ViewUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class FloatViewTest {
	private GameServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		FloatViewManager.dismissAndSaveFloat(false);
		server = TestSupport.startServer();
		activity = TestSupport.gameActivity();
		TestSupport.init(activity);
		TestSupport.signIn(server, "floatuser", "secret1");
		LocalPrefs.setFirstTime(activity, false);
	}

	@After
	public void tearDown() {
		FloatViewManager.dismissAndSaveFloat(false);
		server.stop();
	}

	private List<View> windowViews() {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		// The window manager's shadow records views added with addView, so contains() tells
		// whether a view is attached.
		return ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
	}

	private static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A touch at (x, y) on the screen, (x - left, y - top) on the logo. */
	private static void touch(View logo, int action, float x, float y, float left, float top) {
		// obtain sets the raw position equal to (x, y); offsetLocation then shifts only the local
		// position, so the logo sees screen and view coordinates at once.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		e.offsetLocation(-left, -top);
		logo.dispatchTouchEvent(e);
	}

	private FloatMenuDialog tapLogo() {
		FloatLogoView logo = FloatViewManager.instance.floatView;
		// Assumes the logo sits at (0, 100); the same point on down and up, with no move between,
		// is a tap.
		touch(logo, MotionEvent.ACTION_DOWN, 12, 110, 0, 100);
		touch(logo, MotionEvent.ACTION_UP, 12, 110, 0, 100);
		idleFor(50);
		return FloatViewManager.instance.menu;
	}

	private FloatMenuDialog tapMenu(String item) throws Exception {
		FloatMenuDialog menu = tapLogo();
		assertTrue(menu.dialog.isShowing());
		menu.contentView.findViewById(ViewUtils.getViewId(activity, item)).performClick();
		// 500 ms lets the menu finish closing after an item is clicked.
		idleFor(500);
		assertFalse(menu.dialog.isShowing());
		return menu;
	}

	@Test
	public void logoSitsAtSavedPlaceSlidesToNearerEdgeDimsAndSavesItsPlace() throws Exception {
		LocalPrefs.saveFloatPosition(activity, true, 0, 300);
		FloatViewManager.showFloat(activity);
		FloatLogoView logo = FloatViewManager.instance.floatView;
		assertTrue(windowViews().contains(logo));
		// x 0 and y 300 come straight from the saved left-edge position.
		assertEquals(0, logo.layoutParams.x);
		assertEquals(300, logo.layoutParams.y);
		assertFalse(logo.isOnRightEdge());

		// drag from the left edge to the right half; on release it slides to the right edge
		touch(logo, MotionEvent.ACTION_DOWN, 10, 310, 0, 300);
		touch(logo, MotionEvent.ACTION_MOVE, 200, 250, 0, 300);
		// The pointer moved by (190, -60) from the down point: 10 to 200 gives x 0 + 190, and 310
		// to 250 gives y 300 - 60 = 240.
		assertEquals(190, logo.layoutParams.x);
		assertEquals(240, logo.layoutParams.y);
		// The right-edge resting x lies past the screen: width + 10 + logo width, so a 320 px
		// screen and a 48 px logo give 378.
		int end = activity.getResources().getDisplayMetrics().widthPixels + 10 + logo.getWidth();
		touch(logo, MotionEvent.ACTION_UP, 200, 250, 190, 240);
		// Two seconds cover the slide to the edge.
		idleFor(2000);
		assertTrue(logo.isOnRightEdge());
		assertEquals(end, logo.layoutParams.x);
		assertEquals(end, (int) logo.getFloatX());
		assertEquals(240, (int) logo.getFloatY());

		// idle for 3 s: dark image, then the right edge image
		int dark = ViewUtils.getDrawableId(activity, "cw_dialog_float_dark");
		// After about 3 s without touches the logo first switches to the dark image, then to the
		// image for the edge it rests on.
		TestSupport.idleUntil(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() == dark);
		int edge = ViewUtils.getDrawableId(activity, "cw_dialog_float_dark_right");
		TestSupport.idleUntil(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() == edge);

		// Dismissing with true saves the side, x and y to LocalPrefs before the logo leaves the
		// window.
		FloatViewManager.dismissAndSaveFloat(true);
		assertFalse(FloatViewManager.isShowing());
		assertFalse(windowViews().contains(logo));
		assertFalse(LocalPrefs.isFloatOnLeft(activity));
		assertEquals(end, LocalPrefs.getFloatX(activity));
		assertEquals(240, LocalPrefs.getFloatY(activity));

		// shown again at the saved right edge
		FloatViewManager.showFloat(activity);
		FloatLogoView again = FloatViewManager.instance.floatView;
		assertTrue(again.isOnRightEdge());
		// Shown again from a right-edge save, x is the display width rather than the saved x.
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), again.layoutParams.x);
		assertEquals(240, again.layoutParams.y);
	}

	@Test
	public void tapOpensMenuOnTheLogosSideAndTheBackdropClosesIt() throws Exception {
		LocalPrefs.saveFloatPosition(activity, false, 500, 100);
		FloatViewManager.showFloat(activity);
		FloatMenuDialog menu = tapLogo();
		assertTrue(menu.dialog.isShowing());
		assertEquals(Gravity.RIGHT, menu.dialog.getWindow().getAttributes().gravity);
		ViewGroup row = (ViewGroup) menu.contentView;
		assertEquals(ViewUtils.getViewId(activity, "ch_dialog_float_icon"), row.getChildAt(row.getChildCount() - 1).getId());
		View backdrop = FloatViewManager.instance.logoView;
		assertTrue(windowViews().contains(backdrop));

		backdrop.performClick();
		idleFor(300);
		assertFalse(menu.dialog.isShowing());
		assertNull(FloatViewManager.instance.menu);
		assertFalse(windowViews().contains(backdrop));
		assertTrue(FloatViewManager.isShowing());
	}

	@Test
	public void orientationChangeRelaysTheLogoOnlyWhenTheWidthChanges() throws Exception {
		LocalPrefs.saveFloatPosition(activity, true, 0, 470);
		FloatViewManager.showFloat(activity);
		FloatViewManager first = FloatViewManager.instance;
		CWSdk.orientationChanged(activity);
		// With the width unchanged the same manager instance is kept and nothing is relaid.
		assertSame(first, FloatViewManager.instance);

		int oldWidth = FloatViewManager.screenWidth;
		int oldHeight = FloatViewManager.screenHeight;
		// Switching to landscape changes the width, so the manager is rebuilt and y is scaled by
		// old width over old height with integer division: 470 on a 320 by 480 screen becomes 313.
		RuntimeEnvironment.setQualifiers("+land");
		CWSdk.orientationChanged(activity);
		assertNotSame(first, FloatViewManager.instance);
		assertTrue(FloatViewManager.isShowing());
		int y = 470 * oldWidth / oldHeight;
		assertEquals(y, LocalPrefs.getFloatY(activity));
		assertEquals(y, FloatViewManager.instance.floatView.layoutParams.y);
		// The new width equals the old height, because the two dimensions swap.
		assertEquals(oldHeight, FloatViewManager.screenWidth);
	}

	@Test
	public void hideSavesAndRemovesTheLogoAndAShakeBringsItBack() throws Exception {
		SensorManager sensors = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's sensor manager starts with no accelerometer; adding one lets hiding
		// register the shake listener.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		LocalPrefs.saveFloatPosition(activity, true, 0, 100);
		FloatViewManager.showFloat(activity);
		FloatLogoView logo = FloatViewManager.instance.floatView;

		// The menu opens to the left because the logo rests on the left edge.
		assertEquals(Gravity.LEFT, tapMenu("ch_dialog_float_hide").dialog.getWindow().getAttributes().gravity);
		assertEquals("可以通过摇一摇设备'召唤'悬浮窗", ShadowToast.getTextOfLatestToast());
		assertFalse(FloatViewManager.isShowing());
		assertFalse(windowViews().contains(logo));
		assertTrue(LocalPrefs.isFloatOnLeft(activity));
		assertEquals(100, LocalPrefs.getFloatY(activity));
		// Hiding registers FloatViewManager.tiltDetector on the accelerometer and saves the logo's
		// place.
		assertTrue(shadowOf(sensors).hasListener(FloatViewManager.tiltDetector, accelerometer));

		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {3f, 2f, 9.8f}).build());
		idleFor(50);
		assertFalse(FloatViewManager.isShowing());
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {18f, 2f, 9.8f}).build());
		idleFor(50);
		assertTrue(FloatViewManager.isShowing());
		assertNull(FloatViewManager.tiltDetector);
		assertTrue(shadowOf(sensors).getListeners().isEmpty());

		// hidden again on a device without accelerometer: no second hint, the unsupported toast
		shadowOf(sensors).removeSensor(accelerometer);
		ShadowToast.reset();
		tapMenu("ch_dialog_float_hide");
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("您的设备不支持通过摇一摇开启悬浮窗", ShadowToast.getTextOfLatestToast());
		assertFalse(FloatViewManager.isShowing());
	}

	@Test
	public void menuOpensWapIndexGiftAndCustomerServicePages() throws Exception {
		FloatViewManager.showFloat(activity);
		tapMenu("ch_dialog_float_web");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProxyWebActivity.class.getName(), web.getComponent().getClassName());
		// Before the server sends web URLs, the menu uses the default index page.
		assertEquals("https://wap.gamehost.example/wap/index", web.getStringExtra(ProxyWebActivity.EXTRA_URL));

		server.setWebUrls("https://wap.test/home", "https://wap.test/gift");
		// Signing in again loads the new web URLs from the server into the client.
		TestSupport.signIn(server, "floatuser", "secret1");
		Thread.sleep(1100);
		tapMenu("ch_dialog_float_gift");
		Intent gift = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProxyWebActivity.TYPE_GIFT, gift.getIntExtra(ProxyWebActivity.EXTRA_TYPE, 0));
		// The gift intent carries only a type; the started page looks up the gift URL itself and
		// loads it into its webView.
		ProxyWebActivity page = Robolectric.buildActivity(ProxyWebActivity.class, gift).setup().get();
		assertEquals("https://wap.test/gift", shadowOf(page.webView).getLastLoadedUrl());

		Thread.sleep(1100);
		tapMenu("ch_dialog_float_kf");
		String kf = shadowOf(activity).getNextStartedActivity().getStringExtra(ProxyWebActivity.EXTRA_URL);
		assertTrue(kf, kf.startsWith("https://wap.gamehost.example/kefu/index/main.html?"));
		// The customer-service URL ends with the signed-in account's uid and name as query
		// parameters, and SdkContext holds the same user id.
		assertTrue(kf, kf.endsWith("&uid=" + server.account("floatuser").userId + "&un=floatuser"));
		assertEquals(server.account("floatuser").userId, SdkContext.getInstance().getUserId());
	}
}
