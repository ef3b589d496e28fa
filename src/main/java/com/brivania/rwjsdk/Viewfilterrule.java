/*
 * Holds one view filter rule: a viewfilterid, field, type, condition and value text, and a
 * required switch. A rule can be built from an XmlPullParser through Entity, or built empty and
 * filled through the setters.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Viewfilterrule extends Entity {

	private int viewfilterid;
	private String field;
	private String type;
	private String condition;
	private String value;
	private boolean required;

	@Override
	protected void initExternalHandlers() {
	}

	/**
	 * This constructor assigns no fields itself. Fill the rule through the setters, where
	 * setViewfilterid parses text as an int and setRequired takes only "1" as true.
	 */
	public Viewfilterrule() {
	}

	public Viewfilterrule(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}

	public int getViewfilterid() {
		return viewfilterid;
	}

	public void setViewfilterid(String viewfilterid) {
		this.viewfilterid = Integer.parseInt(viewfilterid);
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = "1".equals(required);
	}
}
