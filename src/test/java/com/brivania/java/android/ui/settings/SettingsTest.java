/*
 * Checks the settings and licence screens reached from the home menu. Each test builds the
 * activity from the intent that home started and drives preferences by tapping list rows or dialog
 * entries. It then reads AppSettings, in most checks after pause. The first test also shows that a
 * company flag stored by a sync overrides the user's own rounding choice once the settings
 * singleton reloads.
 */
package com.brivania.java.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListView;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.OpenAir;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

import host.Host;

public class SettingsTest extends Harness {
	@Test
	public void theChosenUnitsAndTimeoutReachTheAppSettings() throws Exception {
		OpenAir home = home(USER);
		assertTrue(shadowOf(home).clickMenuItem(R.id.menu_openair_settings));
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		shows(settings.get(), "|Version|3.0.0 (Build 6)|Time entry units|1 minute|");

		// Entry 4 of the time entry units list is the 15-minute rounding.
		choose(settings.get(), "setting_time_entry_units", 4);
		assertEquals("15", AppSettings.getInstance().get_timeEntryRounding().toString());
		// to the nearest quarter: 7 minutes are nearer to 0, 8 to 15
		assertEquals(0, AppSettings.getInstance().get_timeEntryRounding().round(7));
		assertEquals(15, AppSettings.getInstance().get_timeEntryRounding().round(8));
		shows(settings.get(), "|Time entry units|15 minutes|");
		// Entry 3 of the timeout list gives 30; it is read only after pause.
		choose(settings.get(), "setting_password_timeOut", 3);
		settings.pause();
		assertEquals(30, AppSettings.getInstance().get_passwordTimeOut());
		assertEquals("15", AppSettings.getInstance().get_timeEntryRounding().toString());

		// the company's switch, stored by a sync, rules from the first load that finds the database open
		serverRecord("Company", "id", "1", "flags", serverData("Company").get(0).get("flags") + "<Flag><name>ta_round_time</name><setting>30</setting></Flag>");
		fullSync();
		// Clearing the singleton makes the next getInstance load afresh, and the company's 30 wins
		// over the user's 15.
		setStatic(AppSettings.class, "_instance", null);
		assertEquals("30", AppSettings.getInstance().get_timeEntryRounding().toString());
	}

	@Test
	public void anHttpServerKeepsNoPasswordAndRefreshAllDropsTheSession() throws Exception {
		OpenAir home = home(USER);
		// Login has left a session id, so the emptied value below comes from refresh-all.
		assertTrue(AppSettings.getInstance().get_oaSessionId().length() > 0);
		assertTrue(shadowOf(home).clickMenuItem(R.id.menu_openair_settings));
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		Preference remember = settings.get().findPreference("setting_password_remember");
		// Passes only if the remember-password switch is both disabled and unchecked.
		assertFalse(remember.isEnabled() || ((android.preference.SwitchPreference) remember).isChecked());
		assertTrue(settings.get().findPreference("setting_password_timeOut").isEnabled());

		click(settings.get(), "setting_refresh_all");
		settings.pause();
		assertTrue(AppSettings.getInstance().is_settingRefreshAll());
		// Refresh-all stores the flag and empties the session id once the screen pauses.
		assertEquals("", AppSettings.getInstance().get_oaSessionId());
	}

	@Test
	public void theOpenSourceLicencesShowFromTheAppsAssets() throws Exception {
		OpenAir home = home(USER);
		assertTrue(shadowOf(home).clickMenuItem(R.id.menu_openair_opensource));
		OpenSourceActivity licences = Robolectric.buildActivity(OpenSourceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		String url = shadowOf((WebView) licences.findViewById(R.id.openSourceText)).getLastLoadedUrl();
		assertEquals("file:android_asset/open_source_libs.html", url);
		// The text after the last '/' is open_source_libs.html, the asset name that
		// AssetManager.open expects.
		try (InputStream page = licences.getAssets().open(url.substring(url.lastIndexOf('/') + 1))) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("OrmLite"));
		}
	}

	/** A tap on the preference's row, as the user does it. */
	private static void click(SettingsActivity settings, String key) {
		ListView rows = settings.getListView();
		// Every row whose key matches is clicked; each row's view is built fresh with no convert
		// view.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (((Preference) rows.getAdapter().getItem(i)).getKey().equals(key))
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, 0);
		// Runs the work posted by the click, such as opening a dialog, before the caller goes on.
		Host.turn();
	}

	/** Opens the list preference and picks an entry; the dialog goes as the framework's posted dismiss would take it. */
	private static void choose(SettingsActivity settings, String key, int entry) {
		click(settings, key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The entry is clicked by position with no view, which is enough for the list preference
		// to store the choice.
		dialog.getListView().performItemClick(null, entry, 0);
		dialog.dismiss();
		Host.turn();
	}
}
