/*
 * Holds one flag as two raw strings, a name and a setting, with plain accessors. The constructor
 * passes the XmlPullParser and OAParser to the Entity base.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

/**
 * One name/setting pair inside a <flags> collection.
 */
public class Flag extends Entity {

	private String name;
	private String setting;

	@Override
	protected void initExternalHandlers() {
	}

	public Flag(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSetting() {
		return setting;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}
}
