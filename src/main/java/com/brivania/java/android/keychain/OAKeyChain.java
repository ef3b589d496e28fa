/*
 * Keeps the offline storage password in memory and, encrypted by Security with a new IV on each
 * save, in private shared preferences next to that IV. Setting, reading and restoring the password
 * all call checkUnlocked first, which throws OAKeyChainLockedException while the device has no
 * secure lock. reset needs no lock. unlock only opens the system screen for choosing a new screen
 * lock. Once a lock exists, isLocked turns false on its next call.
 */
package com.brivania.java.android.keychain;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.core.KeyStoreUnlockActivity;
import com.brivania.java.android.core.Security;
import com.brivania.java.android.db.DataNotAvailableException;

/*
 * Keeps the offline storage (database) password, encrypted in the application preferences.
 * The key chain is locked while the device has no secure screen lock.
 */
public class OAKeyChain {

	private static final String PREF_PASSWORD = "offlineStoragePassword";
	private static final String PREF_PASSWORD_IV = "offlineStoragePasswordIv";

	private static OAKeyChain _instance;
	private String _offlineStoragePassword;

	public static synchronized OAKeyChain getInstance() {
		if (_instance == null) {
			_instance = new OAKeyChain();
		}
		return _instance;
	}

	public boolean isLocked() {
		KeyguardManager keyguard = (KeyguardManager) OpenAirApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
		// From API 23 on, isDeviceSecure is used; older versions use isKeyguardSecure.
		return !(Build.VERSION.SDK_INT >= 23 ? keyguard.isDeviceSecure() : keyguard.isKeyguardSecure());
	}

	public boolean isUnlocked() {
		return !isLocked();
	}

	public void unlock(KeyStoreUnlockActivity activity) {
		// Opens the system screen for setting a screen lock; nothing here waits for the result.
		activity.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
	}

	public synchronized void setOfflineStoragePassword(String password) {
		checkUnlocked();
		// A new IV on every save makes the same password encrypt to a different text each time.
		String iv = Security.generate_iv();
		try {
			// commit writes synchronously, and any failure is wrapped; the in-memory password is
			// updated only after the store succeeded.
			getPreferences().edit().putString(PREF_PASSWORD, Security.encrypt(Security.get_salt(), password, iv))
					.putString(PREF_PASSWORD_IV, iv).commit();
		} catch (Exception e) {
			throw new OAKeyChainException("Offline storage password cannot be stored: " + e.getMessage(), e);
		}
		_offlineStoragePassword = password;
	}

	/* Returns null until the password is set or restored from the preferences. */
	public synchronized String getOfflineStoragePassword() {
		checkUnlocked();
		return _offlineStoragePassword;
	}

	public synchronized boolean restoreEncryptionKeyFromPreferences() {
		checkUnlocked();
		try {
			// If decryption throws, the in-memory password keeps its earlier value.
			_offlineStoragePassword = readPasswordFromPreferences();
		} catch (Exception e) {
			throw new DataNotAvailableException("Offline storage key cannot be restored: " + e.getMessage(), e);
		}
		// False when no password was stored.
		return _offlineStoragePassword != null;
	}

	public synchronized void reset() {
		_offlineStoragePassword = null;
		// No lock check, so a reset also works on a device without a screen lock.
		getPreferences().edit().remove(PREF_PASSWORD).remove(PREF_PASSWORD_IV).commit();
	}

	private String readPasswordFromPreferences() throws Exception {
		SharedPreferences prefs = getPreferences();
		// The "" default marks a missing entry, which is read as no password.
		String encrypted = prefs.getString(PREF_PASSWORD, "");
		if (encrypted.isEmpty()) {
			return null;
		}
		return Security.decrypt(Security.get_salt(), encrypted, prefs.getString(PREF_PASSWORD_IV, ""));
	}

	private void checkUnlocked() {
		if (isLocked()) {
			throw new OAKeyChainLockedException("Credential storage cannot be accessed due to missing screen lock.");
		}
	}

	private SharedPreferences getPreferences() {
		return OpenAirApplication.getAppContext().getSharedPreferences("OpenAir", Context.MODE_PRIVATE);
	}
}
