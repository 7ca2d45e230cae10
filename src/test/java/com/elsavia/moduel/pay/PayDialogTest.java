/*
 * Exercises the PayDialog path CWSdk.pay takes when SdkContext's sdkVersion is empty: one
 * ViewPager holds the order page at item 0, the coupon page at 1 and the pay-type page at 2. setUp
 * signs in the PayDirectTest user, sets the saved pay type to 0, which the dialog shows as no type
 * chosen, and clears the pending order id. Each test sets the server's sort order, wallet and
 * coupons, calls enterGame so the wallet is loaded, then pays through pay() and checks the order
 * the server received and the PayCallBack answer kept in result.
 */
package com.elsavia.moduel.pay;

import static com.elsavia.moduel.pay.PayDirectTest.find;
import static com.elsavia.moduel.pay.PayDirectTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.GameServer;
import standin.WechatPayActivity;

/** CWSdk.pay when SdkContext's sdkVersion is "": PayDialog with its order, coupon and pay type pages. */
@RunWith(RobolectricTestRunner.class)
public class PayDialogTest {
	GameServer server;
	Activity activity;
	/**
	 * The callback's answer as "success <orderNo>" or "failed <msg>"; null until PayCallBack is
	 * called.
	 */
	String result;

	@Before
	public void setUp() throws Exception {
		// SdkContext is reset before init so no value from an earlier test, such as sdkVersion,
		// carries over.
		SdkContext.reset();
		server = TestSupport.startServer();
		activity = TestSupport.gameActivity();
		TestSupport.init(activity);
		TestSupport.signIn(server, PayDirectTest.USER, "secret1");
		// Set after sign-in, choosing the PayDialog path for every pay in this class.
		SdkContext.getInstance().sdkVersion = "";
		LocalPrefs.setPayType(activity, 0);
		PayManager.setOrderId(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String rowText(View root, String name) {
		return ((TextView) root.findViewById(ViewUtils.getViewId(root.getContext(), name))).getText().toString();
	}

	private static ListView list(ViewGroup page) {
		return (ListView) page.findViewById(ViewUtils.getViewId(page.getContext(), "ch_layout_pay_coupon_item_list"));
	}

	/** CWSdk.pay for 60 gems at 6 yuan, its answer kept in result; waits for the pay dialog. */
	private void pay(String gameOrder) throws Exception {
		CWSdk.pay(activity, "元宝", 6.0f, 60, "60元宝", gameOrder, new PayCallBack() {
			@Override
			public void success(String orderNo) {
				result = "success " + orderNo;
			}

			@Override
			public void failed(String msg) {
				result = "failed " + msg;
			}
		});
		// The dialog counts as shown once its selected-type row can be found.
		TestSupport.idleUntil(() -> find("ch_dialog_pay_selected_type") != null);
	}

	@Test
	public void payDialogPicksTypeAndCouponThenPays() throws Exception {
		String user = PayDirectTest.USER;
		// Pay types appear in this order; only the first two show at first, the third behind the
		// footer.
		server.setPaySort("[2,26,27]");
		server.setWallet(user, 30);
		// Four coupons: two usable, the one at index 2 then marked used through its status, and
		// one whose last argument of -1 makes it show as expired.
		server.addCoupon(user, "满减", "5", 0, "", 7);
		// The id returned here is what the order must carry as cpc once this coupon is picked.
		String discount = server.addCoupon(user, "八折", "8", 1, "", 7);
		server.addCoupon(user, "旧券", "3", 0, "", 7);
		server.account(user).coupons.get(2).put("status", "1");
		server.addCoupon(user, "过期", "2", 0, "", -1);
		// enterGame loads the wallet for this version
		PayDirectTest.enterGame(activity);
		TestSupport.idleUntil(() -> SdkContext.getInstance().getWallet() != null);

		pay("g1");
		ViewPager pager = (ViewPager) find("cw_dialog_pay_parent_pager");
		assertEquals("60 【元宝】", text("ch_dialog_pay_game_money"));
		assertEquals("6.0", text("ch_dialog_pay_money"));
		assertEquals("请选择", text("ch_dialog_pay_selected_type"));
		// Submitting with no type only toasts; no order is created.
		find("ch_dailog_pay_sumbit").performClick();
		assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.count("pay/orderInfo"));

		// pay types: two rows and the footer, which shows the rest
		find("ch_dialog_pay_selected_layout").performClick();
		// Tapping the type row moves the pager to the type page.
		TestSupport.idleUntil(() -> pager.getCurrentItem() == 2);
		ListView types = (ListView) find("ch_layout_new_pay_select_type_list");
		// Two type rows plus the footer make three children.
		TestSupport.idleUntil(() -> types.getChildCount() == 3);
		assertEquals("支付宝", rowText(types.getChildAt(0), "ch_dialog_pay_select_type_name"));
		assertEquals("微信", rowText(types.getChildAt(1), "ch_dialog_pay_select_type_name"));
		assertEquals(View.VISIBLE, types.getChildAt(2).getVisibility());
		// The footer reveals the third type, which shows the wallet balance of 30 set above.
		types.getChildAt(2).performClick();
		TestSupport.idleUntil(() -> types.getChildCount() == 4);
		assertEquals("玛雅币", rowText(types.getChildAt(2), "ch_dialog_pay_select_type_name"));
		assertEquals("(剩余30个)", rowText(types.getChildAt(2), "ch_dialog_pay_select_type_des"));
		// Choosing a type returns to the order page and shows its name there.
		types.getChildAt(1).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals("微信", text("ch_dialog_pay_selected_type"));

		// coupons: usable, then used and expired; picking a usable one fills its value
		find("ch_dialog_pay_coupon_layout").performClick();
		assertEquals(1, pager.getCurrentItem());
		// Two usable coupons and two unusable (one used, one expired).
		assertEquals("可使用(2)", text("ch_layout_coupon_tv_available"));
		assertEquals("不可使用(2)", text("ch_layout_coupon_tv_unavailable"));
		ViewGroup couponPages = (ViewGroup) find("ch_layout_coupon_pager");
		ListView usable = list((ViewGroup) couponPages.getChildAt(0));
		ListView unusable = list((ViewGroup) couponPages.getChildAt(1));
		TestSupport.idleUntil(() -> usable.getChildCount() == 2 && unusable.getChildCount() == 2);
		// The fixed-value coupon and the rate coupon show different unit labels.
		assertEquals("元", rowText(usable.getChildAt(0), "ch_dialog_coupon_list_item_form"));
		assertEquals("折", rowText(usable.getChildAt(1), "ch_dialog_coupon_list_item_form"));
		assertTrue(rowText(usable.getChildAt(1), "ch_dialog_coupon_list_item_time").startsWith("有效期至："));
		assertEquals("已使用", rowText(unusable.getChildAt(0), "ch_dialog_coupon_list_item_time"));
		assertEquals("已过期", rowText(unusable.getChildAt(1), "ch_dialog_coupon_list_item_time"));
		// The expired coupon only toasts and cannot be picked.
		unusable.performItemClick(unusable.getChildAt(1), 1, 1);
		assertEquals("该券已过期", ShadowToast.getTextOfLatestToast());
		// Picking the rate coupon returns to the order page with its value 8 filled in.
		usable.performItemClick(usable.getChildAt(1), 1, 1);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("8", text("ch_dialog_pay_coupon_value"));

		// the order goes out with the type and the coupon; the payment service answers paid
		WechatPayActivity.answerNextPaid();
		find("ch_dailog_pay_sumbit").performClick();
		TestSupport.idleUntil(() -> PayManager.getOrderId() != null);
		Map<String, String> order = server.lastOrder();
		assertEquals("26", order.get("pt"));
		assertEquals(discount, order.get("cpc"));
		// Rate 8 on 6.0 gives 6.0 × 0.8 = 4.8, sent in hundredths as 480.
		assertEquals("480", order.get("pay_amt"));
		// The chosen type is remembered for the next payment.
		assertEquals(26, LocalPrefs.getPayType(activity, 0));
		PayDirectTest.runPaymentService(activity);
		// Once the payment service runs, the game hears success with the SDK order number.
		assertEquals("success " + order.get("sdk_orderno"), result);
	}

	/** With no coupon the empty-state footer picks none; a type no payment starts for ends as failed. */
	@Test
	public void emptyCouponFooterPicksNoneAndTypeWithoutPaymentFails() throws Exception {
		server.setPaySort("[27]");
		PayDirectTest.enterGame(activity);
		TestSupport.idleUntil(() -> SdkContext.getInstance().getWallet() != null);
		// Preselecting the type lets submit go straight to the order without choosing one.
		LocalPrefs.setPayType(activity, PayDialog.PAY_MAYA);
		pay("g2");
		ViewPager pager = (ViewPager) find("cw_dialog_pay_parent_pager");
		find("ch_dialog_pay_coupon_layout").performClick();
		ListView usable = list((ViewGroup) ((ViewGroup) find("ch_layout_coupon_pager")).getChildAt(0));
		// With no coupons the usable list holds only the footer row.
		TestSupport.idleUntil(() -> usable.getChildCount() == 1);
		usable.performItemClick(usable.getChildAt(0), 0, 0);
		// Clicking that footer picks no coupon and leaves the pager on the coupon page.
		assertEquals(1, pager.getCurrentItem());

		find("ch_dailog_pay_sumbit").performClick();
		// The order goes out with type 27, but no payment starts for it, so the answer is failed
		// and the dialog is gone.
		TestSupport.idleUntil(() -> result != null);
		assertEquals("27", server.lastOrder().get("pt"));
		assertEquals("failed 支付失败", result);
		assertEquals(null, find("ch_dailog_pay_sumbit"));
	}
}
