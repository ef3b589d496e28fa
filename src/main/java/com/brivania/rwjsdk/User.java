/*
 * Holds a user's name parts, nickname, currency, filterset stamp, week start and location id, plus
 * a FlagCollection for flags. Text setters store their input as given, while the two int fields
 * are parsed from strings. Construction hands the parser to Entity.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class User extends Entity {

	@Override
	protected void initExternalHandlers() {
		// Maps the element name flags to the class name FlagCollection. No other entry is added,
		// so flags is the only field listed in externalHandlers.
		externalHandlers.put("flags", "FlagCollection");
	}

	private FlagCollection flags;
	private String nickname;
	private String first;
	private String last;
	private String name;
	/**
	 * Stays 0 until setWeek_starts parses a value.
	 */
	private int week_starts;
	private String filterset_stamp;
	private String currency;
	private int user_locationid;

	public User(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}

	public FlagCollection getFlags() {
		return flags;
	}

	public void setFlags(FlagCollection myflags) {
		this.flags = myflags;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getLast() {
		return last;
	}

	public void setLast(String last) {
		this.last = last;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getWeek_starts() {
		return week_starts;
	}

	public void setWeek_starts(String week_starts) {
		// Integer.parseInt turns "1" into 1 but throws NumberFormatException on null, empty or
		// non-numeric text such as "Mon", leaving the old value unchanged.
		this.week_starts = Integer.parseInt(week_starts);
	}

	public String getFilterset_stamp() {
		return filterset_stamp;
	}

	public void setFilterset_stamp(String filterset_stamp) {
		this.filterset_stamp = filterset_stamp;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public int getUser_locationid() {
		return user_locationid;
	}

	public void setUser_locationid(String user_locationid) {
		// Parses the same way as setWeek_starts: "12" stores 12, and bad text throws before the
		// field is assigned.
		this.user_locationid = Integer.parseInt(user_locationid);
	}
}
