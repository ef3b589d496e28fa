/*
 * Holds a term record as two raw strings, name and display, with plain accessors. The constructor
 * passes the XmlPullParser and OAParser to the Entity base.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Term extends Entity {

	private String name;
	private String display;

	@Override
	protected void initExternalHandlers() {
	}

	public Term(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}
}
