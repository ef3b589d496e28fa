/*
 * Timesheet holds one timesheet's fields, copied from a local TimesheetDb row or parsed through
 * the EntityTran constructor. The row copy wraps updated, starts and ends only when each is
 * non-null. The XML constructor additionally marks the object as waiting when the parser's
 * requesting operation is oaReadWaiting. Numeric setters take strings and parse them.
 */
package com.brivania.rwjsdk;

import com.brivania.java.android.db.TimesheetDb;

import org.xmlpull.v1.XmlPullParser;

public class Timesheet extends EntityTran {

	public DateEntity starts;
	public DateEntity ends;
	public int userid;
	public String notes;
	public String status;
	public double total;
	public int default_categoryid;
	public int default_customerid;
	public int default_timetypeid;
	public int default_payrolltypeid;
	public int default_projectid;
	public int default_projecttaskid;

	/**
	 * Private. It is set from the local row, or to 1 by the XML constructor for oaReadWaiting
	 * reads.
	 */
	private int waiting; 
	public String name;
	/**
	 * Holds whatever the row stores, but only the first character of text passed to
	 * setStart_end_month_ts.
	 */
	public String default_per_row; 
	public String start_end_month_ts ; 
	public int associated_tmid; 
	/**
	 * Private, with an int setter; only the TimesheetDb constructor fills it here.
	 */
	private int p_associated_tm_cntr;
	
	@Override
	protected void initExternalHandlers() {
		// Registers the "starts" and "ends" keys with the "DateEntity" handler name in the
		// inherited externalHandlers map.
		externalHandlers.put("starts", "DateEntity");
		externalHandlers.put("ends", "DateEntity");
	}

	protected void initEntities() {
		
	}

	public Timesheet(TimesheetDb record) {
		super(record); 
		
		id = record.getId(); 
		webid = record.getWebid(); 
		// Each date is wrapped only when the row value is non-null; otherwise the field is left as
		// it was after super(record).
		if (record.getUpdated()!=null) updated = DateEntity.create(record.getUpdated());
		if (record.getStarts()!=null) starts = DateEntity.create(record.getStarts());
		if (record.getEnds()!=null) ends = DateEntity.create(record.getEnds());
		name = record.getName();
		notes = record.getNotes();
		status = record.getStatus(); 
		default_categoryid = record.getDefault_categoryid();
		default_customerid = record.getDefault_customerid();
		default_payrolltypeid = record.getDefault_payrolltypeid();
		default_projectid = record.getDefault_projectid();
		default_projecttaskid = record.getDefault_projecttaskid();
		default_timetypeid = record.getDefault_timetypeid();
		total = record.getTotal();
		userid = record.getUserid(); 
		waiting = record.getWaiting(); 
		default_per_row = record.getDefault_per_row();
		// Copied as stored, without the first-character truncation that the setter applies.
		start_end_month_ts = record.getStart_end_month_ts();
		associated_tmid = record.getAssociated_tmid();
		p_associated_tm_cntr = record.getP_associated_tm_cntr();
	}

	public Timesheet(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
		// Runs after the superclass constructor has finished, so for oaReadWaiting it sets waiting
		// to 1 after any parsing. For any other operation this line leaves waiting untouched.
		if (parser.getRequestingOperation() == OAParser.oaAction.oaReadWaiting) setWaiting(1);
	}

	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(String total) {
		// Double.parseDouble throws NullPointerException on null and NumberFormatException on
		// non-numeric text.
		this.total = Double.parseDouble(total);
	}

	public int getDefault_projectid() {
		return default_projectid;
	}

	public void setDefault_projectid(String default_projectid) {
		// Integer.parseInt throws NumberFormatException on null or non-numeric text, as do the
		// other int setters taking a string.
		this.default_projectid = Integer.parseInt(default_projectid);
	}

	public int getDefault_customerid() {
		return default_customerid;
	}

	public void setDefault_customerid(String default_customerid) {
		this.default_customerid = Integer.parseInt(default_customerid);
	}

	public int getDefault_categoryid() {
		return default_categoryid;
	}

	public void setDefault_categoryid(String default_categoryid) {
		this.default_categoryid = Integer.parseInt(default_categoryid);
	}

	public int getDefault_payrolltypeid() {
		return default_payrolltypeid;
	}

	public void setDefault_payrolltypeid(String default_payrolltypeid) {
		this.default_payrolltypeid = Integer.parseInt(default_payrolltypeid);
	}

	public int getDefault_projecttaskid() {
		return default_projecttaskid;
	}

	public void setDefault_projecttaskid(String default_projecttaskid) {
		this.default_projecttaskid = Integer.parseInt(default_projecttaskid);
	}

	public int getDefault_timetypeid() {
		return default_timetypeid;
	}

	public void setDefault_timetypeid(String default_timetypeid) {
		this.default_timetypeid = Integer.parseInt(default_timetypeid);
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = Integer.parseInt(userid);
	}

	public DateEntity getStarts() {
		return starts;
	}

	public void setStarts(DateEntity starts) {
		this.starts = starts;
	}

	public DateEntity getEnds() {
		return ends;
	}

	public void setEnds(DateEntity ends) {
		this.ends = ends;
	}

	public int getWaiting() {
		return waiting;
	}

	public void setWaiting(int waiting) {
		this.waiting = waiting;
	}

	public void setDefault_per_row(String default_per_row) {
		this.default_per_row = default_per_row;
	}

	public String getDefault_per_row() {
		return this.default_per_row;
	}

	public String getStart_end_month_ts() {
		return start_end_month_ts;
	}

	public void setStart_end_month_ts(String start_end_month_TS) {
		// Keeps only the first character, so "ABC" becomes "A". An empty string throws
		// StringIndexOutOfBoundsException, and null throws NullPointerException.
		this.start_end_month_ts = start_end_month_TS.substring(0, 1) ;
	}
	
	public int getAssociated_tmid() {
		return associated_tmid;
	}

	public void setAssociated_tmid(String associated_tmid) {
		this.associated_tmid = Integer.parseInt(associated_tmid);
	}
	public int getP_associated_tm_cntr() {
		return p_associated_tm_cntr;
	}

	/**
	 * Takes an int directly, unlike the string-parsing setters above.
	 */
	public void setP_associated_tm_cntr(int p_associated_tm_cntr) {
		this.p_associated_tm_cntr = p_associated_tm_cntr;
	}
}
