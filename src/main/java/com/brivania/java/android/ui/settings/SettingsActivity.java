/*
 * Preference screen that reads and writes the shared AppSettings singleton. On creation it loads
 * the preference XML, sets up the toolbar and version summary, and attaches change listeners for
 * time entry units and password timeout. Every onResume copies values from AppSettings into the
 * switches and lists. It also narrows the time entry unit choices to those compatible with the
 * preferred rounding. onPause reloads AppSettings and, if the refresh-all switch is on, clears
 * stored SSO data and the session ID.
 */
package com.brivania.java.android.ui.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.appcompat.OAAppCompatPreferenceActivity;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.TimeEntryRounding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends OAAppCompatPreferenceActivity {

    private Toolbar _toolbar;

    /**
     * Sets up the preferences, the toolbar and the time entry units listener.
     *
     * @param savedInstanceState {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content layout must be set before the preference XML is added, and before
        // findViewById looks for the toolbar.
        this.setContentView(R.layout.preference_layout);
        addPreferencesFromResource(R.layout.preferences);
        // Registered again in onResume, because another activity may have taken the
        // current-activity slot in the meantime.
        OpenAirApplication.getInstance().set_currentActivity(this);
        Preference versionPref = findPreference("setting_version");
        if (versionPref != null) {
            String versionWithBuild = OpenAirApplication.getAppVersionName() + " (" +
                    this.getResources().getString(R.string.setting_build_version) + " 6)";
            versionPref.setSummary(versionWithBuild);
        }
        _toolbar = (Toolbar) findViewById(R.id.app_bar);
        // The toolbar is optional; without it the default action bar setup stays unchanged.
        if (this._toolbar != null) {
            this.setSupportActionBar(_toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        final ListPreference timeEntryUnitsPref = (ListPreference) findPreference("setting_time_entry_units");
        if (null != timeEntryUnitsPref) {
            // set the initial setting
            timeEntryUnitsPref.setSummary(timeEntryUnitsPref.getEntry());
            // set listener when value change
            timeEntryUnitsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String newEntryValue = (String) newValue;
                    // The new rounding goes into AppSettings right away, but this listener does
                    // not call save().
                    TimeEntryRounding tra = new TimeEntryRounding(newEntryValue);
                    AppSettings.getInstance().set_timeEntryRounding(tra);
                    // The label comes from the values and labels arrays rather than from the
                    // preference, because the preference still holds the old value while this
                    // listener runs.
                    String textUnit = arraySearch(R.array.entryvalues_setting_time_entry_units, R.array.entries_setting_time_entry_units, newEntryValue);
                    timeEntryUnitsPref.setSummary(textUnit);
                    // Returning true lets the preference store the new value.
                    return true;
                }
            });
        }
        findPreference("setting_password_timeOut").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // List values are strings and are parsed to an int; unlike the units listener,
                // this one saves at once.
                AppSettings.getInstance().set_passwordTimeOut(Integer.parseInt((String) newValue));
                AppSettings.getInstance().save();
                return true;
            }
        });

        setTitle(this.getResources().getString(R.string.settings_title));
    }

    /**
     * Finds value in the idUnits array and returns the string at the same index of idStringValue.
     * Example: if value is the second entry of the first array, it returns the second entry of the
     * second array. If value is not found, it returns an empty string.
     */
    String arraySearch(int idUnits, int idStringValue, String value) {
        String[] entry_units = getResources().getStringArray(idUnits);
        List<String> list = Arrays.asList(entry_units);
        int index = list.indexOf(value);
        String[] entries = getResources().getStringArray(idStringValue);
        // prevent array boundary problem
        return (index != -1) ? entries[index] : "";
    }

    /**
     * Reads the switch's own checked state, not AppSettings; this is false when the preference is
     * absent.
     */
    private boolean isRefreshAllChecked() {
        boolean res = false;
        SwitchPreference refreshAll = (SwitchPreference) findPreference("setting_refresh_all");
        if (null != refreshAll) {
            res = refreshAll.isChecked();
        }
        return res;
    }
    /**
     * Callback method before the activity loses foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        OpenAirApplication.activityPaused(this);
        AppSettings settings = AppSettings.getInstance();
        // just load current values, this might have been changed in another activity
        settings.load();
        if( isRefreshAllChecked() ){
            // after settings are loaded we need to check if "All" is still selected,
            // just do cleanup now
            settings.cleanupSsoData();
            settings.cleanupSessionID();
        }
    }

    /**
     * Callback method before the activities gains focus. Update all settings from AppSettings.
     */
    @Override
    public void onResume() {
        super.onResume();
        OpenAirApplication.activityResumed(this);

        OpenAirApplication.getInstance().set_currentActivity(this);

        // Runs on every resume, so the screen reflects AppSettings even after changes in other
        // activities.
        updatePreferencesFromAppSettings();
    }

    /**
     * Update all users settings from the AppSettings object.
     */
    private void updatePreferencesFromAppSettings() {
        SwitchPreference pref = (SwitchPreference) findPreference("setting_password_remember");
        if (null != pref) {
            AppSettings settings = AppSettings.getInstance();
            if (settings.get_server().startsWith("http://")) {
                pref.setEnabled(false);
                pref.setChecked(false);
            } else {
                pref.setEnabled(true);
                pref.setChecked(settings.is_authenticationRemember());
            }
        }

        ListPreference timeoutPref = (ListPreference) findPreference("setting_password_timeOut");
        if (timeoutPref != null) {
            timeoutPref.setEnabled(pref.isChecked() ? false : true);
        }

        SwitchPreference refreshAll = (SwitchPreference) findPreference("setting_refresh_all");
        if(null != refreshAll) {
            refreshAll.setChecked(AppSettings.getInstance().is_settingRefreshAll());
            refreshAll.setEnabled(AppSettings.getInstance().is_enableSettingRefreshAll());
        }

        adaptTimeEntryUnitsSelection();
    }



    /**
     * Restricts the selectable time entry units to those compatible with the
     * preferred time entry rounding and selects the current rounding.
     */
    private void adaptTimeEntryUnitsSelection() {
        // Nothing is narrowed unless rounding information from the switches exists.
        if (AppSettings.getInstance().getTimeEntiryRoundingFromSwitches() != null) {
            ListPreference timeEntryPref = (ListPreference) findPreference("setting_time_entry_units");

            TimeEntryRounding serverRounding = AppSettings.getInstance().getPrefferedTimeEntryRouding();
            // findIndexOfValue returns -1 when the preferred rounding is not among the current
            // entry values; in that case the list is left unchanged.
            boolean serverSettingRecognized = (timeEntryPref.findIndexOfValue(serverRounding.toString()) != -1) ? true : false;

            if (serverSettingRecognized) {
                CharSequence[] currEntries = timeEntryPref.getEntries();
                CharSequence[] currEntryValues = timeEntryPref.getEntryValues();

                List<String> compatibleEntries = new ArrayList<String>();
                List<String> compatibleEntriesValues = new ArrayList<String>();

                // Walks entries and values in step and stops at the shorter array, so a length
                // mismatch cannot overrun either one.
                for (int i = 0; i < currEntries.length && i < currEntryValues.length; i++) {
                    String entry = currEntries[i].toString();
                    String entryValue = currEntryValues[i].toString();
                    TimeEntryRounding tmp = new TimeEntryRounding(entryValue);
                    // Only units that are a compatible superset of the preferred rounding are
                    // kept.
                    if (tmp.isCompatibleSupersetOf(serverRounding)) {
                        compatibleEntries.add(entry);
                        compatibleEntriesValues.add(entryValue);
                    }
                }

                // The narrowed arrays replace the current ones, so a later resume filters the list
                // that is already narrowed.
                timeEntryPref.setEntries(compatibleEntries.toArray(new CharSequence[compatibleEntries.size()]));
                timeEntryPref.setEntryValues(compatibleEntriesValues.toArray(new CharSequence[compatibleEntriesValues.size()]));

                // select the currently stored time entry rounding
                timeEntryPref.setValue(AppSettings.getInstance().get_timeEntryRounding().toString());
            }
        }
    }

}
