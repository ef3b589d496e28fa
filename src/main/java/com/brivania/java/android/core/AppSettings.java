/*
 * Keeps the app's process-wide settings in one lazily created object: login data, feature toggles
 * and options are read from SharedPreferences by load() and written back by save(), while company
 * and user switches are read from the database into two static tables. Switch lookups give a user
 * value priority over the company value and fall back to an empty string. Timesheet and envelope
 * duration, time entry rounding, naming rules and open periods are all worked out from those
 * switches. The password and session id are held encrypted, using an IV string created on first
 * use and saved with them, and their getters decrypt on demand. Term display names are cached in a
 * static table that is filled from the term table and can be written back in one transaction.
 */
package com.brivania.java.android.core;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.stmt.SelectArg;
import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.db.FlagDb;
import com.brivania.java.android.db.TermDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.utils.Assert;
import com.brivania.java.android.utils.DateTimeHelper;
import com.brivania.rwjsdk.FlagCollection;

import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Instances come only from getInstance, since the constructor is private.
 */
public class AppSettings {
    private static final String TAG = "AppSettings";

    /**
     * Set by the first getInstance call. The static tables below are only allocated by the
     * constructor, so static helpers such as getFlagValue and getBoolFlag need that call to have
     * happened first.
     */
    private static AppSettings _instance;
    /**
     * Static and volatile, defaulting to true on each process start; load and save never touch it.
     */
    private static volatile boolean _isShowSplashScreen = true;
    /**
     * _password and _oaSessionId hold the output of encryptHelper, not plain text; use the getters
     * to read decrypted values.
     */
    private String _company, _userID, _password, _server, _oaSessionId, _ssoUrl;
    private TimeEntryRounding _timeEntryRounding;
    /**
     * Empty means no IV exists yet, and encryptHelper then generates one. A stored value can only
     * be decrypted with the IV that encrypted it, which is why save() persists this next to the
     * password.
     */
    private String _ivString = "";
    /**
     * Static, so it is shared across instances; isEulaAgreed compares it against 27.
     */
    private static int _eulaAgreedVersion;
    private boolean _ts_enabled = true;
    private boolean _te_enabled = true;
    private int _authenticationTimeOut;
    /**
     * Keyed by switch name. A key in _userFlags hides the same key in _companyFlags when read
     * through getFlagValue.
     */
    private static Hashtable<String, String> _userFlags;
    private static Hashtable<String, String> _companyFlags;
    /**
     * Maps a term name to its display text; getTerm fills it on demand and saveTerminology writes
     * the whole table to the database.
     */
    private static Hashtable<String, String> _termCache;
    private boolean _useSSO;
    private boolean _authenticationRemember;
    private boolean _forceRequestPrimaryLoginData;

    private volatile boolean _syncInProgress = false;
    /**
     * Volatile, so a write on one thread is seen by reads on others.
     */
    private volatile boolean _forceUpdate = false;


    /**
     * The tables must exist before load() runs, because load may call loadFlags, and rounding
     * setup reads the switches through getFlagValue.
     */
    private AppSettings() {
        _userFlags = new Hashtable<String, String>();
        _companyFlags = new Hashtable<String, String>();
        _termCache = new Hashtable<String, String>();
        _oaSessionId = "";
        _ssoUrl = "";

        load();
        populateSupportedSwitches();
    }

