/*
 * Drives the account centre dialogs in a Robolectric activity against a local game server:
 * nickname and gender editing, real-name verification, binding and changing a phone, both ways of
 * changing a password, and the customer-service contacts. The helpers look views up by resource
 * name in whichever dialog is on top, so each click acts on the dialog the previous step opened.
 * click idles the main looper so that dialogs and toasts from a click appear before the next
 * check. clickUntilToast waits for a server round trip to end in a given toast. server.count shows
 * when a local check stopped a request before it was sent.
 */
package com.elsavia.moduel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elsavia.TestSupport;
import com.elsavia.local.SdkContext;
import com.elsavia.local.UserStore;
import com.elsavia.moduel.floatview.FloatViewManager;
import com.elsavia.moduel.phone.TimestampHolder;
import com.elsavia.utils.CryptoUtils;
import com.elsavia.utils.ViewUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AccountCentreTest {
	private static final String PHONE = "13800138000";
	private GameServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		activity = TestSupport.gameActivity();
		TestSupport.init(activity);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The server account gets the given mobile ("" for none) before sign-in; the bound mobile
	 * decides which bind and password screens the dialogs offer.
	 */
	private void signIn(String mobile) throws Exception {
		server.addAccount("acct01", "secret1", mobile);
		TestSupport.signIn(server, "acct01", "secret1");
	}

	/** The dialog on top: the last one shown that still shows. */
	private static Dialog top() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	private View view(String name) {
		// The id is resolved by name from the activity's resources and searched only in the top
		// dialog, so views in dialogs underneath are never found.
		return top().findViewById(ViewUtils.getViewId(activity, name));
	}

	private String text(String name) {
		return ((TextView) view(name)).getText().toString();
	}

	private void type(String name, String value) {
		((TextView) view(name)).setText(value);
	}

	private void click(String name) {
		view(name).performClick();
		// Idling runs the work the click posted, such as showing or dismissing a dialog, before
		// the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks and waits for the toast the request's answer shows. */
	private void clickUntilToast(String name, String toast) throws Exception {
		// Resetting first stops a toast left over from an earlier step with the same text from
		// ending the wait at once.
		ShadowToast.reset();
		click(name);
		TestSupport.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void assertToast(String toast) {
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private Dialog openAccountCentre() {
		new AccountDialog(activity).show();
		return top();
	}

	@Test
	public void menuAccountOpensCentreAndMyInfoSavesNicknameAndGender() throws Exception {
		signIn("");
		server.account("acct01").nickname = "Old";
		server.account("acct01").gender = "2";
		// Signing in again loads the nickname and gender just set on the server into the client's
		// user info.
		TestSupport.signIn(server, "acct01", "secret1");
		// Dismissed first so that showFloat builds a fresh logo in this activity.
		FloatViewManager.dismissAndSaveFloat(false);
		FloatViewManager.showFloat(activity);
		View logo = FloatViewManager.instance.floatView;
		// A down and an up at the same point with no move count as a tap, which opens the float
		// menu.
		logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		FloatViewManager.instance.menu.contentView.findViewById(ViewUtils.getViewId(activity, "ch_dialog_float_account")).performClick();
		// 300 ms lets the menu close and the account centre open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Dialog centre = top();
		assertEquals("账号：acct01", text("ch_dialog_info_user"));
		FloatViewManager.dismissAndSaveFloat(false);

		click("ch_dialog_info_my");
		// Opening my info hides the centre; the centre shows again after a successful save, as the
		// end of the test checks.
		assertFalse(centre.isShowing());
		assertEquals("Old", text("ch_dialog_my_info_nick"));
		// Gender "2" on the server shows as the female box checked and the male box unchecked.
		assertTrue(((CheckBox) view("ch_dialog_my_info_female")).isChecked());
		assertFalse(((CheckBox) view("ch_dialog_my_info_male")).isChecked());
		assertEquals("未绑定", text("ch_dialog_my_info_state"));
		assertEquals("立即绑定", text("ch_dialog_my_info_bound"));
		assertEquals("未认证", text("ch_dialog_my_sfz_state"));

		type("ch_dialog_my_info_nick", "");
		click("ch_dialog_my_info_commit");
		assertToast("昵称不能为空");
		// An empty nickname is rejected in the dialog; no modifyInfo request is sent.
		assertEquals(0, server.count("ucenter/modifyInfo"));

		type("ch_dialog_my_info_nick", "Hero");
		// Clicking the male label, not the box, also switches gender; the save then sends gender
		// "1".
		click("ch_dialog_my_info_male_des");
		assertFalse(((CheckBox) view("ch_dialog_my_info_female")).isChecked());
		clickUntilToast("ch_dialog_my_info_commit", "修改成功");
		assertEquals("Hero", server.account("acct01").nickname);
		assertEquals("1", server.account("acct01").gender);
		assertEquals("Hero", SdkContext.getInstance().getUserInfo().nickname);
		assertEquals("1", SdkContext.getInstance().getUserInfo().gender);
		assertTrue(centre.isShowing());
	}

	@Test
	public void realNameVerifiedFromMyInfoShowsVerified() throws Exception {
		signIn("");
		openAccountCentre();
		click("ch_dialog_info_my");
		Dialog myInfo = top();
		click("ch_dialog_my_sfz_bind");
		type("ch_dialog_realname_name", "张三");
		type("ch_dialog_realname_idcard", "11010519491231002X");
		clickUntilToast("ch_dialog_realname_submit", "实名认证成功");
		// The state is read from the my-info dialog kept earlier, because a successful submit
		// updates that dialog in place.
		TextView state = myInfo.findViewById(ViewUtils.getViewId(activity, "ch_dialog_my_sfz_state"));
		assertEquals("已认证", state.getText().toString());
		assertEquals(View.GONE, myInfo.findViewById(ViewUtils.getViewId(activity, "ch_dialog_my_sfz_bind")).getVisibility());
		// The server sets an age on verification; its value is not checked, only that it is not
		// negative.
		assertTrue(server.account("acct01").age >= 0);
		assertTrue(SdkContext.getInstance().isIdentityVerified());
	}

	@Test
	public void bindPhoneStoresTheMobileAndPhoneThenOpensChange() throws Exception {
		signIn("");
		// no login info kept: the centre offers binding, and the bound number is kept all the same
		SdkContext.getInstance().setUserInfo(null);
		Dialog centre = openAccountCentre();
		click("ch_dialog_info_phone");
		click("ch_dialog_bound_btn_send");
		assertToast("手机号不能为空");
		// An empty number is rejected before any request goes out.
		assertEquals(0, server.count("user/bindAuthCode"));

		type("ch_dialog_bound_edit_phone", PHONE);
		clickUntilToast("ch_dialog_bound_btn_send", "发送成功");
		TextView send = (TextView) view("ch_dialog_bound_btn_send");
		assertFalse(send.isEnabled());
		// The countdown may have ticked once before this check, so both 60s and 59s pass.
		assertTrue(send.getText().toString().matches("60s|59s"));
		// Moving the shared timestamp back 61 s makes the 60 s wait count as over, so the next
		// tick, one second of idling later, enables the button again.
		TimestampHolder.lastTimestamp = System.currentTimeMillis() - 61000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(send.isEnabled());
		assertEquals("发送验证码", send.getText().toString());

		click("ch_dialog_bound_btn_ok");
		assertToast("验证码不能为空");
		type("ch_dialog_bound_edit_code", server.lastSmsCode(PHONE));
		clickUntilToast("ch_dialog_bound_btn_ok", "绑定成功");
		assertEquals(PHONE, server.account("acct01").mobile);
		assertEquals(PHONE, SdkContext.getInstance().getUserInfo().mobile);
		assertTrue(centre.isShowing());

		// Once a phone is bound, the phone item opens the change screen showing the bound number,
		// and the password screen offers a code sent to that number.
		click("ch_dialog_info_phone");
		assertEquals("原绑定号码：" + PHONE, text("ch_dialog_bound_change_show_phone"));
		click("ch_dialog_info_goback");
		click("ch_dialog_info_pwd");
		assertEquals("您绑定的手机号码为：" + PHONE, text("ch_dialog_pwd_title"));
		assertEquals(View.VISIBLE, view("ch_dialog_pwd_code_text").getVisibility());
	}

	@Test
	public void changePhoneFromMyInfoUpdatesItsViews() throws Exception {
		String next = "13900139000";
		signIn(PHONE);
		openAccountCentre();
		click("ch_dialog_info_my");
		Dialog myInfo = top();
		assertEquals(PHONE, text("ch_dialog_my_info_state"));
		assertEquals("立即解绑", text("ch_dialog_my_info_bound"));
		click("ch_dialog_my_info_bound");
		assertEquals("原绑定号码：" + PHONE, text("ch_dialog_bound_change_show_phone"));

		// With both codes empty, confirming is refused, and sending to a new number with none
		// typed is refused too, all without a request.
		click("ch_dialog_bound_btn_ok");
		assertToast("请输入验证码");
		click("ch_dialog_bound_btn_send_new");
		assertToast("请输入手机号");
		// The old number gets its code first; its button shows the full 60s countdown right after.
		clickUntilToast("ch_dialog_bound_btn_send_old", "发送成功");
		assertEquals("60s", text("ch_dialog_bound_btn_send_old"));
		type("ch_dialog_bound_edit_new_phone", next);
		clickUntilToast("ch_dialog_bound_btn_send_new", "发送成功");
		assertFalse(view("ch_dialog_bound_btn_send_new").isEnabled());
		type("ch_dialog_bound_edit_old_code", server.lastSmsCode(PHONE));
		// With only the old code filled in, confirming is still refused, because the new number's
		// code is required too.
		click("ch_dialog_bound_btn_ok");
		assertToast("请输入验证码");
		type("ch_dialog_bound_edit_new_code", server.lastSmsCode(next));
		clickUntilToast("ch_dialog_bound_btn_ok", "更换成功");
		assertEquals(next, server.account("acct01").mobile);
		assertEquals(next, SdkContext.getInstance().getUserInfo().mobile);
		TextView mobile = myInfo.findViewById(ViewUtils.getViewId(activity, "ch_dialog_my_info_state"));
		// The my-info dialog shows the new number without being reopened.
		assertEquals(next, mobile.getText().toString());
	}

	@Test
	public void passwordWithBoundPhoneChangesByCode() throws Exception {
		signIn(PHONE);
		openAccountCentre();
		click("ch_dialog_info_pwd");
		assertEquals("您绑定的手机号码为：" + PHONE, text("ch_dialog_pwd_title"));
		clickUntilToast("ch_dialog_pwd_code_text", "发送成功");
		assertFalse(view("ch_dialog_pwd_code_text").isEnabled());
		String code = server.lastSmsCode(PHONE);

		click("ch_dialog_pwd_ok");
		assertToast("请输入验证码");
		// The code is typed with spaces around it, and the change later succeeds with it, so the
		// padding does not break the request.
		type("ch_dialog_pwd_code_edit", " " + code + " ");
		click("ch_dialog_pwd_ok");
		assertToast("新密码不能为空");
		type("ch_dialog_pwd_new_edit", "newpass1");
		type("ch_dialog_pwd_con_edit", "newpass2");
		click("ch_dialog_pwd_ok");
		assertToast("两次新密码不一致");
		// The three refusals above happened in the dialog; no verify request reached the server.
		assertEquals(0, server.count("passwd/mbVerifyMcode"));

		type("ch_dialog_pwd_con_edit", "newpass1");
		clickUntilToast("ch_dialog_pwd_ok", "操作成功");
		// Both the server and the locally saved account now hold the md5String digest of the new
		// password, so a later saved-account sign-in uses it.
		assertEquals(CryptoUtils.md5String("newpass1"), server.account("acct01").passwd);
		assertEquals(CryptoUtils.md5String("newpass1"), UserStore.loadUser(activity, "acct01").password);
	}

	@Test
	public void passwordWithoutPhoneChangesByOldPassword() throws Exception {
		signIn("");
		openAccountCentre();
		click("ch_dialog_info_pwd");
		// Without a bound phone the code field is relabelled for the old password and the
		// send-code button is hidden.
		assertEquals("原密码：", text("ch_dialog_pwd_code_des"));
		assertEquals(View.GONE, view("ch_dialog_pwd_code_text").getVisibility());
		click("ch_dialog_pwd_ok");
		assertToast("原始密码不能为空");

		type("ch_dialog_pwd_code_edit", "wrong1");
		type("ch_dialog_pwd_new_edit", "newpass1");
		type("ch_dialog_pwd_con_edit", "newpass1");
		// A wrong old password reaches the server and comes back as a failure toast; the dialog
		// stays open, so a second try with the right password works.
		clickUntilToast("ch_dialog_pwd_ok", "修改失败:原密码错误");
		type("ch_dialog_pwd_code_edit", "secret1");
		clickUntilToast("ch_dialog_pwd_ok", "修改成功");
		assertEquals(CryptoUtils.md5String("newpass1"), server.account("acct01").passwd);
		// The locally saved password equals whatever the server stored, in the same form.
		assertEquals(server.account("acct01").passwd, UserStore.loadUser(activity, "acct01").password);
	}

	@Test
	public void customerServiceShowsContactsOpensOrCopiesThem() throws Exception {
		// The four values fill the contact views; the third one appears in no view checked here.
		server.setContacts("800123", "555666", "grpkey", "cw_gzh");
		signIn("");
		new CustomerServiceDialog(activity).show();
		assertEquals("800123", text("ch_dialog_kf_qq"));
		assertEquals("555666", text("ch_dialog_kf_qq_club"));
		assertEquals("cw_gzh", text("ch_dialog_kf_wx"));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

		click("ch_dialog_kf_item_qq");
		assertToast("已复制QQ号");
		assertEquals("800123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		click("ch_dialog_kf_item_qq_club");
		assertToast("已复制QQ群号");
		assertEquals("555666", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		click("ch_dialog_kf_item_wx");
		assertToast("已复制微信公众号");
		assertEquals("cw_gzh", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// With no app resolving the chat link, each item copies its value to the clipboard and
		// starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// with QQ installed the QQ item opens the chat and copies nothing
		Intent chat = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=800123"));
		ResolveInfo qq = new ResolveInfo();
		qq.activityInfo = new ActivityInfo();
		qq.activityInfo.packageName = "com.tencent.mobileqq";
		qq.activityInfo.name = "com.tencent.mobileqq.Chat";
		// Registering an activity for exactly this chat intent lets the package manager resolve
		// it, which makes the QQ item open the chat.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(chat, qq);
		ShadowToast.reset();
		click("ch_dialog_kf_item_qq");
		assertEquals(chat.getData(), shadowOf(activity).getNextStartedActivity().getData());
		// Opening the chat shows no toast, since nothing was copied.
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
