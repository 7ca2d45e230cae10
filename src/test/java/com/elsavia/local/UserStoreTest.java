/*
 * Exercises UserStore's list of saved accounts on Robolectric storage: saving, newest-first
 * listing, ignoring a second save of a name, updating, deleting, and the cap of MAX_USER_COUNT
 * accounts. setUp makes storage writable and deletes every listed account, so each test starts
 * from an empty store. listUsers answers null, not an empty list, when nothing is saved.
 */
package com.elsavia.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.elsavia.moduel.login.SavedAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Storage writable: the accounts are kept under the app's files folder (UserStore.getDbPath).
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// listUsers gives null for an empty store, so the loop is guarded.
		List<SavedAccount> users = UserStore.listUsers(app);
		if (users != null) {
			for (SavedAccount u : users) {
				UserStore.deleteUser(app, u.account);
			}
		}
	}

	private static SavedAccount user(String name, String pwd, String token) {
		SavedAccount u = new SavedAccount();
		u.account = name;
		u.password = pwd;
		u.autoToken = token;
		return u;
	}

	/** Saving, listing newest first, a second save of a name ignored, updating, deleting. */
	@Test
	public void savesListsUpdatesAndDeletes() throws Exception {
		assertNull(UserStore.listUsers(app));
		UserStore.saveUser(app, user("alice01", "PWA", "TA"));
		// The short sleeps make each save later than the one before, because listing is newest
		// first; two saves in the same millisecond would leave the order unchecked.
		Thread.sleep(5);
		UserStore.saveUser(app, user("bobby01", "PWB", null));
		assertTrue(UserStore.dbExists(app));
		// Passwords and tokens stay in the app's own folder, not on shared storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), UserStore.DB_DIR_NAME).exists());

		List<SavedAccount> users = UserStore.listUsers(app);
		assertEquals(2, users.size());
		assertEquals("bobby01", users.get(0).account);
		// A null auto token is read back as an empty string.
		assertEquals("", users.get(0).autoToken);
		assertEquals("PWA", users.get(1).password);
		assertEquals("TA", users.get(1).autoToken);

		// saveUser leaves an existing name's entry as it is, so the old password stays; only
		// updateUser overwrites it.
		UserStore.saveUser(app, user("alice01", "OTHER", "T2"));
		assertEquals("PWA", UserStore.loadUser(app, "alice01").password);

		Thread.sleep(5);
		SavedAccount alice = user("alice01", "PWA2", "TA2");
		alice.userType = 2;
		UserStore.updateUser(app, alice);
		// updateUser also moves the account to the front of the list and stores userType.
		SavedAccount first = UserStore.listUsers(app).get(0);
		assertEquals("alice01", first.account);
		assertEquals("PWA2", first.password);
		assertEquals("TA2", first.autoToken);
		assertEquals(2, first.userType);

		UserStore.deleteUser(app, "alice01");
		assertNull(UserStore.loadUser(app, "alice01"));
		assertEquals(1, UserStore.listUsers(app).size());
	}

	/** At MAX_USER_COUNT saved accounts, a new one replaces the oldest. */
	@Test
	public void keepsAtMostMaxUsersDroppingTheOldest() throws Exception {
		// i runs from 0 up to MAX_USER_COUNT inclusive, one save past the cap; with a cap of 5,
		// player0 to player5 are saved and player0, the oldest, is dropped.
		for (int i = 0; i <= UserStore.MAX_USER_COUNT; i++) {
			UserStore.saveUser(app, user("player" + i, "PW" + i, ""));
			Thread.sleep(3);
		}
		List<SavedAccount> users = UserStore.listUsers(app);
		assertEquals(UserStore.MAX_USER_COUNT, users.size());
		assertEquals("player" + UserStore.MAX_USER_COUNT, users.get(0).account);
		assertNull(UserStore.loadUser(app, "player0"));
		assertEquals("PW1", UserStore.loadUser(app, "player1").password);
	}
}
