/*
 * Entity subclass built from an XmlPullParser and OAParser that maps the "date" element name to
 * DateEntity and keeps a DateEntity date field with a getter and setter.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class AATemplateClass extends Entity {
	private DateEntity date;
	
	@Override
	protected void initExternalHandlers() {
		externalHandlers.put("date", "DateEntity");
	}
	
	@Override
	protected void initEntities() {
	}
	
	public AATemplateClass(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}
	public DateEntity getDate() {
		return date;
	}
	public void setDate(DateEntity date) {
		this.date = date;
	}
	
	
	
}
