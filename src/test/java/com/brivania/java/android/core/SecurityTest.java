/*
 * Checks how credentials and the offline database are protected at rest. The first test requires
 * the stored password to come back unchanged while never appearing in clear in the preferences.
 * The second test walks the database key through each of its states as the home screen is resumed.
 * Between steps, setStatic drops cached singletons so that the next getInstance reloads from
 * preferences, as a new process would.
 */
package com.brivania.java.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brivania.java.android.Harness;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.TermDb;
import com.brivania.java.android.keychain.OAKeyChain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SecurityTest extends Harness {

	@Test
	public void aSavedPasswordComesBackEqualAndIsNotStoredInClear() throws Exception {
		AppSettings.getInstance().set_password("s3cret pass\u00e9");
		AppSettings.getInstance().save();
		// Because the cached object is dropped, the equality below can only pass if save wrote a
		// form that loads back to the same text.
		setStatic(AppSettings.class, "_instance", null); // loaded again, as by a new start
		assertEquals("s3cret pass\u00e9", AppSettings.getInstance().get_password());
		String stored = prefs().getString("password", "");
		// The raw preference must exist but hold no part of the clear text; passing stored as the
		// message prints it if the check fails.
		assertFalse(stored.isEmpty());
		assertFalse(stored, stored.contains("s3cret"));
	}

	/** The database as a new start of the application finds it: nothing open, no key in memory. */
	private void restart() throws Exception {
		// The database is closed before its singleton is dropped, so no open handle outlives the
		// reference.
		DbHelper.getInstance().close();
		setStatic(DbHelper.class, "_instance", null);
		setStatic(OAKeyChain.class, "_instance", null);
	}

	private long terms() throws Exception {
		// This counts the rows of the term table, which the test fills by raw SQL rather than
		// through a sync.
		return DbHelper.getInstance().getDao(TermDb.class).countOf();
	}

	// locked -> unlock screen; unlocked -> new key and database; new start -> key restored; key lost -> database dropped
	@Test
	public void resumingWalksTheKeyChainStates() throws Exception {
		loggedIn(USER, PASSWORD);
		AppSettings.set_showSplashScreen(false);
		secure(false);
		ActivityController<OpenAir> home = Robolectric.buildActivity(OpenAir.class).setup();
		// With the screen lock turned off, launching goes to the unlock screen, and no encrypted
		// database is created yet.
		assertEquals(KeyStoreUnlockActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
		assertFalse(DbHelper.encryptedDatabaseExists());

		secure(true);
		home.pause().resume();
		assertTrue(DbHelper.isDatabaseAccessible());
		String key = OAKeyChain.getInstance().getOfflineStoragePassword();
		// The key is stored only in another form: the entry is present, yet no stored value equals
		// the key itself.
		assertFalse(prefs().getString("offlineStoragePassword", "").isEmpty());
		assertFalse(prefs().getAll().containsValue(key));
		// One known row lets later steps tell a reopened database (count 1) from a recreated one
		// (count 0).
		DbHelper.getInstance().getWritableDatabase().execSQL("INSERT INTO term (webid, name, display) VALUES (4, 'Timesheet', 'Time card')");

		restart();
		assertFalse(DbHelper.isDatabaseAccessible());
		home.pause().resume();
		assertEquals(key, OAKeyChain.getInstance().getOfflineStoragePassword());
		assertEquals(1, terms());

		restart();
		// Removing the stored key makes it lost: the first resume drops the database and the
		// second creates a new one under a new key.
		prefs().edit().remove("offlineStoragePassword").commit();
		home.pause().resume();
		assertFalse(DbHelper.encryptedDatabaseExists());
		home.pause().resume();
		assertTrue(DbHelper.isDatabaseAccessible());
		assertNotEquals(key, OAKeyChain.getInstance().getOfflineStoragePassword());
		assertEquals(0, terms());
	}
}
