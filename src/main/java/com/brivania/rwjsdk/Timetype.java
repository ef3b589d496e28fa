/*
 * Holds a time type's name, active and notes as plain strings with getter and setter pairs;
 * building from an XmlPullParser and OAParser is passed straight to Entity.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Timetype extends Entity {

	private String name;
	/**
	 * Kept as the raw text given to setActive; nothing here turns it into a boolean.
	 */
	private String active;
	private String notes;

	@Override
	protected void initExternalHandlers() {
	}

	public Timetype(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
}