    /**
     * Passes each switch name the app reads to FlagCollection.addFlagSupport, one name per call.
     */
    private void populateSupportedSwitches() {

        // Timesheet stuff
        FlagCollection.addFlagSupport("ta_suppress_name");
        FlagCollection.addFlagSupport("hide_timetype_in_ta_popup");
        FlagCollection.addFlagSupport("require_ta_timetype");
        FlagCollection.addFlagSupport("require_ta_cp");
        FlagCollection.addFlagSupport("require_ta_pt");
        FlagCollection.addFlagSupport("require_ta_category");
        FlagCollection.addFlagSupport("require_ta_description");
        FlagCollection.addFlagSupport("ta_length");
        FlagCollection.addFlagSupport("require_ta_payroll_type");
        FlagCollection.addFlagSupport("ta_length");
        FlagCollection.addFlagSupport("te_length");
        FlagCollection.addFlagSupport("te_start_dow");
        // expenses stuff
        FlagCollection.addFlagSupport("require_te_cp");
        FlagCollection.addFlagSupport("require_te_item");
        FlagCollection.addFlagSupport("require_te_payment_type");
        FlagCollection.addFlagSupport("tax_location_ticket");
        FlagCollection.addFlagSupport("te_use_project_task");
        FlagCollection.addFlagSupport("require_te_project_task");
        FlagCollection.addFlagSupport("tm_date_format");
        FlagCollection.addFlagSupport("te_suppress_name");

        FlagCollection.addFlagSupport("ta_show_only_cp_with_booked_task");
        FlagCollection.addFlagSupport("te_show_only_cp_with_booked_task");
        FlagCollection.addFlagSupport("te_non_billable_tickets");
        FlagCollection.addFlagSupport("te_tickets_default_non_billable");

        FlagCollection.addFlagSupport("te_suppress_status");
        FlagCollection.addFlagSupport("te_suppress_cash_advance");
        FlagCollection.addFlagSupport("ta_force_service_from_project_task");
        FlagCollection.addFlagSupport("description_is_category");
        FlagCollection.addFlagSupport("te_hide_city");
        FlagCollection.addFlagSupport("te_hide_vendor");
        FlagCollection.addFlagSupport("te_allow_envelope_currency_change");
        FlagCollection.addFlagSupport("te_lock_down_mc");
        FlagCollection.addFlagSupport("te_ticket_use_envelope_currency");

        //PM
        FlagCollection.addFlagSupport("show_project_only");

        //PM tasks
        FlagCollection.addFlagSupport("pm_enable_all_can_assign");
        FlagCollection.addFlagSupport("ta_timetype_limit_by_project_task");
        FlagCollection.addFlagSupport("ta_timetype_limit_by_project");
        FlagCollection.addFlagSupport("ta_category_limit_by_project");
        FlagCollection.addFlagSupport("ta_payroll_type_limit_by_project");
        FlagCollection.addFlagSupport("te_foreign_receipt_style");
        FlagCollection.addFlagSupport("ta_show_only_cp_with_task");
        FlagCollection.addFlagSupport("te_show_only_cp_with_task");
        FlagCollection.addFlagSupport("te_company_paid_non_reimbursable");
        FlagCollection.addFlagSupport("ta_disable_overlapping_timesheets");
        FlagCollection.addFlagSupport("te_disable_overlapping_envelopes");
        FlagCollection.addFlagSupport("pm_enable_all_tasks_all_users");

        FlagCollection.addFlagSupport("ta_use_timetype_default");
        FlagCollection.addFlagSupport("ta_use_category_default");
        FlagCollection.addFlagSupport("ta_use_customer_project_default");
        FlagCollection.addFlagSupport("ta_use_task_default");
        FlagCollection.addFlagSupport("ta_use_payroll_type_default");
        FlagCollection.addFlagSupport("ta_respect_new_defaults");

        FlagCollection.addFlagSupport("hide_te_payment_type");
        FlagCollection.addFlagSupport("ta_enable_open_periods");
        FlagCollection.addFlagSupport("ta_open_periods");

        FlagCollection.addFlagSupport("te_enable_open_periods");
        FlagCollection.addFlagSupport("te_open_periods");

        FlagCollection.addFlagSupport("te_allow_outside_of_period");
        FlagCollection.addFlagSupport("te_allow_outside_of_period_when");
        FlagCollection.addFlagSupport("sort_pt_dropdown_alpha");

        FlagCollection.addFlagSupport("te_allow_outside_with_approval");
        
        FlagCollection.addFlagSupport("te_length_user");
        FlagCollection.addFlagSupport("enable_te_length_user");
        FlagCollection.addFlagSupport("enable_ta_length_user");
        FlagCollection.addFlagSupport("ta_length_user");
        FlagCollection.addFlagSupport("ta_project_custom_field_for_timesheets");
        FlagCollection.addFlagSupport("te_project_custom_field_for_expenses");
        FlagCollection.addFlagSupport("terminology_interface_update_v1");
        FlagCollection.addFlagSupport("te_no_auto_populate_description");
        FlagCollection.addFlagSupport("ta_round_time");
        FlagCollection.addFlagSupport("ta_round_time_user");
        FlagCollection.addFlagSupport("enable_ta_round_time_user");
        FlagCollection.addFlagSupport("te_tickets_no_default_current_date");
        FlagCollection.addFlagSupport("te_one_project_per_envelope");
        FlagCollection.addFlagSupport("ta_custom_field_for_intersect_project_task_period");
        FlagCollection.addFlagSupport("auto_ticket_tax_location_from_item");
        FlagCollection.addFlagSupport("enable_close_project_task_assignment");
        FlagCollection.addFlagSupport("pm_require_notes_on_ts");
        FlagCollection.addFlagSupport("show_project_job_code_on_ta_grid");
        FlagCollection.addFlagSupport("ta_hide_description");

        // Approvals on mobile
        FlagCollection.addFlagSupport("ta_enable_approval_on_mobile");
        FlagCollection.addFlagSupport("te_enable_approval_on_mobile");

        FlagCollection.addFlagSupport("ta_auto_create_overlap");
        FlagCollection.addFlagSupport("ta_force_month_split");

        FlagCollection.addFlagSupport("tm_date_format");

        // 24H clock switch
        FlagCollection.addFlagSupport("use_24hour_clock");

        FlagCollection.addFlagSupport("te_enable_project_expense_policies");

    }

