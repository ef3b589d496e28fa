/*
 * Holds one project task assignment: the task id and two closed flags, all stored as ints parsed
 * from text. returnClausePTAssigment lists id and these three fields through createXmlTypeName.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Projecttaskassign extends Entity {
	protected void initExternalHandlers() {

	}

	public Projecttaskassign(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);

	}

	public Projecttaskassign() {

	}

	private int projecttaskid;

	private int closed_for_timesheet;

	private int closed_for_envelope;

	public int getProjecttaskid() {
		return this.projecttaskid;
	}

	public void setProjecttaskid(int value) {
		this.projecttaskid = value;

	}

	public void setProjecttaskid(String value) {
		this.projecttaskid = Integer.parseInt(value);

	}

	
	
	public int getClosed_for_timesheet() {
		return closed_for_timesheet;
	}

	/**
	 * The two closed flags have only String setters, so values must be numeric text; anything else
	 * throws NumberFormatException.
	 */
	public void setClosed_for_timesheet(String value) {
		this.closed_for_timesheet = Integer.parseInt(value);

	}

	
	public int getClosed_for_envelope() {
		return closed_for_envelope;
	}

	public void setClosed_for_envelope(String value) {
		this.closed_for_envelope = Integer.parseInt(value);

	}

	/**
	 * id comes first, then the fields in the order they are declared.
	 */
	public String returnClausePTAssigment() {
		String retval = createXmlTypeName("id");
		retval += createXmlTypeName("projecttaskid");
		retval += createXmlTypeName("closed_for_timesheet");
		retval += createXmlTypeName("closed_for_envelope");
	
		return retval;
	}

}
