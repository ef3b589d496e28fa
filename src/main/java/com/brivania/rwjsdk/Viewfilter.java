/*
 * Holds a named view filter: an int userid, a match_all switch, and fields and action text. userid
 * is parsed from a string, and match_all becomes true only for the exact text "1".
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Viewfilter extends Entity {

	private int userid;
	private String name;
	private boolean match_all;
	private String fields;
	private String action;

	@Override
	protected void initExternalHandlers() {
	}

	public Viewfilter(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		// Throws NumberFormatException on null or non-numeric text, so userid keeps its old value.
		this.userid = Integer.parseInt(userid);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getMatch_all() {
		return match_all;
	}

	public void setMatch_all(String match_all) {
		// "1" gives true, while "0", "true", " 1" and null all give false without an exception.
		this.match_all = "1".equals(match_all);
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
