/*
 * Task holds one time entry and is built in one of two ways: by copying each column of a local
 * TaskDb row, or by handing an XmlPullParser to the EntityTran constructor. Numeric setters take
 * strings and parse them. isTaskWithinTheProjectTaskAssignmentRange compares the entry's date with
 * its project task's calculated start and finish. It does that check only when a configured
 * check-type custom field is active and set on that project task. In every other case it answers
 * true.
 */
package com.brivania.rwjsdk;

import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.db.CustFieldDb;
import com.brivania.java.android.db.CustomFieldValueDb;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.ProjecttaskDb;
import com.brivania.java.android.db.TaskDb;

import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

public class Task extends EntityTran {

	public int timesheetid;
	public int userid;
	public int projectid;
	public int customerid;
	public int categoryid;
	public int projecttaskid;
	public int timetypeid;
	public int job_codeid;
	public String notes;
	public String description;
	public double decimal_hours;
	public int payroll_typeid;

	public DateEntity date;
	public double hours;
	public int minutes;
	public DateEntity updated;
	
	/**
	 * Private, and its setter takes an int rather than a string. It is filled only from TaskDb or
	 * by a direct setter call.
	 */
	private int timesheetid_c;
	/**
	 * Neither constructor body sets this, so it stays null until setName is called.
	 */
	private String name;
	
	@Override
	protected void initEntities() {
	}
	
	@Override
	protected void initExternalHandlers() {
		// Registers the "date" and "updated" keys with the "DateEntity" handler name in the
		// inherited externalHandlers map.
		externalHandlers.put("date", "DateEntity");
		externalHandlers.put("updated", "DateEntity");
	}
	
	/**
	 * Copies every column of the local row. Both date columns are wrapped through
	 * DateEntity.create rather than stored as raw values.
	 */
	public Task(TaskDb record) {
		super(record);
		
		// id and webid are inherited fields, assigned only after super(record) has run.
		id = record.getId(); 
		webid = record.getWebid(); 
		customerid = record.getCustomerid();
		projectid = record.getProjectid();
		projecttaskid = record.getProjecttaskid();
		categoryid = record.getCategoryid();
		date = DateEntity.create(record.getDate());
		description = record.getDescription();
		decimal_hours = record.getDecimal_hours();
		hours = record.getHours();
		minutes = record.getMinutes();
		notes = record.getNotes();
		payroll_typeid = record.getPayroll_typeid();
		timesheetid = record.getTimesheetid();
		timesheetid_c = record.getTimesheetid_c();
		timetypeid = record.getTimetypeid();
		job_codeid = record.getJob_codeid();
		updated = DateEntity.create(record.getUpdated());
		userid = record.getUserid();
	}
	
	public Task(XmlPullParser xpp, OAParser parser) {
		// No field is assigned in this body; all population is left to the EntityTran constructor.
		super(xpp, parser);
	}

	public DateEntity getDate() {
		return date;
	}

	public void setDate(DateEntity date) {
		this.date = date;
	}

	@Override
	public DateEntity getUpdated() {
		return updated;
	}

	@Override
	public void setUpdated(DateEntity updated) {
		this.updated = updated;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTimesheetid() {
		return timesheetid;
	}

	public void setTimesheetid(String timesheetid) { 
		// Integer.parseInt throws NumberFormatException on null, empty or non-numeric text, and
		// the same holds for every int setter below.
		this.timesheetid = Integer.parseInt(timesheetid);
	}

	public double getHours() {
		return hours;
	}

	public void setHours(String hours) {
		// Double.parseDouble throws NullPointerException on null and NumberFormatException on
		// non-numeric text.
		this.hours = Double.parseDouble(hours);
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(String minutes) {
		this.minutes = Integer.parseInt(minutes);
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = Integer.parseInt(userid);
	}

	public int getProjectid() {
		return projectid;
	}

	public void setProjectid(String projectid) {
		this.projectid = Integer.parseInt(projectid);
	}

	public int getCustomerid() {
		return customerid;
	}

	public void setCustomerid(String customerid) {
		this.customerid = Integer.parseInt(customerid);
	}

	public int getCategoryid() {
		return categoryid;
	}

	public void setCategoryid(String categoryid) {
		this.categoryid = Integer.parseInt(categoryid);
	}

	public int getPayroll_typeid() {
		return payroll_typeid;
	}

	public void setPayroll_typeid(String payrolltypeid) {
		this.payroll_typeid = Integer.parseInt(payrolltypeid);
	}

	public int getProjecttaskid() {
		return projecttaskid;
	}

	public void setProjecttaskid(String projecttaskid) {
		this.projecttaskid = Integer.parseInt(projecttaskid);
	}

	public int getTimetypeid() {
		return timetypeid;
	}

	public void setTimetypeid(String timetypeid) {
		this.timetypeid = Integer.parseInt(timetypeid);
	}

	public int getJob_codeid() {
		return job_codeid;
	}

	public void setJob_codeid(String jobcodeid) {
		this.job_codeid = Integer.parseInt(jobcodeid);
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getDecimal_hours() {
		return decimal_hours;
	}

	public void setDecimal_hours(String decimal_hours) {
		this.decimal_hours = Double.parseDouble(decimal_hours);
	}
		
	public int getTimesheetid_c() {
		return timesheetid_c;
	}

	public void setTimesheetid_c(int timesheetid_c) {
		this.timesheetid_c = timesheetid_c;
	}

	public boolean isTaskWithinTheProjectTaskAssignmentRange(){
		// The result starts as true and becomes false only when every nested lookup succeeds and
		// the date test fails.
		boolean isTaskWithinAssignmentRange = true;
		
		// The flag is read twice; a null or empty value skips the whole check.
		if (AppSettings.getFlagValue("ta_custom_field_for_intersect_project_task_period") != null){
			if (AppSettings.getFlagValue("ta_custom_field_for_intersect_project_task_period").length() > 0){
		
				// Resolves the custom field definition named by the switch; a null result means
				// there is nothing to test.
				CustFieldDb cf = 
						DbHelper.getInstance().getCustomFieldFromSwitch("ta_custom_field_for_intersect_project_task_period");

				if (cf != null) {
					String custFieldName = cf.getName();
					
					// The lookup is by web id, so projecttaskid must hold the server id of the
					// project task, not its local id.
					ProjecttaskDb ptDb = (ProjecttaskDb)DbHelper.getInstance().getRecordsWithWebId(ProjecttaskDb.class, projecttaskid);
					
					if (ptDb != null){
						CustomFieldValueDb cfv = 
								DbHelper.getInstance().getCustomFieldValue(ptDb.getTableName(), ptDb.getId(), custFieldName + "__c"); 
						
						if (cfv != null) {
							// The check runs only when the field is a "check" picker, the field is
							// active ("1") and this project task's value is "1".
							boolean doCheck = cf.getPicker().equals("check")
									&& cf.getActive().equals("1")
									&& cfv.getVal().equals("1");
									
							if (doCheck) {
								// Perform test.
								Date projTaskStart = ptDb.getCalculated_starts();
								Date projTaskEnd = ptDb.getCalculated_finishes();
								Date taskDate = getDate().getDate();
								
								// Check that the date is within the range.
								isTaskWithinAssignmentRange = 
										!taskDate.before(projTaskStart) && !taskDate.after(projTaskEnd);
							}
						}
					}
				}
			}
		}
		
		
		return isTaskWithinAssignmentRange;
	}
}
