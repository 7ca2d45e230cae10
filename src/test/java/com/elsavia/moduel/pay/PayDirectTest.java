/*
 * Robolectric tests drive the payment entry points, CWSdk.onlinePay and CWSdk.pay, against a local
 * GameServer from TestSupport. Every test starts from a reset SdkContext and a signed-in user.
 * Report flags, the stored pay type and PayManager's order id are cleared, so no earlier choice or
 * pending order leaks in. A test opens the pay dialog, finds and clicks its views by resource
 * name, and idles the looper until an answer arrives. It then checks the strings that the shared
 * callback wrote into results, the parameters the server recorded, and the toasts and logs.
 */
package com.elsavia.moduel.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elsavia.TestSupport;
import com.elsavia.api.CWSdk;
import com.elsavia.api.PayCallBack;
import com.elsavia.local.LocalPrefs;
import com.elsavia.local.SdkContext;
import com.elsavia.utils.ViewUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import standin.AlipayBilling;
import standin.GameServer;
import standin.WechatPayActivity;

/** CWSdk.onlinePay and CWSdk.pay with the SDK version as given (PayDirectFlow), Alipay, type 26, PayManager. */
@RunWith(RobolectricTestRunner.class)
public class PayDirectTest {
	static final String USER = "payer";

	GameServer server;
	Activity activity;
	/**
	 * Every callback answer is stored as "success <orderNo>" or "failed <msg>" and compared as an
	 * exact string, so an empty message shows up as "failed " with a trailing space.
	 */
	final List<String> results = new ArrayList<>();
	final PayCallBack callback = new PayCallBack() {
		@Override
		public void success(String orderNo) {
			results.add("success " + orderNo);
		}

		@Override
		public void failed(String msg) {
			results.add("failed " + msg);
		}
	};

