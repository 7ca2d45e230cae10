/*
 * Checks the shortest happy path end to end against a local GameServer: init, then a password
 * login. After that, SdkContext must hold the account and the user id the server assigned to it.
 */
package com.elsavia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.elsavia.local.SdkContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		// A fresh server per test, stopped in tearDown, so accounts never carry over from one test
		// to the next.
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void initThenSignIn() throws Exception {
		Activity activity = TestSupport.gameActivity();
		TestSupport.init(activity);
		TestSupport.signIn(server, "player01", "secret1");
		assertEquals("player01", SdkContext.getInstance().getAccount());
		assertEquals(server.account("player01").userId, SdkContext.getInstance().getUserId());
	}
}
