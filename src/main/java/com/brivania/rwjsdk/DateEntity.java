/*
 * Holds a date as separate decimal strings for year, month, day, hour, minute, second and
 * timezone. The strings come from XML, from the setters, or from a java.util.Date. getDate turns
 * them back into a Date, treats empty fields as 0 and treats an all-zero or epoch-start value as
 * no date.
 */
package com.brivania.rwjsdk;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;

public class DateEntity extends Entity {
	
	
	public String year;
	public String month;
	public String day;
	public String hour;
	public String minute;
	public String second;
	public String timezone;
	
	public DateEntity(XmlPullParser xpp, OAParser parser)
	{
		super(xpp, parser);
	}
	
	public DateEntity(){
		
	}
	
	/**
	 * A null date sets every field to an empty string, so getDate later returns null. Otherwise
	 * the fields come from a GregorianCalendar in the default zone, and timezone holds that zone's
	 * offset in milliseconds at that instant, for example "3600000" for UTC+1.
	 */
	public DateEntity(Date indate)
	{
		if (indate != null) { 
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(indate);
			
			this.year = String.valueOf(cal.get(Calendar.YEAR));
			this.month = String.valueOf(cal.get(Calendar.MONTH)+1); // Calendar months are 0 based, stored month is 1 based
			this.day= String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			this.hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			this.minute = String.valueOf(cal.get(Calendar.MINUTE))	;
			this.second = String.valueOf(cal.get(Calendar.SECOND));	
			this.timezone = String.valueOf(cal.getTimeZone().getOffset(indate.getTime()));	
		} else {
			this.timezone = "";
			this.second = "";
			this.minute = "";
			this.hour = "";
			this.day = "";
			this.month = "";
			this.year = "";			
		}
	}

	@Override
	protected void initExternalHandlers() {
		
	}
	
	@Override
	public String getClassName(){
		return "Date";
	}
	
	/**
	 * Every field must be non-null because each is checked with length(), and the no-argument
	 * constructor leaves them null. A leading '+' is stripped from timezone before parsing. The
	 * timezone value only feeds the no-date test and is never applied to the calendar.
	 */
	public Date getDate(){
		int nYear = 0;
		int nMonth = 0;
		int nDay = 0;
		int nHour = 0;
		int nMinute = 0;
		int nSecond = 0;
		int nTimeZone = 0;		
		if (year.length() > 0) {
			nYear = Integer.parseInt(year);
		}
		if (month.length() > 0) {
			// Stored months are 1-based and Calendar months are 0-based, so "3" becomes 2 (March).
			// An empty month stays 0, and "0" gives -1; the no-date test accepts both.
			nMonth = Integer.parseInt(month) - 1;
		}
		if (day.length() > 0) {
			nDay = Integer.parseInt(day);
		}
		if (hour.length() > 0) {
			nHour = Integer.parseInt(hour);
		}
		if (minute.length() > 0) {
			nMinute = Integer.parseInt(minute);
		}
		if (second.length() > 0) {
			nSecond = Integer.parseInt(second);
		}
		
		if (timezone.length() > 0) {
			String tz = timezone;
			
			if(tz.startsWith("+")){
				tz = tz.substring(1);
			}	
			nTimeZone  = Integer.parseInt(tz);
		}
		
		Date date = null;
		
		// an all-zero date or the epoch start means "no date"
		if (nYear == 0 && (nMonth == -1 || nMonth == 0) && nDay == 0 && nHour == 0 && nTimeZone == 0 && nMinute == 0 && nSecond == 0) {
			date = null;
		} else if (nYear == 1970 && nMonth == 0 && nDay == 1 && nHour == 0 && nTimeZone == 0 && nSecond == 0 && nMinute == 0) {
			date = null;
		} else {
			// GregorianCalendar is lenient by default, so out-of-range values roll over; for
			// example, day 0 gives the last day of the previous month.
			GregorianCalendar cal = new GregorianCalendar(nYear, nMonth, nDay, nHour, nMinute, nSecond );
			date = cal.getTime();
		}
		
		 
		return date;
	}
	
	
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public String getMonth() {
		return month;
	}
	public void setMonth(String month) {
		this.month = month;
	}
	public String getDay() {
		return day;
	}
	public void setDay(String day) {
		this.day = day;
	}
	public String getHour() {
		return hour;
	}
	public void setHour(String hour) {
		this.hour = hour;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timeZone) {
		this.timezone = timeZone;
	}

	public String getSecond() {
		return second;
	}

	public void setSecond(String second) {
		this.second = second;
	}

	public String getMinute() {
		return minute;
	}

	public void setMinute(String minute) {
		this.minute = minute;
	}
	
	public static DateEntity create(Date indate){
		return new DateEntity(indate);
	}
	
}