	@Before
	public void setUp() throws Exception {
		// The singleton is reset before the server starts and the user signs in, so the account,
		// wallet and user info all come from this test's server.
		SdkContext.reset();
		server = TestSupport.startServer();
		activity = TestSupport.gameActivity();
		TestSupport.init(activity);
		TestSupport.signIn(server, USER, "secret1");
		// With every flag bit clear, a payment writes no report log unless a test sets bits
		// itself.
		SdkContext.getInstance().getAccountInfo().setReportFlags(0);
		// Pay type 0 counts as no last-used type, so the dialog preselects its first item.
		LocalPrefs.setPayType(activity, 0);
		// PayManager keeps the order id statically, and tests wait for it to become non-null; a
		// leftover id would end that wait too early.
		PayManager.setOrderId(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The view of that resource name in the newest showing dialog that has it, or null. */
	static View find(String name) {
		// Dialogs are scanned from newest to oldest, and dismissed ones are skipped even though
		// they stay in the shown list. A null result therefore means no open dialog has the view,
		// and tests use that to check that a dialog has closed.
		int id = ViewUtils.getViewId(RuntimeEnvironment.getApplication(), name);
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			View view = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
			if (view != null)
				return view;
		}
		return null;
	}

	static String text(String name) {
		// If no open dialog has the view, find returns null and this throws NullPointerException,
		// which fails the test right there.
		return ((TextView) find(name)).getText().toString();
	}

	static void enterGame(Activity activity) throws Exception {
		TestSupport.enterGame(activity, "r1", "s1", "S1", "hero", 10);
	}

	/** Hands the payment service's answer for the started intent to CWSdk.handleCHPayStatus. */
	static Intent runPaymentService(Activity activity) {
		// Takes the next intent the game activity started for a result. The service activity built
		// from it sets its result during create, and that result code, result intent and request
		// code are handed on as onActivityResult would deliver them.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(WechatPayActivity.class.getName(), started.intent.getComponent().getClassName());
		Activity service = Robolectric.buildActivity(WechatPayActivity.class, started.intent).create().get();
		CWSdk.handleCHPayStatus(activity, shadowOf(service).getResultIntent(), started.requestCode,
				shadowOf(service).getResultCode());
		return started.intent;
	}

	private void pay(String gameOrder) throws Exception {
		// Asks for 6.0 yuan for 60 units of the named currency, then waits for the dialog's amount
		// view rather than for a result.
		CWSdk.pay(activity, "元宝", 6.0f, 60, "60元宝", gameOrder, callback);
		TestSupport.idleUntil(() -> find("ch_dialog_pay_money") != null);
	}

	private void awaitResult(int count) throws Exception {
		// The count is the running total of answers, not the number of new ones, so a second
		// payment in one test waits for 2.
		TestSupport.idleUntil(() -> results.size() == count);
	}

	@Test
	public void onlinePayChecksLimitThenShowsPayScreenAndCloseAnswersFailed() throws Exception {
		CWSdk.onlinePay(activity, "元宝", 6.0f, 60, "60元宝", "g1", callback);
		TestSupport.idleUntil(() -> find("ch_dialog_pay_money") != null);
		// The limit check runs before the dialog opens. Its amount is in fen, so 6.0 yuan × 100 =
		// 600.
		Map<String, String> check = server.lastParams("user/checkCardInfo");
		assertEquals("2", check.get("scene"));
		assertEquals("600", check.get("oa"));
		assertEquals("元宝 【60元宝】", text("ch_dialog_pay_game_money"));
		assertEquals("￥6.0", text("ch_dialog_pay_money"));
		// no enterGame pay_sort: Alipay and type 26, the first preselected
		PayItemView first = (PayItemView) find("ch_dialog_pay_item_type_0");
		// An item's tag is its pay type number; 2 is the type that later orders send as pt=2 to
		// Alipay.
		assertEquals(2, first.getTag());
		assertTrue(first.isSelected());
		assertEquals(26, find("ch_dialog_pay_item_type_1").getTag());
		// Only two types are offered, so the third slot stays in the layout but is hidden.
		assertEquals(View.GONE, find("ch_dialog_pay_item_type_2").getVisibility());

		find("ch_dialog_pay_exit").performClick();
		awaitResult(1);
		assertEquals("failed 支付取消", results.get(0));
		assertNull(find("ch_dialog_pay_money"));
		// Closing before submit answers failed without ever creating an order.
		assertEquals(0, server.count("pay/orderInfo"));
	}

	@Test
	public void onlinePayRechargeLimitShowsNoticeAndAnswersFailed() throws Exception {
		// Each row pairs a limit code from the server with text the notice must contain. Codes 1
		// to 3 expect text other than the server message, while code 9 expects the server's own
		// message.
		String[][] cases = {{"1", "未满8周岁"}, {"2", "50元"}, {"3", "100元"}, {"9", "本月充值已达上限"}};
		for (String[] c : cases) {
			server.setRechargeLimit(c[0], "本月充值已达上限");
			results.clear();
			CWSdk.onlinePay(activity, "元宝", 6.0f, 60, "60元宝", "g1", callback);
			awaitResult(1);
			// A blocked payment answers failed with an empty message, and no pay dialog is left
			// open.
			assertEquals("failed ", results.get(0));
			assertTrue(c[0], text("ch_dialog_logout_img_layout").contains(c[1]));
			find("ch_dialog_logout_continue_exit").performClick();
			assertNull(find("ch_dialog_logout_img_layout"));
		}
		assertNull(find("ch_dialog_pay_money"));
	}

	@Test
	public void onlinePayAsksRealNameFirst() throws Exception {
		// While real name is required, closing the form answers failed. Submitting a name and ID
		// number leads on to the pay dialog without adding an answer.
		server.setRealNameRequired(true);
		CWSdk.onlinePay(activity, "元宝", 6.0f, 60, "60元宝", "g1", callback);
		TestSupport.idleUntil(() -> find("ch_dialog_realname_close") != null);
		find("ch_dialog_realname_close").performClick();
		awaitResult(1);
		assertEquals("failed ", results.get(0));

		CWSdk.onlinePay(activity, "元宝", 6.0f, 60, "60元宝", "g1", callback);
		TestSupport.idleUntil(() -> find("ch_dialog_realname_submit") != null);
		((EditText) find("ch_dialog_realname_name")).setText("张三");
		((EditText) find("ch_dialog_realname_idcard")).setText("11010519491231002X");
		find("ch_dialog_realname_submit").performClick();
		TestSupport.idleUntil(() -> find("ch_dialog_pay_money") != null);
		assertNull(find("ch_dialog_realname_submit"));
		assertEquals(1, results.size());
	}

	@Test
	public void payListsTypesOfPaySortAndPreselectsLastUsed() throws Exception {
		// Only 26 and 2 of this sort list appear, and in the list's order. The stored type 2 is
		// preselected even though it is the second item.
		server.setPaySort("[20,26,22,2,24,25]");
		enterGame(activity);
		LocalPrefs.setPayType(activity, 2);
		pay("g1");
		assertEquals(26, find("ch_dialog_pay_item_type_0").getTag());
		assertEquals(2, find("ch_dialog_pay_item_type_1").getTag());
		assertEquals(View.GONE, find("ch_dialog_pay_item_type_2").getVisibility());
		assertFalse(find("ch_dialog_pay_item_type_0").isSelected());
		assertTrue(find("ch_dialog_pay_item_type_1").isSelected());
	}

	@Test
	public void alipayOrderIsSignedAndUnpaidAnswersFailed() throws Exception {
		pay("g1");
		find("ch_dailog_pay_sumbit").performClick();
		awaitResult(1);
		Map<String, String> order = server.lastOrder();
		assertEquals("2", order.get("pt"));
		assertEquals("600", order.get("oa"));
		assertEquals("60", order.get("gm"));
		assertEquals("元宝", order.get("gp"));
		assertEquals("g1", order.get("ge"));
		assertEquals(USER, order.get("un"));
		// Submitting stores the chosen type as the last one used, which the next dialog
		// preselects.
		assertEquals(2, LocalPrefs.getPayType(activity, 0));
		assertEquals("failed 支付失败", results.get(0));
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

		// the order string carries the order number and a valid RSA sign made with the order's key
		String sent = AlipayBilling.getLastOrder();
		// The order string's out_trade_no must be the number the server assigned to this order.
		assertTrue(sent.contains("&out_trade_no=\"" + order.get("sdk_orderno") + "\""));
		// The signed part is everything before &sign=". The sign starts 7 characters later (the
		// length of &sign=") and ends at "&sign_type.
		String signed = sent.substring(0, sent.indexOf("&sign=\""));
		String sign = sent.substring(signed.length() + 7, sent.indexOf("\"&sign_type"));
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(order.get("rsa_private"))));
		Signature verify = Signature.getInstance("SHA1WithRSA");
		// The public key is rebuilt from the private CRT key's modulus and public exponent, then
		// used to check a SHA1withRSA signature over the UTF-8 bytes of the signed part.
		verify.initVerify(KeyFactory.getInstance("RSA")
				.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
		verify.update(signed.getBytes("UTF-8"));
		// The sign travels URL-encoded Base64, so it is URL-decoded first and then Base64-decoded.
		assertTrue(verify.verify(Base64.getDecoder().decode(URLDecoder.decode(sign, "UTF-8"))));

		// the same game order once paid answers success at once, without the billing service
		server.payOrder(order.get("sdk_orderno"));
		pay("g1");
		find("ch_dailog_pay_sumbit").performClick();
		awaitResult(2);
		assertEquals("success " + order.get("sdk_orderno"), results.get(1));
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		// The unchanged last order shows that the paid order was answered without a new billing
		// call.
		assertEquals(sent, AlipayBilling.getLastOrder());
	}

