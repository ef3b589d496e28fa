/*
 * Holds a category record's name and active value as raw strings with plain accessors.
 * Construction passes the XmlPullParser and OAParser straight to the Entity base.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Category extends Entity {

	private String name;
	private String active;

	@Override
	protected void initExternalHandlers() {
	}

	public Category(XmlPullParser xpp, OAParser parser) {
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
}
