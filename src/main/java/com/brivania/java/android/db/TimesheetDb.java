/*
 * Maps one row of the "Timesheet" table through ORMLite, built either for the current user
 * starting today or by copying an SDK Timesheet record. save upserts the row, matching first on
 * webid and then on local id, and the task queries (recalculateTotal, getTasksByDay, delete,
 * getChildren) all go through getTasks, which skips deleted tasks. setStartAndEndDates snaps
 * starts to the period boundary set in AppSettings and derives ends through recalculateEndDate. It
 * can also step forward one period at a time until no other live timesheet overlaps. delete
 * removes the tasks first, then clears the back link on the associated timesheet, and only then
 * deletes this row.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.utils.DateTimeHelper;
import com.brivania.rwjsdk.Timesheet;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.sqlcipher.Cursor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

@DatabaseTable(tableName="Timesheet")
public class TimesheetDb extends EntityTranDb implements Serializable{

	private static final long serialVersionUID = -112054376860299473L;

    /**
     * Hides the no-user failure of the no-argument constructor and returns null instead, so every
     * caller must null-check the result.
     */
    public static TimesheetDb createInstance() {
		TimesheetDb db = null;
		
		try {
			db = new TimesheetDb();
		}
		catch (DataNotAvailableException e) {
			
		}		
		
		return db;
	}
    
    public static TimesheetDb createInstance(Timesheet record) {
		return new TimesheetDb(record);
	}
	
	/**
	 * Needs a current user in the database, or it throws. starts is set to the current date and
	 * userid to that user's webid, while ends stays null until recalculateEndDate or
	 * setStartAndEndDates runs.
	 */
	public TimesheetDb() throws DataNotAvailableException {
		UserDb currentUser = DbHelper.getInstance().getCurrentUser();
		if (currentUser == null) {
			throw new DataNotAvailableException("No user record was found in the database.");
		}
		
		this.starts = DateTimeHelper.getCurrentDate();
		setUserid(currentUser.getWebid());
		this.setWaiting(0);
		
	}

	/**
	 * Copies each column from the SDK record after the superclass takes its share. updated, starts
	 * and ends are only filled when the record's wrapper object is non-null; otherwise they stay
	 * null.
	 */
	private TimesheetDb(Timesheet record){
		super(record);
		id = record.getId();
		webid = record.getWebid();
		if (record.getUpdated() != null) {
			updated = record.getUpdated().getDate();
		}
		if (record.getStarts() != null) {
			starts = record.getStarts().getDate();
		}
		if (record.getEnds() != null) {
			ends = record.getEnds().getDate();
		}
		name = record.getName();
		notes = record.getNotes();
		status = record.getStatus();
		default_categoryid = record.getDefault_categoryid();
		default_customerid = record.getDefault_customerid();
		default_payrolltypeid = record.getDefault_payrolltypeid();
		default_projectid = record.getDefault_projectid();
		default_projecttaskid = record.getDefault_projecttaskid();
		default_timetypeid = record.getDefault_timetypeid();
		default_per_row = record.getDefault_per_row();
		total = record.getTotal();
		userid = record.getUserid();
		waiting = record.getWaiting();
		start_end_month_ts = record.getStart_end_month_ts();
		associated_tmid = record.getAssociated_tmid();
		p_associated_tm_cntr = record.getP_associated_tm_cntr();
	}
	
	@Override
	public boolean save(){
		boolean retval = false;
		
		try {
			Dao<TimesheetDb, Integer> daoEntity = DbHelper.getInstance().getDao(TimesheetDb.class);
			List<TimesheetDb> recs = null;
			// A webid is only searched when positive. A webid of 0 falls through to the local id
			// lookup, and when both miss, a new row is created.
			if (webid>0) {
				recs = daoEntity.queryForEq("webid", webid);
			}
			
			if (recs==null || recs.size()==0) {
				if (id>0)
					recs = daoEntity.queryForEq("id", id);
			}
			
			if (recs==null || recs.size()==0) {
				daoEntity.create(this);
			}
			else {
				//copy pkey
				TimesheetDb tmp = recs.get(0);
				id = tmp.id;
				daoEntity.update(this);
			}
			
			// Runs after create or update so the custom fields see the final id. Any SQLException
			// skips it and makes save return false.
			saveCustomFields();
			retval = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return retval;
	}
	
	/**
	 * Sums decimal hours over the non-deleted tasks and saves at once; for example, tasks of 1.5
	 * and 2.25 hours give a total of 3.75.
	 */
	public void recalculateTotal()
	{
		List<TaskDb> tasksList = getTasks();
		double newTotal = 0;
		for (TaskDb t : tasksList) {
			newTotal += t.getDecimal_hours();
		}
		total = newTotal;
		save();	
	}
	
	/**
	 * Returns the tasks linked through timesheetid_c, sorted by date ascending, or null when the
	 * query throws.
	 */
	public List<TaskDb> getTasks(){

		List<TaskDb> list = null;
		try
		{
			DbHelper instance = DbHelper.getInstance();
		 	Dao<TaskDb, Integer> eDao = instance.getDao(TaskDb.class);
		 	QueryBuilder<TaskDb, Integer> qb = eDao.queryBuilder();
		 	Where<TaskDb,Integer> where = qb.where();
		 	where.eq("timesheetid_c", id).and().ne("syncstatus", EntityTranDb.eSyncStatus.oatSyncDeletedPC.ordinal()).and().ne("syncstatus", EntityTranDb.eSyncStatus.oatSyncDeleted.ordinal());
		 	qb.orderBy("date", true);
		 	PreparedQuery<TaskDb> prepare = qb.prepare();
		 	list = eDao.query(prepare);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	 /**
	  * Returns false unless both starts and ends are set. The comparisons are strict, so a
	  * timesheet whose ends equals this one's starts does not count as overlapping. This row,
	  * matched by its own id, and deleted rows are excluded.
	  */
	 public boolean overlapsOtherTimesheetsDateRange() {
		 
		 boolean overlap = false;		 
		 Timestamp startTime = null;
		 Timestamp endTime = null;
		 
		 if (this.starts!=null)
			 startTime = new Timestamp(this.starts.getTime());

		 if (this.ends!=null)
			 endTime = new Timestamp(this.ends.getTime());			 
		 
		 if ((startTime != null) && (endTime != null))
		 {
			 // Locale.US keeps the %d numbers in ASCII digits whatever the device locale.
			 String selectStatement = String.format(Locale.US,
					 "SELECT id FROM Timesheet WHERE (starts < '%s') AND (ends > '%s')  AND syncstatus <> %d AND syncstatus <> %d AND id <> %d",
					 endTime.toString(), 
					 startTime.toString(),
					 eSyncStatus.oatSyncDeleted.ordinal(),eSyncStatus.oatSyncDeletedPC.ordinal(),this.id
			 );
			 
			 Cursor cur = DbHelper.getInstance().getReadableDatabase().rawQuery(selectStatement, null);
			 // Any returned row means an overlap; the cursor is closed right after counting.
			 overlap = (cur != null) && (cur.getCount() > 0);
			 
			 if (cur != null)
				 cur.close();
		 }
		 
		 return overlap;
	}

    @Override
	public int getId() {
		return id;
	}
    
    @Override
	public void setId(int id) {
		this.id = id;
	}

    @Override
	public int getWebid() {
		return webid;
	}
	
    @Override
	public void setWebid(int webid) {
		this.webid = webid;
	}
	
	/**
	 * Uses name when it is non-empty; otherwise it builds "TS for" plus the medium-format start
	 * date, and gives "" when starts is null too. A start_end_month_ts starting with E appends the
	 * start month, such as " (Mar)" in an English locale, and one starting with S appends the end
	 * month.
	 */
	public String getDisplayName(){
		String dispName = "";
		
		if (name!=null && name.length()>0)
			dispName = name;
		else if (starts != null)
		{
			DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
			dispName = String.format("TS for %s", df.format(this.starts));
			
			DateFormat sem_df = new SimpleDateFormat("MMM");
			if (this.start_end_month_ts!=null && this.start_end_month_ts.length()>0) {
				
				if (Character.toUpperCase(this.start_end_month_ts.charAt(0)) == 'E' ) {
					dispName += " ("+sem_df.format(this.starts)+")";
				}
				if (Character.toUpperCase(this.start_end_month_ts.charAt(0)) == 'S') {
					dispName += " ("+sem_df.format(this.ends)+")";
				}
			}
		}

		return dispName;
	}

	
    @Override 
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Date getUpdated() {
		return updated;
	}
	
	public void setUpdated(Date updated) {
		this.updated = updated;
	}
	
	public Date getStarts() {
		return starts;
	}
	
	public void setStarts(Date starts) {
		this.starts = starts;
	}
	
	public Date getEnds() {
		return ends;
	}
	
	public void setEnds(Date ends) {
		this.ends = ends;
	}
	
	public double getTotal() {
		return total;
	}
	
	public void setTotal(double total) {
		this.total = total;
	}
	
	public int getDefault_projectid() {
		return default_projectid;
	}
	
	public void setDefault_projectid(int default_projectid) {
		this.default_projectid = default_projectid;
	}
	
	public int getDefault_customerid() {
		return default_customerid;
	}
	
	public void setDefault_customerid(int default_customerid) {
		this.default_customerid = default_customerid;
	}
	
	public int getDefault_categoryid() {
		return default_categoryid;
	}
	
	public void setDefault_categoryid(int default_categoryid) {
		this.default_categoryid = default_categoryid;
	}
	
	public int getDefault_payrolltypeid() {
		return default_payrolltypeid;
	}
	
	public void setDefault_payrolltypeid(int default_payrolltypeid) {
		this.default_payrolltypeid = default_payrolltypeid;
	}
	
	public int getDefault_projecttaskid() {
		return default_projecttaskid;
	}
	
	public void setDefault_projecttaskid(int default_projecttaskid) {
		this.default_projecttaskid = default_projecttaskid;
	}
	
	public int getDefault_timetypeid() {
		return default_timetypeid;
	}
	
	public void setDefault_timetypeid(int default_timetypeid) {
		this.default_timetypeid = default_timetypeid;
	}
	
	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	/**
	 * Derives the shown status without changing the stored one: null becomes "", and "S" with
	 * waiting equal to 1 is reported as "W".
	 */
	public String getStatus() {
		if (status == null)
		{
			return "";
		}
		else {
			if (getWaiting() == 1 && status.compareTo("S") == 0)
				return "W";
			else
				return status;
		}
	}
	
	public void setStatus(String status) {
		this.status = status;
	}


	/**
	 * Maps week_starts onto Calendar's DAY_OF_WEEK values (Sunday 1 to Saturday 7): 6 becomes 1,
	 * and any other value gets 2 added, so 0 becomes Monday (2). Needs starts to be non-null.
	 */
	public void setStartAndEndDates(boolean testForOverlap)
	{
		AppSettings settings = AppSettings.getInstance();
		String timesheetDuration = settings.getTADuration();
		boolean tsOverlapsAnother = false;
		
		int nStartOfPeriod = DbHelper.getInstance().getCurrentUser().getWeek_starts();
		if (nStartOfPeriod == 6)
		{
			nStartOfPeriod = 1;
		}
		else{
			nStartOfPeriod += 2;
		}

		Calendar startDate = DateTimeHelper.getCalendar();
		startDate.setTime(starts);
		// Each pass snaps starts to the period, then recomputes ends. Without testForOverlap it
		// runs once; with it, an overlapping candidate is moved one period forward and snapped
		// again.
		do
		{
			int nYear = startDate.get(Calendar.YEAR); 
			int nMonth = startDate.get(Calendar.MONTH);
			int nDayOfMonth = startDate.get(Calendar.DAY_OF_MONTH); 
			int nDayOfWeek = startDate.get(Calendar.DAY_OF_WEEK);
			
			// The calendar is moved as well as starts, so a later step forward counts from the
			// snapped day and not from the original one.
			if (timesheetDuration.equals("M")){
				startDate.set(Calendar.DAY_OF_MONTH, 1);
				starts = DateTimeHelper.getDate(nYear, nMonth, 1);
				
			} else if (timesheetDuration.equals("S")) {
				// For "S", days 1 to 15 snap to the 1st and days 16 onward snap to the 16th.
				if (nDayOfMonth < 16){
					startDate.set(Calendar.DAY_OF_MONTH, 1);
					starts = DateTimeHelper.getDate(nYear, nMonth, 1);
				} else {
					startDate.set(Calendar.DAY_OF_MONTH, 16);
					starts = DateTimeHelper.getDate(nYear, nMonth, 16);
				}
			} else if (timesheetDuration.equals("D")) {
				// daily timesheets keep their start date
			} else {
				// Weekly periods step back to the latest period start day. With Monday (2) as the
				// start, a Thursday (5) goes back 3 days. A Sunday (1) goes back 7-(2-1) = 6 days,
				// to the Monday before.
				if (nDayOfWeek>nStartOfPeriod) {
					
					startDate.add(Calendar.DAY_OF_MONTH,-1*(nDayOfWeek-nStartOfPeriod));
					starts = DateTimeHelper.getDate(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH ));
				} else if (nDayOfWeek<nStartOfPeriod) {
					
					startDate.add(Calendar.DAY_OF_MONTH,-7+(nStartOfPeriod-nDayOfWeek));
					starts = DateTimeHelper.getDate(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH ));
				}
			}
			
			// The returned period length is what the overlap branch below uses to step to the next
			// candidate.
			int numberOfDays = recalculateEndDate();
			
			if (testForOverlap && overlapsOtherTimesheetsDateRange())
			{
				// Moves forward by the period length from the snapped start. For monthly periods
				// the next pass snaps to the 1st again, which absorbs any difference in month
				// length.
				startDate.add(Calendar.DATE, numberOfDays);
				starts = DateTimeHelper.getDate(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH ));
				tsOverlapsAnother = true;
				
			}
			else
			{
				tsOverlapsAnother = false;
			}
		}
		while (tsOverlapsAnother && testForOverlap);
		
	}

	/**
	 * Sets ends to starts plus the length minus one day, so both ends are inclusive; for example,
	 * a 7-day period starting on a Monday ends on the Sunday. The length comes from
	 * DateTimeHelper.getItemDuration.
	 */
	public int recalculateEndDate()
	{
		int timesheetLengthInDays = DateTimeHelper.getItemDuration(starts, this);
		Calendar startDate = DateTimeHelper.getCalendar();
		startDate.setTime(starts);
		Calendar endDate = (Calendar)startDate.clone();
		endDate.add(Calendar.DAY_OF_MONTH, timesheetLengthInDays-1);
		
		ends = DateTimeHelper.getDate(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));

		return timesheetLengthInDays;

	}
	
	
	/**
	 * Groups the non-deleted tasks by their date. Tasks whose Date values are equal share one
	 * Vector, in date order.
	 */
	public HashMap<java.util.Date, Vector<EntityTranDb>> getTasksByDay()
	{		
		HashMap<Date, Vector<EntityTranDb>> map = new HashMap<Date, Vector<EntityTranDb>>();
		
		List<TaskDb> tasks = getTasks();
		TaskDb task;
		Date key;
		Vector<EntityTranDb> list;
		Iterator<TaskDb> i = tasks.iterator();
		while (i.hasNext()) {
			task = i.next();
			list = map.get(task.getDate());
			if (list == null)
				list = new Vector<EntityTranDb>();
			list.add(task);
			key = task.getDate();
			DateTimeHelper.dateToHashKey(key);
			map.put(key, list);
		}
		
		return map;
	}
	
	@Override
	public boolean delete(){
		int nTaskCount;
		boolean retval = false;
		TaskDb[] tasks;
		TimesheetDb linked_timesheet;
		DbHelper dbInstance;
		
		tasks = this.getTasks().toArray(new TaskDb[0]);

		for (nTaskCount=0; nTaskCount < tasks.length; nTaskCount++)
		{
			if (tasks[nTaskCount].delete()==false){
				return retval;
			}
		}

		if (associated_tmid>0){
			dbInstance = DbHelper.getInstance();
			
			linked_timesheet = (TimesheetDb) dbInstance.getRecordsWithWebId(getClass(), associated_tmid);
			
			if (linked_timesheet != null){
				linked_timesheet.setAssociated_tmid(0);
				retval = linked_timesheet.save();
			}
		}
		
		retval = super.delete();
		return retval;
	}
	
	

	@Override
	public List<? extends EntityTranDb> getChildren() {
		return this.getTasks();
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}
	
	/**
	 * Keeps the reflection dump from the first "[" onward, dropping the class name and hash prefix
	 * in front of the field list.
	 */
	@Override
	public String toString(){
		String ts;
		ts = ToStringBuilder.reflectionToString(this);
		ts = ts.substring(ts.indexOf("["));
		return ts;
	}

	public int getWaiting() {
		return waiting;
	}

	public void setWaiting(int waiting) {
		this.waiting = waiting;
	}

	public String getDefault_per_row() {
		return default_per_row;
	}

	public void setDefault_per_row(String default_per_row) {
		this.default_per_row = default_per_row;
	}
	
	/**
	 * A null value is reported as "", so callers can compare it without a null check.
	 */
	public String getStart_end_month_ts() {
		return start_end_month_ts == null ? "" : start_end_month_ts;
	}

	/**
	 * Stores only the first character; StringUtils.left keeps a null as null.
	 */
	public void setStart_end_month_ts(String start_end_month_ts) {
		this.start_end_month_ts = StringUtils.left(start_end_month_ts, 1);
	}

	public int getAssociated_tmid() {
		return associated_tmid;
	}

	/**
	 * Integer.parseInt throws NumberFormatException on text that is not an integer.
	 */
	public void setAssociated_tmid(String associated_tmid) {
		this.associated_tmid = Integer.parseInt(associated_tmid);
	}

	/**
	 * Unboxing means a null argument throws NullPointerException.
	 */
	public void setAssociated_tmid(Integer associated_tmid) {
		this.associated_tmid = associated_tmid;
	}

	public int getP_associated_tm_cntr() {
		return p_associated_tm_cntr;
	}

	public void setP_associated_tm_cntr(int p_associated_tm_cntr) {
		this.p_associated_tm_cntr = p_associated_tm_cntr;
	}
	
	/**
	 * For an "S" timesheet, returns the 1st of the month containing ends, keeping ends' time of
	 * day; an end on the 20th gives the 1st of that month. Any other value returns starts
	 * unchanged.
	 */
	public Date getStartsOverlapping() {
		
		Date startsOverlapping;
		
		if (getStart_end_month_ts()!=null && getStart_end_month_ts().equals("S")){
			Calendar cal = Calendar.getInstance();	
			cal.setTime(this.ends);
			int first_day = cal.getActualMinimum(Calendar.DATE);
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), first_day);
			startsOverlapping = cal.getTime();
		} else {
			startsOverlapping = this.starts;
		}

		return startsOverlapping;
		
	}
	
	/**
	 * For an "E" timesheet, returns the last day of the month containing starts; a start on the
	 * 16th of a 30-day month gives the 30th. Any other value returns ends unchanged.
	 */
	public Date getEndsOverlapping() {
		Date endsOverlapping;
		
		if (getStart_end_month_ts()!=null && getStart_end_month_ts().equals("E")) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(this.starts);
			int last_day = cal.getActualMaximum(Calendar.DATE);
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), last_day);
			endsOverlapping = cal.getTime();
		} else {
			endsOverlapping = this.ends;
		}
		
		return endsOverlapping;
		
	}
	
	/**
	 * Local key generated by the database, used by getTasks and by the overlap query to exclude
	 * this row. Both id and webid are indexed because save looks rows up by each.
	 */
	@DatabaseField(columnName="id",generatedId=true,index=true)
	private int id;
	
	@DatabaseField(columnName="webid", index = true)
	private int webid;
	
	@DatabaseField(columnName="updated")
	private Date updated;
	
	@DatabaseField(columnName="starts")
	private Date starts;
	
	@DatabaseField(columnName="ends")
	private Date ends;
	
	@DatabaseField(columnName="name")
	private String name;
	
	@DatabaseField(columnName="notes")
	private String notes;
	
	@DatabaseField(columnName="status")
	private String status;
	
	@DatabaseField(columnName="default_projectid")
	private int default_projectid;
	
	@DatabaseField(columnName="default_customerid")
	private int default_customerid;
	
	@DatabaseField(columnName="default_categoryid")
	private int default_categoryid;
	
	@DatabaseField(columnName="default_payrolltypeid")
	private int default_payrolltypeid;
	
	@DatabaseField(columnName="default_projecttaskid")
	private int default_projecttaskid;
	
	@DatabaseField(columnName="default_timetypeid")
	private int default_timetypeid;
	
	@DatabaseField(columnName="default_per_row")
	private String default_per_row;
	
	@DatabaseField(columnName="total")
	private double total;
	
	@DatabaseField(columnName="userid")
	private int userid;
	
	/**
	 * A value of 1 makes getStatus report a stored "S" as "W".
	 */
	@DatabaseField(columnName="waiting")
	private int waiting;
	
	/**
	 * Only its first letter is checked: "S" or "E" changes the display name and the overlapping
	 * dates.
	 */
	@DatabaseField(columnName="start_end_month_ts")
	private String start_end_month_ts;
	
	/**
	 * Holds the webid of the linked timesheet; delete treats 0 or less as no link.
	 */
	@DatabaseField(columnName="associated_tmid")
	private int associated_tmid;
	
	@DatabaseField(columnName="p_associated_tm_cntr")
	private int p_associated_tm_cntr;


}
