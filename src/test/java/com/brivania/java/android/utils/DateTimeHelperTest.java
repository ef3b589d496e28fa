/*
 * Checks the start and end that the period flags give to a timesheet or envelope holding a given
 * day. "W" gives weeks, "S" half-months split after the 15th, "M" months and "D" a single day.
 * Each helper sets its company flag, builds a fresh record on the day, lets it compute its dates
 * and returns them as "start..end". Week starts come from the stored user's setting, where 0 gives
 * Monday and 6 Sunday, unless te_start_dow is set for envelopes.
 */
package com.brivania.java.android.utils;

import static org.junit.Assert.assertEquals;

import com.brivania.java.android.Harness;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.FlagDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.db.UserDb;

import org.junit.Test;

import java.text.SimpleDateFormat;

/** The periods of timesheets (ta_length) and envelopes (te_length) and the days they span. */
public class DateTimeHelperTest extends Harness {
	/**
	 * JUnit creates a new test instance for each test method, so this formatter is not shared
	 * between tests.
	 */
	private final SimpleDateFormat _format = new SimpleDateFormat("yyyy-MM-dd");
	private UserDb _user;

	private String timesheet(String length, String day) {
		AppSettings.getInstance().setFlag("ta_length", length, FlagDb.oaType.COMPANY);
		TimesheetDb timesheet = new TimesheetDb();
		timesheet.setStarts(DateTimeHelper.createDateFromString(day));
		timesheet.setStartAndEndDates(false);
		return _format.format(timesheet.getStarts()) + ".." + _format.format(timesheet.getEnds());
	}

	private String envelope(String length, String day) {
		AppSettings.getInstance().setFlag("te_length", length, FlagDb.oaType.COMPANY);
		EnvelopeDb envelope = new EnvelopeDb();
		envelope.setDate(DateTimeHelper.createDateFromString(day));
		envelope.setStartAndEndDates();
		return _format.format(envelope.getDate_start()) + ".." + _format.format(envelope.getDate_end());
	}

	/**
	 * The user is saved after each change, so the stored user carries the new week start before
	 * the next period is computed.
	 */
	private void weekStarts(int day) throws Exception {
		_user.setWeek_starts(day);
		_user.save();
	}

	@Test
	public void periodsAreWeeksFromTheUsersWeekStartHalfMonthsAndMonths() throws Exception {
		// The offline storage password is generated before the first user save.
		DbHelper.genAndStoreOfflineStoragePassword();
		_user = new UserDb();
		weekStarts(0); // Monday
		assertEquals("2024-05-13..2024-05-19", timesheet("W", "2024-05-15"));
		assertEquals("2024-05-13..2024-05-19", timesheet("W", "2024-05-13"));
		assertEquals("2024-05-13..2024-05-19", envelope("W", "2024-05-19"));
		weekStarts(6); // Sunday
		// With Sunday as the start, Wednesday 15 May falls in 12–18 May, while Sunday 19 May opens
		// its own week, 19–25 May.
		assertEquals("2024-05-12..2024-05-18", timesheet("W", "2024-05-15"));
		assertEquals("2024-05-19..2024-05-25", envelope("W", "2024-05-19"));
		// a company week start for envelopes comes before the user's (2 = Wednesday)
		AppSettings.getInstance().setFlag("te_start_dow", "2", FlagDb.oaType.COMPANY);
		// With Wednesday as the start, Monday 20 May belongs to the week that began on Wednesday
		// 15 May and ends on the 21st.
		assertEquals("2024-05-15..2024-05-21", envelope("W", "2024-05-20"));

		assertEquals("2024-02-01..2024-02-15", timesheet("S", "2024-02-15"));
		// The second half of February ends on the month's last day: the 29th in 2024 and the 28th
		// in 2023.
		assertEquals("2024-02-16..2024-02-29", timesheet("S", "2024-02-16"));
		assertEquals("2023-02-16..2023-02-28", envelope("S", "2023-02-20"));

		assertEquals("2024-02-01..2024-02-29", timesheet("M", "2024-02-20"));
		assertEquals("2024-12-01..2024-12-31", envelope("M", "2024-12-31"));
		// "D" makes the period the day itself.
		assertEquals("2024-12-31..2024-12-31", timesheet("D", "2024-12-31"));
	}
}
