/*
 * Stores one time entry as an ORMLite row, built for the current user, from an SDK Task record, or
 * as a copy of another row. Copies clear both the local id and the webid and get the dummy sync
 * status. The timesheet-clone copy also moves its date by the gap between the two timesheets'
 * start times, may overwrite hours and minutes, and then recomputes decimal_hours. save() first
 * fills the local timesheet id from the timesheet webid, then finds an existing row by webid or by
 * local id and updates it, or inserts a new row, and then saves custom fields. The name getters
 * look up related records by webid through DbHelper.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.ui.timesheet.TimesheetCloneActivity;
import com.brivania.java.android.utils.DateTimeHelper;
import com.brivania.rwjsdk.Task;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "Task")
// this gives the table a name
public class TaskDb extends EntityTranDb implements Serializable {
	private static final long serialVersionUID = -2016412417654555730L;
	/**
	 * Local key generated by the database; save() overwrites it with the id of any matching row it
	 * finds.
	 */
	@DatabaseField(generatedId = true, columnName = "id", index = true)
	private int id;
	/**
	 * Server-side id; save() treats only values above zero as present, so unsynced rows keep 0
	 * here.
	 */
	@DatabaseField(index = true, columnName = "webid")
	private int webid;
	@DatabaseField(columnName = "customerid")
	private int customerid;
	@DatabaseField(columnName = "projectid")
	private int projectid;
	@DatabaseField(columnName = "projecttaskid")
	private int projecttaskid;
	@DatabaseField(columnName = "description")
	private String description;
	/**
	 * Derived from hours and minutes by recalculateDecimalHours(); setHours and setMinutes do not
	 * refresh it.
	 */
	@DatabaseField(columnName = "decimal_hours")
	private double decimal_hours;
	@DatabaseField(columnName = "hours")
	private double hours;
	@DatabaseField(columnName = "minutes")
	private int minutes;
	@DatabaseField(columnName = "notes")
	private String notes;
	@DatabaseField(columnName = "categoryid")
	private int categoryid;
	@DatabaseField(columnName = "payroll_typeid")
	private int payroll_typeid;
	@DatabaseField(columnName = "timetypeid")
	private int timetypeid;
	@DatabaseField(columnName = "userid")
	private int userid;
	@DatabaseField(columnName = "job_codeid")
	private int job_codeid;
	/**
	 * Local id of the owning timesheet row; save() derives it from timesheetid when it is still 0.
	 */
	@DatabaseField(columnName = "timesheetid_c", index = true)
	private int timesheetid_c;
	@DatabaseField(columnName = "date")
	private Date date;
	/**
	 * The timesheet's webid, as passed to getRecordsWithWebId when resolving timesheetid_c.
	 */
	@DatabaseField(index = true, columnName = "timesheetid")
	private int timesheetid;
	@DatabaseField(columnName = "updated")
	private Date updated;
	/**
	 * Needs a current user in the database; without one it throws DataNotAvailableException, and
	 * userid is set from that user's webid.
	 */
	public TaskDb() throws DataNotAvailableException {
		super();
		UserDb user = DbHelper.getInstance().getCurrentUser();
		if (user == null) {
			throw new DataNotAvailableException("No user record was found in the database");
		}
		setUserid(user.getWebid());
	}

	/**
	 * Returns null instead of throwing when no current user exists, so callers must check the
	 * result.
	 */
	public static TaskDb createInstance() {
		TaskDb taskDb = null;
		try {
			taskDb = new TaskDb();
		} catch (DataNotAvailableException e) {
		}
		return taskDb;
	}
	
	/**
	 * The id, webid and timesheet ids come from the record, so a later save() can match an
	 * existing row. The date stays null when the record has none.
	 */
	public TaskDb(Task record) {
		super(record);
		this.id = record.getId();
		this.webid = record.getWebid();
		this.customerid = record.getCustomerid();
		this.projectid = record.getProjectid();
		this.projecttaskid = record.getProjecttaskid();
		this.categoryid = record.getCategoryid();
		if (record.getDate() != null) {
			this.date = record.getDate().getDate();
		}
		this.description = record.getDescription();
		this.decimal_hours = record.getDecimal_hours();
		this.hours = record.getHours();
		this.minutes = record.getMinutes();
		this.notes = record.getNotes();
		this.payroll_typeid = record.getPayroll_typeid();
		this.timesheetid = record.getTimesheetid();
		this.timesheetid_c = record.getTimesheetid_c();
		this.timetypeid = record.getTimetypeid();
		this.job_codeid = record.getJob_codeid();
		this.updated = record.getUpdated().getDate();
		this.userid = record.getUserid();
	}

	/**
	 * Zeroing id and webid makes save() insert a new row instead of updating the source row. The
	 * timesheetid and updated fields are not copied here.
	 */
	private TaskDb(TaskDb taskDb) {
		super(taskDb);
		this.id = 0;
		this.webid = 0;
		this.customerid = taskDb.customerid;
		this.projectid = taskDb.projectid;
		this.projecttaskid = taskDb.projecttaskid;
		this.description = taskDb.description;
		this.decimal_hours = taskDb.decimal_hours; // no need to recalculate
		this.hours = taskDb.hours;
		this.minutes = taskDb.minutes;
		this.notes = taskDb.notes;
		this.categoryid = taskDb.categoryid;
		this.payroll_typeid = taskDb.payroll_typeid;
		this.timetypeid = taskDb.timetypeid;
		this.userid = taskDb.userid;
		this.job_codeid = taskDb.job_codeid;
		this.timesheetid_c = taskDb.timesheetid_c;
		this.date = taskDb.date;
	}
	
	/**
	 * Keeps the copy on the same timesheet and stores it at once; the boolean from save() is not
	 * checked.
	 */
	public static TaskDb createCopyForSaveAndCreate(TaskDb origTaskDB) {
		TaskDb newTask = new TaskDb(origTaskDB);
		newTask.setTimesheetid(origTaskDB.getTimesheetid());
		newTask.setSyncStatus(eSyncStatus.oatSyncDummy);
		newTask.save();
		return newTask;
	}

	/**
	 * The copy is attached to the new timesheet's local id but is not saved here, so the caller
	 * must call save().
	 */
	public static TaskDb createCopyForTimesheetClone(TaskDb origTaskDB, TimesheetDb oldTimesheetDB, TimesheetDb newTimesheetDB, TimesheetCloneActivity.eTimeAdjustment copyHoursOptionSelection) {
		TaskDb newTask = new TaskDb(origTaskDB);
		newTask.setSyncStatus(eSyncStatus.oatSyncDummy);
		newTask.setTimesheetid_c(newTimesheetDB.getId());

		// With either start time missing, delta stays 0 and the task date is unchanged. For
		// example, a new timesheet that starts 7 days later gives 604,800,000 ms, so the task
		// moves 7 days.
		long delta = 0;
		if ((newTimesheetDB.getStarts() != null) && (oldTimesheetDB.getStarts() != null)) {
			delta = newTimesheetDB.getStarts().getTime() - oldTimesheetDB.getStarts().getTime();
		}
		Date newTaskDate = calculateTaskDateWithDelta(newTask.getDate(), delta);
		newTask.setDate(newTaskDate);
		
		// Any other selection keeps the copied hours and minutes; decimal_hours is recomputed
		// either way.
		switch (copyHoursOptionSelection) {
		case oatTimeAdjustmentSetOne:
			newTask.setHours(1);
			newTask.setMinutes(0);
			break;

		case oatTimeAdjustmentSetEight:
			newTask.setHours(8);
			newTask.setMinutes(0);
			break;
		
		case oatTimeAdjustmentClear:
			newTask.setHours(0);
			newTask.setMinutes(0);
			break;
		
		default:
			break;
		}
		newTask.recalculateDecimalHours();
		return newTask;
	}

	/*
	 * Given a task's date, calculate its new date according to the timesheet's delta.
	 * This method also takes a daylight saving time workaround into account: a resulting
	 * time of exactly 01:00:00 is shifted back one hour, a resulting time of exactly
	 * 23:00:00 is shifted forward one hour.
	 */
	public static Date calculateTaskDateWithDelta(Date taskDate, long delta) {
		// The delta is added as raw milliseconds, so a move across a clock change can land an hour
		// off. A task at 00:00 may end at 01:00:00 or 23:00:00, and the shift below puts it back
		// on midnight. Only exact whole hours are adjusted, so 01:00:01 stays as it is.
		Date newTaskDate = new Date(taskDate.getTime() + delta);

		// Workaround needed?
		int hoursShift = 0;
		// These are the deprecated Date getters, which read local time fields.
		if (newTaskDate.getHours() == 1 && newTaskDate.getMinutes() == 0 && newTaskDate.getSeconds() == 0) {
			hoursShift = -1;
		} else if (newTaskDate.getHours() == 23 && newTaskDate.getMinutes() == 0 && newTaskDate.getSeconds() == 0) {
			hoursShift = 1;
		}
		
		Calendar cal = DateTimeHelper.getCalendar();
		cal.setTime(newTaskDate);
		// Adding 0 hours when no shift is needed returns the same instant.
		cal.add(Calendar.HOUR_OF_DAY, hoursShift);
		return cal.getTime();
	}
	
	@Override
	public boolean save() {
		boolean retval = false;
		DbHelper.getInstance();
		
		try {
			// The local timesheet id is looked up only when it is unset and a timesheet webid
			// exists. If no timesheet row has that webid, it stays 0.
			if (this.timesheetid_c == 0) {
				if (this.timesheetid > 0) {
					this.timesheetid_c = getTimesheetId_c(this.timesheetid);
				}
			}
			Dao<TaskDb, Integer> daoEntity = DaoManager.getInstance().getDao(TaskDb.class);
			List<TaskDb> recs = null;
			// Matching by webid first lets a record from the server update the row it was stored
			// in before. The local id is the fallback for rows that were never synced.
			if (this.webid > 0) { 
				recs = daoEntity.queryForEq("webid", this.webid);
			}
			if ((recs == null || recs.size() == 0) && this.id > 0) {
				recs = daoEntity.queryForEq("id", this.id);
			}
			if (recs == null ||recs.size() == 0) {
				daoEntity.create(this);
			} else {
				TaskDb tmp = recs.get(0);
				// Taking the found row's id makes update() target that row rather than the id this
				// object came with.
				this.id = tmp.id;
				daoEntity.update(this);
			}
			// Runs after create or update, so the row's id is set by the time custom fields are
			// written. Only SQLException is caught, and then the method returns false.
			saveCustomFields();
			retval = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return retval;
	}

	/*
	 * 
	 * These methods return the names of related records or blank if key is 0
	 * Called by the UI to show the names of entities 
	 * 
	 */
	
	public String getProjectTaskName() {
		String result;
		if (this.projecttaskid == 0) {
			result = "";
		} else {
			DbHelper dbHelper = DbHelper.getInstance();
			// projecttaskid is a webid, because the lookup goes through getRecordsWithWebId.
			ProjecttaskDb projectTask = (ProjecttaskDb) dbHelper.getRecordsWithWebId(ProjecttaskDb.class, projecttaskid);
			result = (projectTask != null) ? projectTask.getName() : "";
		}
		return result;
	}

	public String getTimeTypeName() {
		String result;
		if (this.timetypeid == 0) {
			result = "";
		} else {
			DbHelper dbHelper = DbHelper.getInstance();
			TimetypeDb timeType = (TimetypeDb) dbHelper.getRecordsWithWebId(TimetypeDb.class, this.timetypeid);
			result = (timeType != null) ? timeType.getName() : "";
		}
		return result;
	}

	public String getCategoryName() {
		String result;
		if (this.categoryid == 0) {
			result = "";
		} else {
			DbHelper dbHelper = DbHelper.getInstance();
			CategoryDb category = (CategoryDb) dbHelper.getRecordsWithWebId(CategoryDb.class, this.categoryid);
			result = (category != null) ? category.getName() : "";
		}
		return result;
	}

	public String getJobcodeName() {
		String result;
		if (this.job_codeid == 0) {
			result = "";
		} else {
			DbHelper dbHelper = DbHelper.getInstance();
			JobcodeDb jobcodedb = (JobcodeDb) dbHelper.getRecordsWithWebId(JobcodeDb.class, this.job_codeid);
			result = (jobcodedb != null) ? jobcodedb.getName() : "";
		}
		return result;
	}
	
	public String getPayrolltypeName() {
		String result;
		if (this.payroll_typeid == 0) {
			result = "";
		} else {
			DbHelper dbHelper = DbHelper.getInstance();
			PayrolltypeDb payrolltypedb = (PayrolltypeDb) dbHelper.getRecordsWithWebId(PayrolltypeDb.class, this.payroll_typeid);
			result = (payrolltypedb != null) ? payrolltypedb.getName() : "";
		}
		return result;
	}
	
	/**
	 * Builds "customer:project". Customer "North" and project "Audit" give "North:Audit"; a
	 * missing customer gives ":Audit"; a missing project gives "North". Unlike the getters above,
	 * it also skips negative ids.
	 */
	public String getCustomerProjectName() {
		String result = "";
		DbHelper dbHelper;

		if (this.customerid > 0) {
			dbHelper = DbHelper.getInstance();
			CustomerDb customer = (CustomerDb) dbHelper.getRecordsWithWebId(CustomerDb.class, this.customerid);
			if (customer != null) {
				result = customer.getName();
			}
		}
		
		if (this.projectid > 0) {
			dbHelper = DbHelper.getInstance();
			ProjectDb project = (ProjectDb) dbHelper.getRecordsWithWebId(ProjectDb.class, this.projectid);
			if (project != null) {
				result += ":";
				result += project.getName();
			}
		}
		return result;
	}

	/**
	 * Returns the local id of the timesheet with this webid, or 0 when none is stored.
	 */
	private int getTimesheetId_c(int webid) {
		DbHelper dbHelper = DbHelper.getInstance();
		TimesheetDb timesheet = (TimesheetDb) dbHelper.getRecordsWithWebId(TimesheetDb.class, webid);
		return (timesheet != null) ? timesheet.getId() : 0;
	}
	
	/**
	 * @return the id
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	@Override
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the webid
	 */
	@Override
	public int getWebid() {
		return webid;
	}

	/**
	 * @param webid
	 *            the webid to set
	 */
	@Override
	public void setWebid(int webid) {
		this.webid = webid;
	}

	/**
	 * @return the timesheetid
	 */

	public int getTimesheetid() {
		return timesheetid;
	}
	
	/**
	 * @param timesheetid
	 *            the timesheetid to set
	 */
	public void setTimesheetid(int timesheetid) {
		this.timesheetid = timesheetid;
	}

	public int getTimesheetid_c() {
		return timesheetid_c;
	}
	
	/**
	 * @param timesheetid_c
	 *            the timesheetid_c to set
	 */
	public void setTimesheetid_c(int timesheetid_c) {
		this.timesheetid_c = timesheetid_c;
	}

	/**
	 * @return the hours
	 */
	public double getHours() {
		return hours;
	}

	/**
	 * @param hours
	 *            the hours to set
	 */
	public void setHours(int hours) {
		this.hours = hours;
	}

	/**
	 * @return the minutes
	 */
	public int getMinutes() {
		return minutes;
	}

	/**
	 * @param minutes
	 *            the minutes to set
	 */
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * @return the notes
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * @param notes
	 *            the notes to set
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the projectid
	 */
	public int getProjectid() {
		return projectid;
	}
	
	/**
	 * @param projectid
	 *            the projectid to set
	 */
	public void setProjectid(int projectid) {
		this.projectid = projectid;
	}
	
	/**
	 * @return the customerid
	 */
	public int getCustomerid() {
		return customerid;
	}
	
	/**
	 * @param customerid
	 *            the customerid to set
	 */
	public void setCustomerid(int customerid) {
		this.customerid = customerid;
	}

	/**
	 * @return the timetypeid
	 */
	public int getTimetypeid() {
		return timetypeid;
	}
	
	/**
	 * @param timetypeid
	 *            the timetypeid to set
	 */
	public void setTimetypeid(int timetypeid) {
		this.timetypeid = timetypeid;
	}
	
	/**
	 * @return the job_codeid
	 */
	public int getJob_codeid() {
		return job_codeid;
	}
	
	/**
	 * @param job_codeid
	 *            the job_codeid to set
	 */
	public void setJob_codeid(int job_codeid) {
		this.job_codeid = job_codeid;
	}
	
	/**
	 * @return the projecttaskid
	 */
	public int getProjecttaskid() {
		return projecttaskid;
	}
	
	/**
	 * @param projecttaskid
	 *            the projecttaskid to set
	 */
	public void setProjecttaskid(int projecttaskid) {
		this.projecttaskid = projecttaskid;
	}

	/**
	 * @return the categoryid
	 */
	public int getCategoryid() {
		return categoryid;
	}

	/**
	 * @param categoryid
	 *            the categoryid to set
	 */
	public void setCategoryid(int categoryid) {
		this.categoryid = categoryid;
	}

	/**
	 * @return the payroll_typeid
	 */
	public int getPayroll_typeid() {
		return payroll_typeid;
	}
	
	/**
	 * @param payroll_typeid
	 *            the payroll_typeid to set
	 */
	public void setPayroll_typeid(int payroll_typeid) {
		this.payroll_typeid = payroll_typeid;
	}
	
	/**
	 * @return the updated
	 */
	public Date getUpdated() {
		return updated;
	}

	/**
	 * @param updated
	 *            the updated to set
	 */
	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public double getDecimal_hours() {
		return decimal_hours;
	}
	
	public void setDecimal_hours(double decimal_hours) {
		this.decimal_hours = decimal_hours;
	}

	public void recalculateDecimalHours() {
		// Uses floating division, so 1 hour 20 minutes gives 1.3333…, which rounds to 1.33.
		// Half-even rounding to two places turns 7 hours 45 minutes into 7.75.
		BigDecimal decimalHours = new BigDecimal(this.hours + this.minutes / 60.0);
		BigDecimal decimalHoursRounded = decimalHours.setScale(2, RoundingMode.HALF_EVEN);
		this.decimal_hours = decimalHoursRounded.doubleValue();
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}
	
}