	@Test
	public void alipayPaidAnswersSuccessAndReportsOnlyWhereBitsSet() throws Exception {
		// Bit 0x20 gives one GDTAction PURCHASE log carrying the amount in fen (600) and nothing
		// under GameReportHelper. Bit 0x10 gives the reverse, a GameReportHelper log naming
		// alipay.
		SdkContext.getInstance().getAccountInfo().setReportFlags(0x20);
		AlipayBilling.answerNextPaid();
		pay("g1");
		find("ch_dailog_pay_sumbit").performClick();
		awaitResult(1);
		assertEquals("success " + server.lastOrder().get("sdk_orderno"), results.get(0));
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("GDTAction").get(0).msg.contains("PURCHASE {\"value\":600"));
		assertTrue(ShadowLog.getLogsForTag("GameReportHelper").isEmpty());

		SdkContext.getInstance().getAccountInfo().setReportFlags(0x10);
		AlipayBilling.answerNextPaid();
		pay("g2");
		find("ch_dailog_pay_sumbit").performClick();
		awaitResult(2);
		assertEquals("success " + server.lastOrder().get("sdk_orderno"), results.get(1));
		// The count stays at 1: the second payment, with only 0x10 set, added no GDTAction log.
		assertEquals(1, ShadowLog.getLogsForTag("GDTAction").size());
		assertTrue(ShadowLog.getLogsForTag("GameReportHelper").get(0).msg.contains("alipay"));
	}

	@Test
	public void types26And23StartServiceAndHandleCHPayStatusReportsItsAnswer() throws Exception {
		LocalPrefs.setPayType(activity, 26);
		pay("g1");
		find("ch_dailog_pay_sumbit").performClick();
		// Types 26 and 23 answer only after the payment service returns, so the test waits for the
		// order id instead of a result.
		TestSupport.idleUntil(() -> PayManager.getOrderId() != null);
		Map<String, String> order = server.lastOrder();
		assertEquals("26", order.get("pt"));
		assertEquals(order.get("sdk_orderno"), PayManager.getOrderId());
		// The pay dialog closes before the service starts.
		assertNull(find("ch_dialog_pay_money"));
		Intent started = runPaymentService(activity);
		assertEquals(order.get("token_id"), started.getStringExtra("token_id"));
		assertEquals(6.0f, started.getFloatExtra("price", 0), 0);
		// An unpaid service answer comes back as failed, with the order number in place of a
		// message.
		assertEquals("failed " + order.get("sdk_orderno"), results.get(0));

		// type 23 and 27 (no icon) listed; 4.99 yuan goes out as 499 fen
		server.setPaySort("[23,27,2]");
		enterGame(activity);
		WechatPayActivity.answerNextPaid();
		CWSdk.pay(activity, "元宝", 4.99f, 49, "49元宝", "g2", callback);
		TestSupport.idleUntil(() -> find("ch_dialog_pay_money") != null);
		assertEquals(View.VISIBLE, find("ch_dialog_pay_item_type_1").getVisibility());
		assertEquals(27, find("ch_dialog_pay_item_type_1").getTag());
		// Type 23 is clicked first, because the stored type 26 is not in this list.
		find("ch_dialog_pay_item_type_0").performClick();
		find("ch_dailog_pay_sumbit").performClick();
		TestSupport.idleUntil(() -> PayManager.getOrderId() != null);
		assertEquals("23", server.lastOrder().get("pt"));
		// 4.99 yuan becomes 499 fen.
		assertEquals("499", server.lastOrder().get("oa"));
		started = runPaymentService(activity);
		assertEquals(server.lastOrder().get("token_id"), started.getStringExtra("token_id"));
		assertEquals("success " + server.lastOrder().get("sdk_orderno"), results.get(1));
	}

	@Test
	public void payManagerAnswersOnceAndReloadsWallet() throws Exception {
		pay("g1");
		// The toast count is taken before closing, so the check below can prove that no coupon
		// toast was added.
		int toasts = ShadowToast.shownToastCount();
		find("ch_dialog_pay_exit").performClick();
		awaitResult(1);
		// the wallet reloads after the result; no coupon, no coupon toast
		TestSupport.idleUntil(() -> SdkContext.getInstance().getWallet() != null);
		assertEquals(1, server.count("ucenter/myb"));
		// The latest toast text is the failure message, so a mismatch shows which toast was added.
		assertEquals(ShadowToast.getTextOfLatestToast(), toasts, ShadowToast.shownToastCount());

		server.addCoupon(USER, "满减", "5", 0, "", 7);
		// A second onPayResult still reloads the wallet and shows the coupon toast, but the
		// callback is not answered again, so results stays at 1.
		PayManager.onPayResult("again", true);
		TestSupport.idleUntil(() -> SdkContext.getInstance().getWallet().getAvailableCoupons().size() == 1);
		assertEquals("恭喜你获得一张优惠券", ShadowToast.getTextOfLatestToast());
		assertEquals(1, results.size());
		assertEquals(0, LocalPrefs.getAuthPay(activity));
	}
}
