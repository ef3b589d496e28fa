package com.brivania.java.android.utils;

import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.db.TimesheetDb;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeHelper {

	// date strings of the OpenAir API (custom field values, form rule values)
	private static final String OA_DATE_FORMAT = "yyyy-MM-dd";

	public static Calendar getCalendar() {
		return Calendar.getInstance();
	}

	/* Start of the given day; month is 0-based as in Calendar. */
	public static Date getDate(int year, int month, int day) {
		return new GregorianCalendar(year, month, day).getTime();
	}

	public static Date getCurrentDate() {
		Calendar cal = getCalendar();
		return getDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	public static Date getCurrentTime() {
		return new Date();
	}

	/*
	 * Number of days of the timesheet (ta_length) or envelope (te_length) period starting at start:
	 * M = month, S = semi-month (1-15, 16-end), D = day, otherwise a week.
	 */
	public static int getItemDuration(Date start, EntityDb item) {
		String period = item instanceof TimesheetDb ? AppSettings.getInstance().getTADuration() : AppSettings.getInstance().getTEDuration();
		Calendar cal = getCalendar();
		cal.setTime(start);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		if (period.equalsIgnoreCase("M")) {
			return daysInMonth - day + 1;
		} else if (period.equalsIgnoreCase("S")) {
			return day < 16 ? 16 - day : daysInMonth - day + 1;
		} else if (period.equalsIgnoreCase("D")) {
			return 1;
		}
		return 7;
	}

	public static Date createDateFromString(String value) {
		return createDateFromString(value, new SimpleDateFormat(OA_DATE_FORMAT, Locale.US));
	}

	/* null when the value does not match the format */
	public static Date createDateFromString(String value, SimpleDateFormat format) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		try {
			format.setLenient(false);
			return format.parse(value.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/* SimpleDateFormat pattern of the company date format (tm_date_format, e.g. "mm/dd/yyyy", "dd-mm-yy"). */
	public static String createDatePatternForSDF(String tmDateFormat) {
		if (tmDateFormat == null || tmDateFormat.trim().isEmpty()) {
			return "MM/dd/yyyy";
		}
		return tmDateFormat.trim().replace('m', 'M').replace('D', 'd').replace('Y', 'y');
	}

	public static String createTimePatternForSDF(boolean use24HourClock) {
		return use24HourClock ? "HH:mm" : "hh:mm a";
	}

	/* Time whose hours and minutes in the local time zone show the given duration. */
	public static Time createTimeWithoutTimezoneoffset(long millis) {
		return new Time(millis - TimeZone.getDefault().getOffset(millis));
	}

	public static Date dateFromOAString(String value) {
		return createDateFromString(value);
	}

	/* Key grouping the items of one day; also the day's section title. */
	public static String dateToHashKey(Date date) {
		return date != null ? DateFormat.getDateInstance(DateFormat.FULL).format(date) : "";
	}

	public static String getDateInLocaleFormat(Date date) {
		return date != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date) : "";
	}

	/*
	 * The server's wall-clock time (read as local time) moved to the local time zone;
	 * serverTimeZone is the server's UTC offset, e.g. "-0500".
	 */
	public static Date updateServerDateWithLocalTimeZone(Date serverDate, String serverTimeZone) {
		if (serverTimeZone == null || serverTimeZone.trim().isEmpty()) {
			return serverDate;
		}
		String tz = serverTimeZone.trim();
		int serverOffset = TimeZone.getTimeZone("GMT" + (tz.startsWith("+") || tz.startsWith("-") ? tz : "+" + tz)).getRawOffset();
		int localOffset = TimeZone.getDefault().getOffset(serverDate.getTime());
		return new Date(serverDate.getTime() + localOffset - serverOffset);
	}
}
