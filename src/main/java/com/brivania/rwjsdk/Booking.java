/*
 * Entity holding the project, customer and project task ids of a booking, each with an int setter
 * and a String setter that parses the text.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Booking  extends Entity {
	
	private int projectid;
	private int customerid;
	private int project_taskid;
	
	public Booking(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
		
	}
	
	@Override
	protected void initExternalHandlers() {
	}
	
	public int getProjectid() {
		return projectid;
	}
	public void setProjectid(int projectid) {
		this.projectid = projectid;
	}
	public int getCustomerid() {
		return customerid;
	}
	public void setCustomerid(int customerid) {
		this.customerid = customerid;
	}
	public int getProject_taskid() {
		return project_taskid;
	}
	public void setProject_taskid(int project_taskid) {
		this.project_taskid = project_taskid;
	}
	
	/**
	 * The String overloads use Integer.parseInt, so an empty or non-numeric value throws
	 * NumberFormatException and leaves the field unchanged.
	 */
	public void setProjectid(String projectid) {
		this.projectid = Integer.parseInt(projectid);
	}
	public void setCustomerid(String customerid) {
		this.customerid = Integer.parseInt(customerid);
	}
	public void setProject_taskid(String project_taskid) {
		this.project_taskid = Integer.parseInt(project_taskid);
	}
	
	
}
