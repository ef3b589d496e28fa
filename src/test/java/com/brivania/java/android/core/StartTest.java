package com.brivania.java.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.brivania.java.android.Harness;
import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.ui.settings.EulaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import host.Host;

public class StartTest extends Harness {

	// launcher -> splash -> EULA agreed -> upgrade pop-up -> home screen synchronised; its menu shows the EULA only
	@Test
	public void theLauncherLeadsThroughSplashAndEulaToTheHomeScreen() {
		loggedIn(USER, PASSWORD);
		eula(0);
		ActivityController<OpenAir> home = pastSplash();
		ActivityController<EulaActivity> eula = Host.startNext(home, EulaActivity.class);
		assertNull("no sync before the EULA", DbHelper.getInstance().getlastUpdate());
		eula.get().findViewById(R.id.eulaAgreeButton).performClick();
		Host.returnResult(eula, home);
		upgraded();
		assertEquals(27, prefs().getInt("eulaAgreedVersion", 0));
		shows(home.get(), "Timesheets|Open|1|Rejected|0|Submitted|1|Approved|1|");
		// view only, from the home screen's menu
		shadowOf(home.get()).clickMenuItem(R.id.menu_openair_eula);
		ActivityController<EulaActivity> view = Host.startNext(home, EulaActivity.class);
		assertEquals(View.GONE, view.get().findViewById(R.id.eulaAgreeButton).getVisibility());
		assertEquals(View.GONE, view.get().findViewById(R.id.eulaDisagreeButton).getVisibility());
	}

	// the upgrade pop-up's "do not show again" is kept: the sync starts at once, and the next start shows no pop-up
	@Test
	public void theUpgradePopUpCanBeTurnedOff() throws Exception {
		loggedIn(USER, PASSWORD);
		pastSplash();
		AlertDialog upgrade = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		upgrade.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.settle(120000));
		assertEquals(1, DbHelper.getInstance().getTimesheets(2).size());
		// the flag is static, so it is reset by hand as a new process would be; it stays false
		// below only if the pop-up is skipped.
		setStatic(OpenAirApplication.class, "has_shown_upgrade_popup", false);
		AppSettings.set_showSplashScreen(true);
		pastSplash();
		assertFalse("no pop-up", OpenAirApplication.has_shown_upgrade_popup);
	}

	// disagreeing only warns; leaving the EULA unanswered closes the app
	@Test
	public void disagreeingOnlyWarnsAndLeavingTheEulaClosesTheApp() {
		loggedIn(USER, PASSWORD);
		eula(0);
		ActivityController<OpenAir> home = pastSplash();
		ActivityController<EulaActivity> eula = Host.startNext(home, EulaActivity.class);
		eula.get().findViewById(R.id.eulaDisagreeButton).performClick();
		android.app.Dialog warning = ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		warning.findViewById(R.id.acceptButton).performClick();
		assertFalse(warning.isShowing());
		assertFalse(eula.get().isFinishing());
		eula.get().onBackPressed();
		Host.returnResult(eula, home);
		assertTrue(home.get().isFinishing());
		assertFalse(AppSettings.getInstance().isEulaAgreed());
	}

	/** A new start of the application after an update: the settings it had are loaded afresh. */
	private void startAgain() throws Exception {
		// dropping the singleton makes the settings load from the prefs again; onCreate then runs
		// the upgrade steps as a new start does.
		setStatic(AppSettings.class, "_instance", null);
		((OpenAirApplication) RuntimeEnvironment.getApplication()).onCreate();
	}

	// from version 12, the password kept with the old 128-bit key is decrypted and kept with the new one; the EULA is asked again
	@Test
	public void anUpdateFromVersion12KeepsThePasswordAndAsksForTheEulaAgain() throws Exception {
		loggedIn(USER, PASSWORD);
		String iv = Security.generate_iv();
		// the password as version 12 kept it: AES-CBC with the first 16 bytes (128 bits) of
		// getCompKey's result and a random IV, both stored in Base64 without line breaks.
		Cipher aes128 = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes128.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(Security.getCompKey("COMP_KEY_PLACEHOLDER"), 16), "AES"),
				new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP)));
		String old = Base64.encodeToString(aes128.doFinal("secret".getBytes("UTF-8")), Base64.NO_WRAP);
		// 12 is the version upgraded from; the old boolean eulaAgreed is set so that its
		// conversion can be seen.
		prefs().edit().putString("password", old).putString("ivString", iv).putInt("app_version_for_application_upgrade", 12)
				.putBoolean("eulaAgreed", true).commit();
		startAgain();
		assertEquals("secret", AppSettings.getInstance().get_password());
		// it reads back equal but is stored differently, kept again with the new key.
		assertNotEquals(old, prefs().getString("password", ""));
		// an agreement from 12 counts as version 0, so the current EULA, 27, is asked again.
		assertEquals(0, prefs().getInt("eulaAgreedVersion", -1));
		assertFalse(prefs().contains("eulaAgreed"));
		assertEquals(27, prefs().getInt("app_version_for_application_upgrade", 0));
	}

	// without a stored version the old plain database tells it; from 13 the EULA agreed then counts as version 13
	@Test
	public void anUpdateFromThePlainDatabaseTakesItsVersion() throws Exception {
		loggedIn(USER, PASSWORD);
		// with no stored version, the upgrade reads the user version of the plain openair.db
		// instead.
		prefs().edit().remove("app_version_for_application_upgrade").putBoolean("eulaAgreed", true).commit();
		android.database.sqlite.SQLiteDatabase plain = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("openair.db"), null);
		// setVersion writes SQLite's user_version, the number the start reads.
		plain.setVersion(13);
		plain.close();
		startAgain();
		assertEquals(13, prefs().getInt("eulaAgreedVersion", 0));
		assertFalse(prefs().contains("eulaAgreed"));
		assertEquals(27, prefs().getInt("app_version_for_application_upgrade", 0));
	}

	// no screen lock -> the unlock screen; it sends the user to set one and closes once there is one; Exit goes home
	@Test
	public void withoutAScreenLockTheUnlockScreenAsksForOne() {
		loggedIn(USER, PASSWORD);
		secure(false);
		ActivityController<OpenAir> home = Robolectric.buildActivity(OpenAir.class, launcher()).setup();
		ActivityController<KeyStoreUnlockActivity> unlock = Host.startNext(home, KeyStoreUnlockActivity.class);
		assertFalse(DbHelper.encryptedDatabaseExists());
		unlock.get().findViewById(R.id.keystoreUnlockExitButton).performClick();
		assertTrue(shadowOf(unlock.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		unlock.get().findViewById(R.id.keyStoreUnlockEnableButton).performClick();
		assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(unlock.get()).getNextStartedActivity().getAction());
		// pause, a lock set, then resume, as when coming back from the lock settings; the resume
		// then closes the unlock screen.
		unlock.pause();
		secure(true);
		unlock.resume();
		assertTrue(unlock.get().isFinishing());
		// the unlock screen is gone before the home screen resumes and opens the database.
		unlock.pause().stop().destroy();
		home.resume();
		assertTrue(DbHelper.isDatabaseAccessible());
	}
}