    /**
     * The first call builds the instance, which loads preferences and, when the database is
     * unlocked, the switches; every later call returns that same object.
     */
    public static AppSettings getInstance() {
        if (_instance == null) {
            _instance = new AppSettings();
        }
        return _instance;
    }


    /**
     * Does nothing when there is no application instance. Login and feature values come from the
     * application's own preferences, while the remember-password, refresh-all and time entry unit
     * options come from the default shared preferences. The password is read in its stored
     * encrypted form.
     */
    public void load() {

        OpenAirApplication app = OpenAirApplication.getInstance();
        if (null != app) {
            SharedPreferences settings = OpenAirApplication.getInstance().getPreferences();

            _company = settings.getString("company", "");
            _userID = settings.getString("userID", "");
            _password = settings.getString("password", "");
            _useSSO = settings.getBoolean("useSSO", false);
            _eulaAgreedVersion = settings.getInt("eulaAgreedVersion", 0);

            _server = settings.getString("server", "https://www.brivania.com");
            _te_enabled = settings.getBoolean("te_enabled", true);
            _ts_enabled = settings.getBoolean("ta_enabled", true);
            _ivString = settings.getString("ivString", "");
            set_appVersionForApplicationUpgrade(settings.getInt("app_version_for_application_upgrade", 0));

            // A missing timeout setting defaults to 10.
            set_passwordTimeOut(settings.getInt("setting_password_timeOut", 10));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OpenAirApplication.getAppContext());
            // Switches live in the database, so they are read only while it is unlocked; otherwise
            // the tables keep what they already had, which is empty right after construction.
            if (DbHelper.isDatabaseUnlocked()) {
                loadFlags();
            }
            // Runs after loadFlags, so rounding switches that were just read are taken into
            // account.
            loadAndSetTimeEntryRounding();

            set_authenticationRemember(prefs.getBoolean("setting_password_remember", false));
            set_settingRefreshAll(prefs.getBoolean("setting_refresh_all", false));
        }
    }

    /**
     * Keeps the current rounding when it is a compatible superset of the preferred one, and
     * replaces it when none is set yet or when it is not compatible.
     */
    private void loadAndSetTimeEntryRounding() {
        TimeEntryRounding preffered = getPrefferedTimeEntryRouding();
        if (_timeEntryRounding == null || !_timeEntryRounding.isCompatibleSupersetOf(preffered)) {
            set_timeEntryRounding(preffered);
        }
    }

    /**
     * Rounding from the switches wins. When they give none, or an invalid one, the user option
     * setting_time_entry_units is used instead, with "1" as its default.
     */
    public TimeEntryRounding getPrefferedTimeEntryRouding() {
        TimeEntryRounding rounding = getTimeEntiryRoundingFromSwitches();
        if (null == rounding || !rounding.isValid()) {
            String unitsString = PreferenceManager.getDefaultSharedPreferences(OpenAirApplication.getAppContext())
                    .getString("setting_time_entry_units", "1");
            rounding = new TimeEntryRounding(unitsString);
        }
        return rounding;
    }

    /**
     * Starts from ta_round_time, in which a user value already beats the company one. If
     * enable_ta_round_time_user is "1" and ta_round_time_user is a valid attribute string, that
     * string is used instead. Returns null when the chosen string is not valid, for example when
     * neither switch exists and the value is "".
     */
    public TimeEntryRounding getTimeEntiryRoundingFromSwitches() {
        String roundingStr = getFlagValue("ta_round_time");
        // when enabled, a valid user switch ta_round_time_user overrides the company value
        boolean enable_ta_round_time_user = getBoolFlag("enable_ta_round_time_user");
        if (enable_ta_round_time_user) {
            String roundUserStr = getFlagValue("ta_round_time_user");
            if (TimeEntryRounding.IsValidAttributesString(roundUserStr)) {
                roundingStr = roundUserStr;
            }
        }
        boolean switchesValueValid = TimeEntryRounding.IsValidAttributesString(roundingStr);
        return switchesValueValid ? new TimeEntryRounding(roundingStr) : null;
    }

    /**
     * Replaces both tables with the maps that DbHelper returns for user and company switches, so
     * values put in through setFlag are dropped.
     */
    void loadFlags() {
        DbHelper db = DbHelper.getInstance();

        _userFlags.clear();
        _userFlags = db.getFlags(FlagDb.oaType.USER);
        _companyFlags = db.getFlags(FlagDb.oaType.COMPANY);
    }

    /**
     * Changes only the in-memory table for the given type and stores nothing. A null key or value
     * makes Hashtable throw NullPointerException.
     */
    public void setFlag(String key, String value, FlagDb.oaType type) {
        switch (type) {
            case COMPANY:
                _companyFlags.put(key, value);
                break;
            case USER:
                _userFlags.put(key, value);
                break;
        }
    }

    /**
     * Afterwards every getFlagValue returns "" and every getBoolFlag returns false until the
     * switches are loaded again.
     */
    public void clearFlags() {
        _userFlags.clear();
        _companyFlags.clear();
    }

    /**
     * The next getTerm for each name queries the database again.
     */
    public static void clearTerm() {
        _termCache.clear();
    }

    /**
     * When enable_te_length_user is on, te_length_user is used unless it is empty or "A" in any
     * case, in which case te_length is used. Example: enable is "1", te_length_user is "a" and
     * te_length is "W", so the result is "W".
     */
    public String getTEDuration() {
        String flagValue;
        if (getBoolFlag("enable_te_length_user")) {
            flagValue = getFlagValue("te_length_user");
            //if user switch isn't set use company duration
            if (flagValue.equalsIgnoreCase("A") || flagValue.equals("")) {
                flagValue = getFlagValue("te_length");
            }
        } else {
            flagValue = getFlagValue("te_length");
        }
        return flagValue;
    }

    /**
     * Follows the same rules as getTEDuration, but both values are upper-cased first, so the
     * result is always upper case and "a" counts as "A". With enable_ta_length_user off, a
     * ta_length of "w" gives "W".
     */
    public String getTADuration() {
        String companyTimesheetDuration = getFlagValue("ta_length").toUpperCase();
        String userTimesheetDuration = getFlagValue("ta_length_user").toUpperCase();
        if (getBoolFlag("enable_ta_length_user")) {
            if (userTimesheetDuration.equals("A") || userTimesheetDuration.equals("")) {
                userTimesheetDuration = companyTimesheetDuration;
            }
        } else {
            userTimesheetDuration = companyTimesheetDuration;
        }

        return userTimesheetDuration;
    }

    /**
     * Writes to the same two stores that load() reads. commit() writes synchronously before it
     * returns. The time entry rounding and session id are not written here.
     */
    public void save() {
        SharedPreferences settings = OpenAirApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("company", _company);
        editor.putString("userID", _userID);
        editor.putString("password", _password);
        editor.putBoolean("useSSO", _useSSO);
        editor.putInt("eulaAgreedVersion", _eulaAgreedVersion);

        editor.putString("server", _server);
        editor.putBoolean("te_enabled", _te_enabled);
        editor.putBoolean("ta_enabled", _ts_enabled);
        editor.putInt("app_version_for_application_upgrade", get_appVersionForApplicationUpgrade());

        editor.putInt("setting_password_timeOut", _authenticationTimeOut);

        // Skipping an empty IV keeps a stored IV from being overwritten with nothing.
        if (_ivString != null && _ivString.length() > 0) {
            editor.putString("ivString", _ivString);
        }

        editor.commit();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OpenAirApplication.getAppContext());

        editor = prefs.edit();
        editor.putBoolean("setting_refresh_all", _settingRefreshAll);
        editor.putBoolean("setting_password_remember", is_authenticationRemember());
        editor.commit();
    }

    /**
     * Only the exact text "1", after trimming, counts as true. " 1 " gives true, while "true",
     * "yes" and "01" give false. getFlagValue never returns null, so trim() is always safe here.
     */
    public static boolean getBoolFlag(String key) {
        String val = getFlagValue(key);
        val = val.trim();
        return (val != null && val.trim().equals("1"));
    }

    /**
     * Static, and it needs the instance to exist so the tables are allocated. A user value wins
     * whenever its key is present, even when it is empty. Otherwise the company value is used, and
     * "" when neither exists. Example: company "1" and user "0" gives "0".
     */
    public static String getFlagValue(String key) {
        String companyVal = _companyFlags.get(key);
        String userVal = _userFlags.get(key);
        if (userVal == null) {
            if (companyVal == null)
                companyVal = "";
            userVal = companyVal;
        }

        return userVal;
    }

    public boolean isTE_ShowProjectTask() {
        // True when either switch is "1".
        return getBoolFlag("te_use_project_task") || getBoolFlag("require_te_project_task");
    }

    public boolean isOneProjectPerEnvelope() {
        return getBoolFlag("te_one_project_per_envelope");
    }

    public boolean isTA_ShowProjectTask() {
        return getBoolFlag("ta_use_task_default");
    }

    public static boolean isTeEnableProjectExpensePolicies() {
        return getBoolFlag("te_enable_project_expense_policies");
    }

    /**
     * Calls getInstance so the cache exists. On a cache miss the name must be non-empty, and the
     * term table is queried by name through a SelectArg, so the name is bound as a parameter. The
     * first row's display text is used. A missing or empty display, or an SQLException, which is
     * only printed, falls back to the name itself. That result is cached too, so later calls skip
     * the query until clearTerm runs.
     */
    public static String getTerm(String name) {
        getInstance();
        String display = null;

        if (_termCache != null) {
            display = _termCache.get(name);
        }
        if (display == null) {
            Assert.check(name.length() != 0);
            DbHelper dbHelper = DbHelper.getInstance();
            try {
                SelectArg queryArg = new SelectArg(name);
                List<TermDb> recs = dbHelper.getDao(TermDb.class).queryForEq("name", queryArg);
                if (recs.size() != 0) {
                    display = recs.get(0).getDisplay();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (display == null || display.length() == 0) {
                display = name;
            }
            _termCache.put(name, display);
        }

        // Also covers cached entries that hold "", which setTermToCache can put in.
        if (display == null || display.length() == 0)
            display = name;

        return display;
    }

    /**
     * Replaces any cached value for the name; nothing reaches the database until saveTerminology
     * runs. Hashtable rejects a null name or display.
     */
    public static void setTermToCache(String name, String display) {
        _termCache.put(name, display);
    }


    /**
     * Inserts one term row per cache entry inside a single transaction. setTransactionSuccessful
     * is reached only if no insert throws, and endTransaction in the finally block then either
     * commits or rolls back. If getWritableDatabase throws, db stays null and no transaction is
     * ended.
     */
    public static void saveTerminology() {
        SQLiteDatabase db = null;
        try {
            DbHelper dbHelper = DbHelper.getInstance();
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            Enumeration<String> keys = _termCache.keys();
            while(keys.hasMoreElements()){
                String name = keys.nextElement();
                String display = _termCache.get(name);
                ContentValues cv = new ContentValues();
                cv.put("name", name);
                cv.put("display", display);
                // The second argument is the null-column hack column, which is used only when the
                // values are empty; here both columns are always put.
                db.insert("term", "name", cv);
            }
            db.setTransactionSuccessful();

        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    public String get_company() {
        return _company;
    }

    public void set_company(String _company) {
        this._company = _company;
    }

    public String get_userID() {
        return _userID;
    }

    public void set_userID(String _userID) {
        this._userID = _userID;
    }

    /**
     * Returns "" when nothing is stored or decryption fails.
     */
    public String get_password() {
        return decryptHelper(_password);
    }

    /**
     * This is the form that save() stores in preferences.
     */
    public String get_passwordEncrypted() {
        return _password;
    }

    /**
     * An empty or null input, or a failed encryption, stores "". The first call may also generate
     * the IV.
     */
    public void set_password(String _password) {
        this._password = encryptHelper(_password);
    }

    public String get_server() {
        return _server;
    }

    public void set_server(String _server) {
        this._server = _server;
    }

    public String get_ssoUrl() {
        return _ssoUrl;
    }

    public void set_ssoUrl(String _ssoUrl) {
        this._ssoUrl = _ssoUrl;
    }

    public boolean isTs_enabled() {
        return _ts_enabled;
    }

    public void setTs_enabled(boolean ts_enabled) {
        this._ts_enabled = ts_enabled;
    }

    public boolean isTe_enabled() {
        return _te_enabled;
    }

    public void setTe_enabled(boolean te_enabled) {
        this._te_enabled = te_enabled;
    }

    /**
     * With enable_te_length_user off, envelopes are auto-named only if te_suppress_name is "1".
     * With it on, they are auto-named unless getTEDuration returns "N" in any case. Example:
     * enable is "1", te_length_user is "A" and te_length is "n", so the result is false.
     */
    public boolean shouldAutonameEnvelope() {
        return (!getBoolFlag("enable_te_length_user") && getBoolFlag("te_suppress_name")) ||
                (getBoolFlag("enable_te_length_user") && !(getTEDuration().equalsIgnoreCase("N")));
    }

    public boolean shouldAutonameTimesheet() {
        return getBoolFlag("ta_suppress_name");
    }

    /**
     * The range counts as open when no period strings exist or either date is null. Otherwise each
     * newline-separated period must have the form start-end in MM/dd/yyyy, and the range is open
     * if it falls inside any one period with both ends inclusive. Lines without a "-" are logged
     * and skipped, lines whose dates fail to parse are skipped, and any part after a second "-" is
     * ignored.
     */
    public boolean isPeriodOpen(EntityDb type, Date startDate, Date endDate) {
        String openPeriods = getOpenPeriods(type);
        if (openPeriods.length() == 0 || startDate == null || endDate == null)
            return true;

        final String SAVE_DATE_FORMAT = "MM/dd/yyyy";
        String[] openPeriodsArray = openPeriods.split("\n");
        for (String period : openPeriodsArray) {
            String[] dates = period.split("-");
            if (dates.length < 2) {
                Log.d("OpenAir DAL", "Invalid open period string for switch " + type.getClassName() + ": " + period);
                continue;
            }
            Date startOfPeriod = DateTimeHelper.createDateFromString(dates[0], new SimpleDateFormat(SAVE_DATE_FORMAT));
            Date endOfPeriod = DateTimeHelper.createDateFromString(dates[1], new SimpleDateFormat(SAVE_DATE_FORMAT));

            // Both comparisons are inclusive, so a range that starts on the period's first date
            // and ends on its last date is open.
            if (startOfPeriod != null && endOfPeriod != null && startOfPeriod.compareTo(startDate) <= 0 && endOfPeriod.compareTo(endDate) >= 0)
                return true;
        }

        return false;
    }

    /**
     * Timesheets use ta_open_periods and every other entity uses te_open_periods. Unlike
     * getFlagValue, the company and user lists are joined rather than letting the user list hide
     * the company one. Company "A" with user "B" gives "A\nB". Company "A" alone gives "A\n", and
     * the trailing newline adds no empty period because String.split drops trailing empty strings.
     */
    public String getOpenPeriods(EntityDb type) {
        String openPeriods = "";

        String switchString;
        if (type instanceof TimesheetDb) {
            switchString = "ta_open_periods";
        } else {
            switchString = "te_open_periods";
        }

        String periodsCompany = _companyFlags.get(switchString);
        String periodsUser = _userFlags.get(switchString);

        if (periodsCompany != null && periodsCompany.length() > 0) {
            openPeriods = periodsCompany + "\n";
        }

        if (periodsUser != null && periodsUser.length() > 0) {
            openPeriods += periodsUser;
        }

        return openPeriods;
    }

    public void set_forceUpdate(boolean bForceUpdate) {
        this._forceUpdate = bForceUpdate;
    }

    public boolean is_forceUpdate() {
        return this._forceUpdate;
    }

    public TimeEntryRounding get_timeEntryRounding() {
        return _timeEntryRounding;
    }

    /**
     * A later load() may replace this value if it is not a compatible superset of the preferred
     * rounding.
     */
    public void set_timeEntryRounding(TimeEntryRounding _timeEntryRounding) {
        this._timeEntryRounding = _timeEntryRounding;
    }

    /**
     * Read from and saved to the default preferences under setting_refresh_all.
     */
    private boolean _settingRefreshAll = false;

    public boolean is_settingRefreshAll() {
        return _settingRefreshAll;
    }

    public void set_settingRefreshAll(boolean _settingRefreshAll) {
        this._settingRefreshAll = _settingRefreshAll;
    }

    public int get_passwordTimeOut() {
        return _authenticationTimeOut;
    }

    public void set_passwordTimeOut(int _passwordTimeOut) {
        this._authenticationTimeOut = _passwordTimeOut;
    }

    /**
     * True once the agreed version is 27 or more. The default of 0 counts as not agreed.
     */
    public boolean isEulaAgreed() {
        return 27 <= _eulaAgreedVersion;
    }

    public boolean is_authenticationRemember() {
        return _authenticationRemember;
    }

    public void set_authenticationRemember(boolean _authenticationRemember) {
        this._authenticationRemember = _authenticationRemember;
    }

    /**
     * Never read from or written to preferences, so only the setter changes it from true.
     */
    private boolean _enableSettingRefreshAll = true;

    public String get_ivString() {
        return _ivString;
    }

    public static boolean is_showSplashScreen() {
        return _isShowSplashScreen;
    }

    /**
     * Returns the value it was given.
     */
    public static boolean set_showSplashScreen(boolean _showSplashScreen) {
        AppSettings._isShowSplashScreen = _showSplashScreen;
        return _showSplashScreen;
    }


    /**
     * Loaded and saved under app_version_for_application_upgrade, defaulting to 0.
     */
    private int _appVersionForUpgrade;

    /**
     * Held encrypted in memory only, since save() does not store it. An empty id stores "".
     */
    public void set_oaSessionId(String id) {
        _oaSessionId = encryptHelper(id);
    }

    /**
     * Returns "" when no id is set or decryption fails.
     */
    public String get_oaSessionId() {
        return decryptHelper(_oaSessionId);
    }

    public void set_ssoLogin(boolean ssoLogin) {
        this._useSSO = ssoLogin;
    }

    public boolean is_ssoLogin() {
        return _useSSO;
    }

    public boolean is_passwordLogin() {
        return !is_ssoLogin();
    }

    public void set_appVersionForApplicationUpgrade(int version) {
        this._appVersionForUpgrade = version;
    }

    public int get_appVersionForApplicationUpgrade() {
        return this._appVersionForUpgrade;
    }

    public void set_forceRequestPrimaryLoginData(boolean force) {
        this._forceRequestPrimaryLoginData = force;
    }

    public boolean is_forceRequestPrimaryLoginData() {
        return this._forceRequestPrimaryLoginData;
    }

    public boolean is_enableSettingRefreshAll() {
        return _enableSettingRefreshAll;
    }

    public void set_enableSettingRefreshAll(boolean _enableSettingRefreshAll) {
        this._enableSettingRefreshAll = _enableSettingRefreshAll;
    }

    /**
     * Checks the fields in a fixed order and reports only the first gap: server, then company,
     * user id and password. The password is decrypted for this check, so one that fails to decrypt
     * counts as missing.
     */
    public LoginCredentialsState getPasswordCredentialsState() {
        return (get_server() == null || !(get_server().length() > 0)) ? LoginCredentialsState.SERVER_MISSING:
                (get_company() == null || !(get_company().length() > 0)) ? LoginCredentialsState.COMPANY_MISSING :
                        (get_userID() == null || !(get_userID().length() > 0)) ? LoginCredentialsState.USER_ID_MISSING :
                                (get_password() == null || !(get_password().length() > 0)) ? LoginCredentialsState.PASSWORD_MISSING :
                                        LoginCredentialsState.ALL_OK;
    }
    
    /**
     * Uses a different order from the password check: company, user id, server, then the session
     * id. The password is never looked at.
     */
    public LoginCredentialsState getSsoLoginCredentialsState() {
        return (get_company() == null || !(get_company().length() > 0)) ? LoginCredentialsState.COMPANY_MISSING :
                (get_userID() == null || !(get_userID().length() > 0)) ? LoginCredentialsState.USER_ID_MISSING :
                        (get_server() == null || !(get_server().length() > 0)) ? LoginCredentialsState.SERVER_MISSING :
                                (get_oaSessionId() == null || !(get_oaSessionId().length() > 0)) ? LoginCredentialsState.OA_SESSION_ID_MISSING :
                                        LoginCredentialsState.ALL_OK;
    }

    /**
     * While an SSO login is running nothing is cleared, including cookies.
     */
    public void cleanupSsoData() {
        // Do not overwrite OA SessionId if it's currently used in authentication activity
        if (!OpenAirApplication.getInstance()._ssoLoginInProgress) {
            set_oaSessionId("");
            set_ssoUrl("");
            OpenAirApplication.removeAllCookies();
        }
    }

    public void cleanupSessionID() {
        set_oaSessionId("");
    }
    
    /**
     * Creates the IV on first need and keeps it in _ivString, so later encryptions and decryptions
     * share it. Empty input returns "" without encrypting. Any exception, including the
     * NullPointerException from a null input, is logged and gives "", so callers cannot tell a
     * failure from empty input.
     */
    private String encryptHelper(String toEncrypt) {
        String encrypted = "";
        try {
            if (_ivString == null || _ivString.isEmpty())
                _ivString = Security.generate_iv();

            if (toEncrypt.length() > 0) {
                encrypted = Security.encrypt(Security.get_salt(), toEncrypt, _ivString);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  "Not valid input data for encrypt: ", e );
        } catch (Exception e) {
            Log.e(TAG,  "Error encrypting data: ", e );
        }
        return encrypted;
    }

    /**
     * Uses the current _ivString, which must be the IV that encrypted the value. As in
     * encryptHelper, empty input, null input and any exception all give "".
     */
    private String decryptHelper(String toDecrypt) {
        String decrypted = "";
        try {
            if (toDecrypt.length() > 0) {
                decrypted = Security.decrypt(Security.get_salt(), toDecrypt, _ivString);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG,  "Not valid input data for decrypt: ", e );
        } catch (Exception e) {
            Log.e(TAG,  "Error decrypting data: ", e );
        }
        return decrypted;
    }
    
    /**
     * This is the same store that load() and save() use for login data.
     */
    public SharedPreferences getInternalPreferences(){
        return OpenAirApplication.getInstance().getPreferences();
    }

    /**
     * Zero is allowed and negative values throw. The new value is stored only when save() runs.
     */
    public void setEulaAgreedVersion(int version) {
        if (version < 0) {
            throw new InvalidParameterException("Eula version is negative, must be non-negative");
        }
        _eulaAgreedVersion = version;
    }

    public int getEulaAgreedVersion() {
        return _eulaAgreedVersion;
    }

    /**
     * OA_SESSION_ID_MISSING comes only from the SSO check and PASSWORD_MISSING only from the
     * password check.
     */
    public enum LoginCredentialsState {
        ALL_OK,
        COMPANY_MISSING,
        USER_ID_MISSING,
        PASSWORD_MISSING,
        SERVER_MISSING,
        OA_SESSION_ID_MISSING,
    }

}
