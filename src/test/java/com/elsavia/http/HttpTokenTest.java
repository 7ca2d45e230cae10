/*
 * Drives SDK requests against a local game server after the signed-in player's token has been
 * expired. The tests check that the client refreshes the token once, signs the request again and
 * resends it, and that a failed or too-early refresh hands back the server's original message.
 * setUp signs in and enters a role before expiring the token, so the first request in every test
 * meets an expired token. server.count shows how many refresh calls reached the server.
 */
package com.elsavia.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.elsavia.TestSupport;
import com.elsavia.api.CWSdk;
import com.elsavia.api.UpdateRoleCallBack;
import com.elsavia.local.SdkContext;
import com.elsavia.moduel.game.TokenRefresher;
import com.elsavia.moduel.phone.PhoneVerifyApi;
import com.elsavia.utils.JsonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

/** An expired token on a request: refresh (at most once in 10 s), fresh signature, resend. */
@RunWith(RobolectricTestRunner.class)
public class HttpTokenTest {
	private static final String EXPIRED = "登录已失效,请重新登录";

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		// lastRefreshTime is static and outlives each test; setting it to 0 lets the first refresh
		// of this test pass the 10 s guard.
		TokenRefresher.lastRefreshTime = 0;
		Activity activity = TestSupport.gameActivity();
		TestSupport.init(activity);
		TestSupport.signIn(server, "player01", "secret1");
		TestSupport.enterGame(activity, "r1", "s1", "S1", "Hero", 1);
		// The token expires only after enterGame, so entering the role used a valid token and only
		// later requests meet the expired one.
		server.expireToken("player01");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String updateLevel(int level) throws Exception {
		// A one-element array lets the anonymous callback hand back its result; idleUntil stops
		// once success or failed has set it.
		final String[] result = new String[1];
		CWSdk.updateLevel("Hero", level, new UpdateRoleCallBack() {
			@Override
			public void success() {
				result[0] = "ok";
			}

			@Override
			public void failed(String msg) {
				result[0] = msg;
			}
		});
		TestSupport.idleUntil(() -> result[0] != null);
		return result[0];
	}

	/** Refreshing fails from now on: the server no longer knows the saved password or auto token. */
	private void breakRefresh() {
		server.account("player01").passwd = "OTHER";
		server.account("player01").autoToken = "other";
	}

	@Test
	public void callbackRequestRefreshesTokenAndResends() throws Exception {
		assertEquals("ok", updateLevel(20));
		assertEquals(1, server.count("sdk/refreshToken"));
		assertEquals("20", server.role("player01").get("rl"));
		// The client now holds the server's current token, so the refreshed token replaced the
		// expired one in SdkContext.
		assertEquals(server.tokenOf("player01"), SdkContext.getInstance().getToken());
	}

	@Test
	public void callbackRequestAnswersOriginalErrorWhenRefreshFailsOrIsTooSoon() throws Exception {
		breakRefresh();
		assertEquals(EXPIRED, updateLevel(2));
		// Exactly one refresh was tried even though it failed, and the caller got the original
		// message rather than a refresh error.
		assertEquals(1, server.count("sdk/refreshToken"));
		// Within 10 s of the last refresh no new one is tried.
		assertEquals(EXPIRED, updateLevel(3));
		assertEquals(1, server.count("sdk/refreshToken"));
	}

	@Test
	public void syncRequestRefreshesTokenAndResends() throws Exception {
		RequestSyncResult<String> result = PhoneVerifyApi.requestAuthCode("13800000001", 2);
		assertEquals(200, result.resultCode);
		assertNotNull(server.lastSmsCode("13800000001"));
		assertEquals(1, server.count("sdk/refreshToken"));

		// A failed refresh answers the original message; within 10 s no refresh is tried.
		server.expireToken("player01");
		breakRefresh();
		// Reset again because the earlier refresh fell inside the last 10 s; without this the next
		// request would skip refreshing and the count would stay at 1.
		TokenRefresher.lastRefreshTime = 0;
		result = PhoneVerifyApi.requestAuthCode("13800000002", 2);
		// The sync result carries code -5 together with the server's original message.
		assertEquals(-5, result.resultCode);
		assertEquals(EXPIRED, result.message);
		// Two refreshes in all: the earlier one that succeeded and this failed one.
		assertEquals(2, server.count("sdk/refreshToken"));
		result = PhoneVerifyApi.requestAuthCode("13800000002", 2);
		assertEquals(EXPIRED, result.message);
		assertEquals(2, server.count("sdk/refreshToken"));
	}

	/** A reply's data that is no object (a string as in the documented sample, an array) gives no data object. */
	@Test
	public void dataThatIsNoObjectGivesNoDataObject() throws Exception {
		// A string or an array under data gives null rather than an exception; only a JSON object
		// is returned.
		assertNull(JsonUtils.getDataObject(new JSONObject("{\"code\":200,\"data\":\"ok\"}")));
		assertNull(JsonUtils.getDataObject(new JSONObject("{\"code\":200,\"data\":[1]}")));
		assertEquals("v", JsonUtils.getDataObject(new JSONObject("{\"code\":200,\"data\":{\"k\":\"v\"}}")).getString("k"));
	}
}
