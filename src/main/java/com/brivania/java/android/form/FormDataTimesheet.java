/*
 * Backs the timesheet header form by binding its rows to a TimesheetDb record, reading and writing
 * most fields by reflection on "get"/"set" plus the capitalised mapped property name, while
 * clone-related text such as the source timesheet name and the hours-change option stays in fields
 * of this form. Construction either loads an existing record by local ID or creates and saves a
 * dummy-status record, builds the form fields, and for a new record applies defaults from the form
 * rules. validate checks the start date against open periods and overlapping timesheets before the
 * base validation runs. processForm uploads the record through a Connector, reloads it from the
 * database, attaches any cloned tasks, and when the range crosses a month boundary with the split
 * flags on, links it to a partner timesheet marked "S" or "E", found locally or newly created.
 */
package com.brivania.java.android.form;

import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.db.CategoryDb;
import com.brivania.java.android.db.CustomerDb;
import com.brivania.java.android.db.DataNotAvailableException;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.EntityTranDb.eSyncStatus;
import com.brivania.java.android.db.PayrolltypeDb;
import com.brivania.java.android.db.ProjectDb;
import com.brivania.java.android.db.ProjecttaskDb;
import com.brivania.java.android.db.TaskDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.db.TimetypeDb;
import com.brivania.java.android.ui.timesheet.TimesheetCloneActivity;
import com.brivania.java.android.utils.DateTimeHelper;
import com.brivania.rwjsdk.Entity;
import com.brivania.rwjsdk.OAParser.oaAction;
import com.brivania.rwjsdk.OAParserException;
import com.brivania.rwjsdk.Task;
import com.brivania.rwjsdk.Timesheet;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * The row constants below are field IDs and keys into both name maps, and setDefaultValues
 * switches on them together with FormData.CLIENT_FIELD, PROJECT_FIELD and PROJECT_TASK_FIELD, so
 * Java requires all of them to hold distinct values.
 */
public class FormDataTimesheet extends FormData
{
	public static final int STARTS_ROW             = 0;
	public static final int NAME_ROW               = 1;
	public static final int CLONE_FROM_ROW         = 2;
	public static final int CLIENT_PROJECT_TASK_ROW= 3;
	public static final int DEFAULT_TIME_TYPE_ROW  = 4;
	public static final int DEFAULT_ACTIVITY_ROW   = 5;
	public static final int DEFAULT_PAYROLL_TYPE_ROW = 6;
	public static final int NOTES_ROW              = 7;
	public static final int SOURCE_TIMESHEET_ROW   = 8;
	public static final int CHANGE_HOURS_ROW       = 9;
	/**
	 * The record being edited; setTimesheetData also stores it as _mainRecord, and processForm
	 * replaces it with the copy reloaded from the database after an upload.
	 */
	private TimesheetDb _timesheetData;
	/**
	 * The chosen hours-change option for cloning; it lives only in this form and is never written
	 * to the record.
	 */
	private String _changeHours = "";
	/**
	 * Display name of the timesheet being cloned; getTextValue returns it for both CLONE_FROM_ROW
	 * and SOURCE_TIMESHEET_ROW.
	 */
	private String _cloneTimesheetName = "";
	/**
	 * Tasks to copy into this timesheet; null means no clone. The split, range-filter and
	 * date-offset methods change this list in place.
	 */
	private List<TaskDb> _clonedTaskList = null;
	
	/**
	 * A timesheetID of 0 starts a new timesheet, a positive value loads that local record, and a
	 * negative value throws IllegalArgumentException.
	 */
	protected FormDataTimesheet(int timesheetID)throws DataNotAvailableException, IllegalArgumentException
	{
		super("timesheet_header");
        TimesheetDb timesheetData = null;
        DbHelper db = DbHelper.getInstance();
        
        if(timesheetID < 0)
        {
        	throw new IllegalArgumentException("Timesheet ID is not valid.");
        }
        else if(timesheetID == 0)
        {
        	setIsAddingNew(true);
    		// The new record is saved straight away so it already has a local ID when the custom
    		// field helper below is created from it.
    		timesheetData = this.createNewTimesheet();
    		timesheetData.setStartAndEndDates(true);
        }
        else if(timesheetID > 0)
        {
        	setIsAddingNew(false);
	    	// get the data from the DB
	        timesheetData =(TimesheetDb) db.getRecordWithId(TimesheetDb.class, timesheetID);
	        if(timesheetData == null)
	        {
	        	throw new DataNotAvailableException("Timesheet with ID: "+timesheetID +" doesn't exist");
	        }
        }

	    // The helper is created before setTimesheetData because that call runs updateFields, which
	    // ends with updateCustomFields.
	    _customFieldHelper = new CustomFieldHelper(this, "Timesheet", timesheetData.getId(), timesheetData, null);
	    _customFieldHelper.populateCustomFields();
        // setTimesheetData sets the adding-new flag again from the sync status, so a loaded record
        // that is still dummy status counts as new even after the setIsAddingNew(false) above.
        this.setTimesheetData(timesheetData);
        this.populateFieldsIndexToDBNameMap();
        if(timesheetID == 0)
        {
    	    // Only new timesheets fill the default-name map, so only their fields get defaults
    	    // from the form rules.
    	    this.populateFieldsIndexToDefaultDBNameMap();
        	// The form name is switched before setDefaultValues because every default lookup is
        	// keyed by getFormName().
        	setFormName("new_timesheet_form");
        	setDefaultValues();
        }
	}
	
	protected TimesheetDb createNewTimesheet() throws DataNotAvailableException
	{
		TimesheetDb timesheet = new TimesheetDb();
		if(timesheet == null)
		{
        	throw new DataNotAvailableException("A new Timesheet could not be created.");
		}
		else
		{
			// Dummy sync status marks the record as not yet on the server; setTimesheetData and
			// setDateValue both branch on it.
			timesheet.setSyncStatus(eSyncStatus.oatSyncDummy);
        	timesheet.setStatus("O");
        	// Save new Timesheet to the database.
        	timesheet.save();
		}
		return timesheet;
	}

	public static FormDataTimesheet createFormForNewTimesheet()
	{
		return new FormDataTimesheet(0);
	}

	/**
	 * DataNotAvailableException passes through this factory without a throws clause, so it must be
	 * an unchecked exception; it is thrown when no record has this ID.
	 */
	public static FormDataTimesheet createFormForExistingTimesheet(int timesheetID)
	{
		return new FormDataTimesheet(timesheetID);
	}
	
	public String getStatus()
	{
		return _timesheetData !=null ? _timesheetData.getStatus() : "";
	}
	
	public void setTotal(double total)
	{
		_timesheetData.setTotal(total);
	}
	
	//////////////////////////////////////////////////////////////
	/// Overwritten function to get current Status String
	public String getFilterStatusStr()
	{
		return getStatus();
	}
	/////////////////////////////////////////////////////////
	
	public String getDisplayName()
	{
		return _timesheetData !=null ? _timesheetData.getDisplayName() : super.getDisplayName();
	}
	
	/**
	 * The form name decides which set of form rules supplies default values.
	 */
	public void setEditing(boolean editing)
	{
		setFormName(editing ? "timesheet_header" : "new_timesheet_form");
	}
	
	/**
	 * updateFields adds only the fields that are missing, so calling this again after a reload
	 * adds no duplicate fields.
	 */
	public void setTimesheetData(TimesheetDb timesheetData)
	{
		_timesheetData = timesheetData;
		_mainRecord = _timesheetData;
		if(_timesheetData !=null)
		{
			_addingNew = _timesheetData.getSyncStatus()==eSyncStatus.oatSyncDummy;
		}
		updateFields();
	}
	public void setCloneTaskList(List<TaskDb> taskListData)
	{
		_clonedTaskList = taskListData;
	}

    @Override
    protected void populateFieldsIndexToDBNameMap()
    {
    	// Each value is a record property name used in reflection: "default_customerid" leads to
    	// setDefault_customerid and getDefault_customerid. The comma-separated entry for
    	// CLIENT_PROJECT_TASK_ROW names no single accessor, so the reflective lookup throws, the
    	// exception is swallowed and the base form value is used.
    	_fieldsIndexToDBNameMap.put(STARTS_ROW, "starts");
    	_fieldsIndexToDBNameMap.put(NAME_ROW, "name");
    	_fieldsIndexToDBNameMap.put(FormData.CLIENT_FIELD, "default_customerid");
    	_fieldsIndexToDBNameMap.put(FormData.PROJECT_FIELD, "default_projectid");
    	_fieldsIndexToDBNameMap.put(FormData.PROJECT_TASK_FIELD, "default_projecttaskid");
    	_fieldsIndexToDBNameMap.put(CLIENT_PROJECT_TASK_ROW, "default_customerid,default_projectid,default_projecttaskid");
    	_fieldsIndexToDBNameMap.put(DEFAULT_TIME_TYPE_ROW, "default_timetypeid");
    	_fieldsIndexToDBNameMap.put(DEFAULT_ACTIVITY_ROW, "default_categoryid");
    	_fieldsIndexToDBNameMap.put(DEFAULT_PAYROLL_TYPE_ROW, "default_payrolltypeid");    	
    	_fieldsIndexToDBNameMap.put(NOTES_ROW, "notes");
    }
    
    protected void populateFieldsIndexToDefaultDBNameMap()
    {
    	// Values here are default names looked up in the form rules. CLIENT_FIELD and
    	// PROJECT_FIELD share "customer_project", whose value is split on ":" in
    	// setDefaultIntValue.
    	_fieldsIndexToDefaultDBNameMap.put(STARTS_ROW, "range");
    	_fieldsIndexToDefaultDBNameMap.put(NAME_ROW, "name");
    	_fieldsIndexToDefaultDBNameMap.put(FormData.CLIENT_FIELD, "customer_project");
    	_fieldsIndexToDefaultDBNameMap.put(FormData.PROJECT_FIELD, "customer_project");
    	_fieldsIndexToDefaultDBNameMap.put(FormData.PROJECT_TASK_FIELD, "_project_task_id");
    	_fieldsIndexToDefaultDBNameMap.put(SOURCE_TIMESHEET_ROW, "duplicate");
    	_fieldsIndexToDefaultDBNameMap.put(CHANGE_HOURS_ROW, "dup_hours");
    	_fieldsIndexToDefaultDBNameMap.put(DEFAULT_TIME_TYPE_ROW, "timetype");
    	_fieldsIndexToDefaultDBNameMap.put(DEFAULT_ACTIVITY_ROW, "category");
    	_fieldsIndexToDefaultDBNameMap.put(DEFAULT_PAYROLL_TYPE_ROW, "payroll_type");    	
    	_fieldsIndexToDefaultDBNameMap.put(NOTES_ROW, "notes");
    }

    /**
     * Goes through every key of the default-name map and sends its field to the date, text or
     * integer default setter that matches the field's type.
     */
    @Override
	protected void setDefaultValues()
    {
    	super.setDefaultValues();
		Set<Integer> KeysSet = _fieldsIndexToDefaultDBNameMap.keySet();
		Iterator<Integer> hashMapIterator = KeysSet.iterator();
		
		while(hashMapIterator.hasNext())
		{
			int fieldID = hashMapIterator.next();
			FormField field = getField(fieldID);
			switch(fieldID)
			{
				case STARTS_ROW:
					setDefaultDateValue(field);
					break;
				case NAME_ROW:
					setDefaultTextValue(field);
					break;
				case CLONE_FROM_ROW:					
					break;
				case FormData.CLIENT_FIELD:
				case FormData.PROJECT_FIELD:
					setDefaultIntValue(field);
					break;
				case FormData.PROJECT_TASK_FIELD:
					setDefaultIntValue(field);
					break;
				case CLIENT_PROJECT_TASK_ROW:
					break;
				case DEFAULT_TIME_TYPE_ROW:
				case DEFAULT_ACTIVITY_ROW: 
				case DEFAULT_PAYROLL_TYPE_ROW:
					setDefaultIntValue(field);
					break;
				case NOTES_ROW:
					setDefaultTextValue(field);
					break;
				case SOURCE_TIMESHEET_ROW:
					setDefaultTextValue(field);
					break;
				case CHANGE_HOURS_ROW:
					setDefaultTextValue(field);
					break;			
			}
		}
    }
    
	/**
	 * STARTS_ROW is written directly to the record, so the end-date recalculation in setDateValue
	 * is skipped. An empty rule value leaves the field unchanged.
	 */
	@Override
	protected void setDefaultDateValue(FormField field)
	{
		if(field != null)
		{
			// Get the default value for field from the form rules
			String defaultValue = FormRulesHelper.getFieldDefaultValue(getFormName(), getFieldDefaultName(field.getFieldID()));
			if(!defaultValue.isEmpty() && _timesheetData!=null)
			{
				Date date = DateTimeHelper.createDateFromString(defaultValue);
				switch(field.getFieldID())
				{
					case STARTS_ROW:
						_timesheetData.setStarts(date);
						break;
					default:
						setDateValue(field.getFieldID(), date);
						break;
				}
			}
		}		
	}
	
	/**
	 * Reads the field's default from the form rules and writes it to both the record and the base
	 * form value; an empty rule value leaves both unchanged.
	 */
	private void setDefaultIntValue(FormField field)
	{
		if(field != null)
		{
			// Get the default value for field from the form rules
			String defaultValue = FormRulesHelper.getFieldDefaultValue(getFormName(), getFieldDefaultName(field.getFieldID()));
			if(!defaultValue.isEmpty() && _timesheetData!=null)
			{
				switch(field.getFieldID())
				{
					case FormData.CLIENT_FIELD:
						// A limit of -1 keeps trailing empty parts. For example, "12:34" gives
						// customer 12 and project 34; "12:" gives customer 12 and an empty project
						// part, which is skipped; "12" has no index 1, so the project case catches
						// ArrayIndexOutOfBoundsException and leaves the project unset.
						String[] fields = defaultValue.split(":",-1);
						try
						{
							if(!fields[0].isEmpty())
							{
								int customerID = Integer.valueOf(fields[0]);
								_timesheetData.setDefault_customerid(customerID);
								// The record was already set directly, so super is called here to
								// skip this class's reflective setter.
								super.setIntValue(field.getFieldID(), customerID);
							}
						}catch (ArrayIndexOutOfBoundsException error){}
						break;
					case FormData.PROJECT_FIELD:
						fields = defaultValue.split(":",-1);
						try
						{
							if(!fields[1].isEmpty())
							{
								int projectID = Integer.valueOf(fields[1]);
								_timesheetData.setDefault_projectid(projectID);
								super.setIntValue(field.getFieldID(), projectID);
							}
						}catch (ArrayIndexOutOfBoundsException error){}
						break;
					default:
						// Every other integer field parses the whole rule value as one number and
						// goes through the reflective setter.
						setIntValue(field.getFieldID(), Integer.valueOf(defaultValue));
						break;
				}
			}
		}
	}
	
	/**
	 * The two clone-related rows only update this form's own fields; every other text field goes
	 * through setTextValue.
	 */
	@Override
	protected void setDefaultTextValue(FormField field)
	{
		if(field != null)
		{
			// Get the default value for field from the form rules
			String defaultValue = FormRulesHelper.getFieldDefaultValue(getFormName(), getFieldDefaultName(field.getFieldID()));
			if(!defaultValue.isEmpty() && _timesheetData!=null)
			{
				switch(field.getFieldID())
				{
					case CHANGE_HOURS_ROW:
						// The match is a case-insensitive substring test against every copy-hours
						// option, so when several options match, the last one in the map's
						// iteration order wins. With no match, _changeHours keeps its current
						// value.
						for(String value:TimesheetCloneActivity._copyHoursOptionsMap.values()){
							if(value.toLowerCase().contains(defaultValue.toLowerCase())){
								_changeHours = value;
							}
						}
						break;
					case SOURCE_TIMESHEET_ROW:
						// The rule value is read as a web ID, not a local ID; the name is stored
						// only if a matching timesheet exists locally.
						int tsID = Integer.valueOf(defaultValue);
						TimesheetDb ts = 
								(TimesheetDb)DbHelper.getInstance().getRecordsWithWebId(TimesheetDb.class, tsID);
						if(ts != null)
						{
							_cloneTimesheetName = ts.getDisplayName();
						}
						break;
					default:
						setTextValue(field.getFieldID(), defaultValue);
						break;
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	@Override
	public void setIntValue(int fieldID, int intValue)
	{
		// The mapped name is capitalised, so "default_timetypeid" calls
		// setDefault_timetypeid(int). Any failure is swallowed, such as an unmapped ID giving a
		// null name or no matching setter, and the base form value is still stored below.
		try{
			String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
			String methodName = internalFieldName.substring(0, 1).toUpperCase()+internalFieldName.substring(1);
			Method method = _timesheetData.getClass().getMethod("set"+methodName, int.class);
			method.invoke(_timesheetData, intValue);
		}catch(Exception e){}
		super.setIntValue(fieldID, intValue);
	}
	
	/**
	 * The base form value is the fallback; a non-null result from the record's getter replaces it
	 * and is cast to Integer.
	 */
	@Override
	public int getIntValue(int fieldID)
	{
		int retValue = super.getIntValue(fieldID);
		if(_timesheetData !=null )
		{
    		try{
    			String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
    			String methodName = internalFieldName.substring(0, 1).toUpperCase()+internalFieldName.substring(1);
    			Method method = _timesheetData.getClass().getMethod("get"+methodName);
    			Object retObject = method.invoke(_timesheetData);
    			if(retObject!=null)
    			{
    				retValue = (Integer)retObject;
    			}
    			
    		}catch(Exception e){}
		}
		return retValue;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void setTextValue(int fieldID, String textValue)
	{
		// The clone rows and the hours row are kept in this form's fields; every other row calls
		// the record's set<Name>(String) by reflection and ignores failures. All paths also store
		// the value in the base form.
		switch(fieldID)
		{
		case SOURCE_TIMESHEET_ROW:
            _cloneTimesheetName = textValue;
			break;
		case CLONE_FROM_ROW:
			_cloneTimesheetName = textValue;
			break;
		case CHANGE_HOURS_ROW:
			_changeHours = textValue;
			break;
		default:
			try{
				String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
				String methodName = internalFieldName.substring(0, 1).toUpperCase()+internalFieldName.substring(1);
				@SuppressWarnings("unchecked")
				Class<String>[] string_param = (Class<String>[]) new Class[]{textValue.getClass()};
				Method method = _timesheetData.getClass().getMethod("set"+methodName, string_param);
				Object[] arglist = new Object[1];
				arglist[0] = textValue;
				method.invoke(_timesheetData, arglist);
			}catch(Exception e){}
		}
		super.setTextValue(fieldID, textValue);
	}
	
	@Override
	public String getTextValue(int fieldID)
	{
		String retValue = super.getTextValue(fieldID);
		if(_timesheetData !=null )
		{
			switch(fieldID)
			{
				// The name row shows the record's display name rather than its raw name property.
				case NAME_ROW:
					retValue = getDisplayName();
					break;
				case CLONE_FROM_ROW:
				case SOURCE_TIMESHEET_ROW:
					retValue = _cloneTimesheetName;
					break;
				case CHANGE_HOURS_ROW:
					retValue = _changeHours;
					break;
				default:
	        		try{
	        			String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
	        			String methodName = internalFieldName.substring(0, 1).toUpperCase()+internalFieldName.substring(1);
	        			Method method = _timesheetData.getClass().getMethod("get"+methodName);
	        			Object retObject = method.invoke(_timesheetData);
	        			if(retObject!=null)
	        			{
	        				retValue = retObject.toString();
	        			}
	        			
	        		}catch(Exception e){}					
					break;
			}
		}
		return retValue;
	}

	@Override
	public void setDoubleValue(int fieldID, double doubleValue)
	{
		super.setDoubleValue(fieldID, doubleValue);
	}
	
	@Override
	public double getDoubleValue(int fieldID)
	{
		return super.getDoubleValue(fieldID);
	}

	
	@Override
	public void setBoolValue(int fieldID, boolean boolValue)
	{
		super.setBoolValue(fieldID, boolValue);
	}
	
	@Override
	public boolean getBoolValue(int fieldID)
	{
		return super.getBoolValue(fieldID);
	}
	
	
	
	/**
	 * For STARTS_ROW the start date is stored first, then dummy records recompute their start and
	 * end dates and the end date is recalculated. Other field IDs only reach the base form.
	 */
	@Override
	public void setDateValue(int fieldID, Date dateValue)
	{
		switch(fieldID)
		{
			case STARTS_ROW:
				_timesheetData.setStarts(dateValue);
				//dummy (not yet synced) timesheets get their start and end dates recalculated
				if(getSyncStatus()==eSyncStatus.oatSyncDummy)
				{
					_timesheetData.setStartAndEndDates(false);
				}
				_timesheetData.recalculateEndDate();
				break;
		}
		super.setDateValue(fieldID, dateValue);
	}

	/**
	 * For STARTS_ROW the record's start date replaces the base form value; other rows return the
	 * base value.
	 */
	@Override
	public Date getDateValue(int fieldID)
	{
		Date retValue = super.getDateValue(fieldID);
		if(_timesheetData != null)
		{
			switch(fieldID)
			{
				case STARTS_ROW:
					if(_timesheetData != null)
					{
						retValue = _timesheetData.getStarts();
					}
					break;
			}
		}
		return retValue;
	}
	
	/**
	 * The && below short-circuits, so when the start date check fails, super.validate is not
	 * called and only the start date error is reported.
	 */
	@Override
	public boolean validate() {
	    prepareFieldsForValidation();

		boolean bRetVal = true;

		// Validate the start date here first
		if(!validateStartDate())
		{
			bRetVal = false;
		}

		if(bRetVal && super.validate())
		{
			bRetVal= true;
		}
		else bRetVal = false;
		return bRetVal;
	}
	
	/**
	 * Recalculates the timesheet total only; it neither deletes nor uploads anything.
	 */
	public void processFormDelete()
	{
		// During delete we have to aggregate all Timesheet totals
		if(_timesheetData!= null)
		{
			_timesheetData.recalculateTotal();
		}
	}
	
	public List<TaskDb> getTasks()
	{
		return _timesheetData.getTasks();	
	}
	
	public int getUserid()
	{
		int id = 0;
		if(_timesheetData != null)
		{
			id = _timesheetData.getUserid();
		}
		return id;
	}
	
	public Date getStarts()
	{
		Date date = null;
		if(_timesheetData != null)
		{
			date = _timesheetData.getStarts();
		}
		return date;
	}
	
	public Date getStartsOverlapping()
	{
		Date date = null;
		if(_timesheetData != null)
		{
			date = _timesheetData.getStartsOverlapping();
		}
		return date;
	}
	
	public Date getEnds()
	{
		Date date = null;
		if(_timesheetData != null)
		{
			date = _timesheetData.getEnds();
		}
		return date;
	}
	
	public Date getEndsOverlapping()
	{
		Date date = null;
		if(_timesheetData != null)
		{
			date = _timesheetData.getEndsOverlapping();
		}
		return date;
	}
	
	public double getTotal()
	{
		double total = 0;
		if(_timesheetData != null)
		{
			total = _timesheetData.getTotal();
		}
		return total;
	}
	
	/**
	 * A missing marker is returned as "", so callers can compare it without a null check.
	 */
	public String getStart_end_month_ts()
	{
		String ts = null;
		if(_timesheetData != null)
		{
			ts = _timesheetData.getStart_end_month_ts();
		}
		if(ts == null)
		{
			ts = "";
		}
		return ts;
	}

	
	public void setStarts(Date starts)
	{
		if(_timesheetData != null)
		{
			_timesheetData.setStarts(starts);
		}
	}
	
	public void setEnds(Date ends)
	{
		if(_timesheetData != null)
		{
			_timesheetData.setEnds(ends);
		}
	}
	public int getAssociated_tmid()
	{
		return _timesheetData != null ? _timesheetData.getAssociated_tmid() : 0;
	}
	
	public HashMap<Date, Vector<EntityTranDb>> getTasksByDay()
	{
		HashMap<Date, Vector<EntityTranDb>> taskList = null;
		if(_timesheetData!=null)
		{
			taskList = _timesheetData.getTasksByDay();
		}
		return taskList;
	}
	
	/**
	 * The open-period check and the overlap check run independently, and each one that fails sets
	 * an error on the start field. The overlap check also fails when the record's sync status is
	 * oatSyncOverlapPC, even when no local range overlaps.
	 */
	public boolean validateStartDate()
	{
		boolean bResult = true;
		AppSettings settings = AppSettings.getInstance();
		FormField startField = this.getField(STARTS_ROW);
		String msgText;

		if(AppSettings.getBoolFlag("ta_enable_open_periods") &&
				!settings.isPeriodOpen(_timesheetData, _timesheetData.getStarts(), _timesheetData.getEnds()))
		{
			msgText = "This period is closed. Select a date in one of the following periods:\n" + settings.getOpenPeriods(_timesheetData);
			startField.setError(FormField.ERROR_BAD_VALUE, msgText);
			bResult = false;
		}
		if(AppSettings.getBoolFlag("ta_disable_overlapping_timesheets")&&
				((_timesheetData.overlapsOtherTimesheetsDateRange()) ||
				(_timesheetData.getSyncStatus() == eSyncStatus.oatSyncOverlapPC)))
		{
			msgText = String.format("%s already created for this period, please select a different date.",
					AppSettings.getTerm("Timesheet"));
			startField.setError(FormField.ERROR_BAD_VALUE, msgText);
			bResult = false;
		}
		return bResult;
	}

	public boolean overlapsOtherTimesheetsDateRange()
	{
		return _timesheetData.overlapsOtherTimesheetsDateRange();
	}

    public void delete()
    {
    	_timesheetData.delete();
    }

    /**
     * Each field is created only when getField finds none, so fields hidden by a setting at the
     * first call are not removed or added later by this method.
     */
    protected void updateFields()
	{
		AppSettings settings = AppSettings.getInstance();
    	FormField formField = getField(STARTS_ROW);
    	if(formField == null)
    	{
    		formField = new FormFieldDate(this, STARTS_ROW, "date", "Date", SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM));
    		addField(formField);
    	}
    	
    	if(getField(NAME_ROW) == null)
    	{
    		formField = new FormField(this, NAME_ROW, "Name", "Name");
    		addField(formField);
    		// When timesheets are auto-named, the name field is locked both now and as its default
    		// state.
    		if(settings.shouldAutonameTimesheet())
    		{
    			formField.setEditable(false);
    			formField.setEditableDefault(false);
    		}
    	}
    	
    	if(getField(CLONE_FROM_ROW) == null)
    	{
    		formField = new FormField(this, CLONE_FROM_ROW, "", "Copy From");
    		addField(formField);
    	}
    	
    	//if ta_respect_new_defaults is false and an existing timesheet is edited, the customer
    	// and project task fields are always shown; otherwise the settings decide
		boolean bRespectDefaults = true;
		// When adding new, or when ta_respect_new_defaults is on, the settings below decide
		// whether the customer and project task fields appear.
		if(!AppSettings.getBoolFlag("ta_respect_new_defaults") && !isAddingNew())
		{
			bRespectDefaults = false;
		}

		boolean showCustomerProject = true;
		if(bRespectDefaults)
		{
			showCustomerProject = AppSettings.getBoolFlag("ta_use_customer_project_default");
		}

		if(getField(FormData.CLIENT_PROJECT_FIELD) == null)
		{
			formField = new FormFieldCustomProject(this, FormData.CLIENT_PROJECT_FIELD);
			addField(formField);
		}

    	if(getField(FormData.CLIENT_FIELD) == null &&
    			showCustomerProject)
    	{
    		formField = new FormFieldDBRecord(this, FormData.CLIENT_FIELD, "customer_project_cust", "Default " + AppSettings.getTerm("Customer"), new CustomerDb());
    		addField(formField);
    	}

    	if(getField(FormData.PROJECT_FIELD) == null)
    	{
    		formField = new FormFieldDBRecord(this, FormData.PROJECT_FIELD, "customer_project_proj", "Default " + AppSettings.getTerm("Project"), new ProjectDb());
    		addField(formField);
    	}

    	boolean showProjectTask;

    	if(bRespectDefaults)
		{
			showProjectTask = settings.isTA_ShowProjectTask();
		}
		else {
			showProjectTask = true; //If ta_respect_new_defaults is not set we use the regular logic.
		}
    	if(getField(FormData.PROJECT_TASK_FIELD) == null &&
    			showProjectTask)
    	{
    		formField = new FormFieldDBRecord(this, FormData.PROJECT_TASK_FIELD, "_project_task_id", "Default " + AppSettings.getTerm("Project_task"), new ProjecttaskDb());
    		addField(formField);
    	}
    	
    	if(getField(CLIENT_PROJECT_TASK_ROW) == null)
    	{
    		formField = new FormFieldCustomProjectTask(this, CLIENT_PROJECT_TASK_ROW);
    		addField(formField);
    	}
    	
    	if(getField(DEFAULT_TIME_TYPE_ROW) == null)
    	{
    		String desc = "Default " + AppSettings.getTerm("Timetype");
	    	formField = new FormFieldDBRecord(this, DEFAULT_TIME_TYPE_ROW, "timetype", desc, new TimetypeDb());
    		addField(formField);
    	}
    	
    	if(getField(DEFAULT_ACTIVITY_ROW) == null)
    	{
    		String desc = "Default " + AppSettings.getTerm("Category");
			formField = new FormFieldDBRecord(this, DEFAULT_ACTIVITY_ROW, "category", desc, new CategoryDb());
    		addField(formField);
    	}
    	
    	if(getField(DEFAULT_PAYROLL_TYPE_ROW) == null)
    	{
    		String desc = "Default " + AppSettings.getTerm("Payroll_type");
			formField = new FormFieldDBRecord(this, DEFAULT_PAYROLL_TYPE_ROW, "payroll_type", desc, new PayrolltypeDb());
    		addField(formField);
    	}
    	    	
    	if(getField(NOTES_ROW) == null)
    	{
			formField = new FormField(this, NOTES_ROW, "notes", "Notes");
    		addField(formField);
    	}
    	
    	if(getField(SOURCE_TIMESHEET_ROW) == null){
    		formField = new FormField(this, SOURCE_TIMESHEET_ROW, "duplicate","Duplicate");
			addField(formField);
		}
    	
    	if(getField(CHANGE_HOURS_ROW) == null){
    		formField = new FormField(this, CHANGE_HOURS_ROW, "change_hours","Change hours");
			addField(formField);
		}
    	
    	updateCustomFields();
	}

	public int getTimesheetId() {
		return _timesheetData.getId();
	}
    
	/**
	 * The base processing must succeed first, or nothing is sent. An add for a record that already
	 * has a web ID is sent as a modify, so only first uploads take the overlap-pairing path.
	 */
	@Override
	public boolean processForm(oaAction operation) throws OAParserException
	{
		if(!super.processForm(operation))
		{
			return false;
		}
		boolean result = false;

		Connector con = new Connector();
		boolean had_webid = this.hasWebId();
		TimesheetDb lone_overlapping_timesheet = null;

		//An add for a timesheet that already has a web id is sent as a modify
		if (operation == oaAction.oaAdd && had_webid)
		{
			operation = oaAction.oaModify;
		}

        switch(operation){
            case oaAdd:
            case oaModify:
                HashMap<String, Boolean> excludeFields = new HashMap<String, Boolean>();

                // With auto-naming on, the name is left out of the upload.
                if(AppSettings.getInstance().shouldAutonameTimesheet())
                {
                    excludeFields.put("name", true);
                }

				//If it is currently an overlapping timesheet
				boolean is_overlapping = this.isTimesheetOverlapping();
				boolean overlapsOtherTimesheet = this.overlapsOtherTimesheetsDateRange();

				// The "U" marker is left out of the upload.
				if (_timesheetData.getStart_end_month_ts() != null && _timesheetData.getStart_end_month_ts().equals("U"))
				{
					excludeFields.put("start_end_month_ts", true);
				}
                if (is_overlapping && operation == oaAction.oaAdd)
                {
					//If this timesheet overlaps with another one, look for
                    //a lone timesheet that we need to match it to
                    if (overlapsOtherTimesheet)
                    {
						lone_overlapping_timesheet = this.findLoneOverlappingTimesheet(_timesheetData);

						if (lone_overlapping_timesheet != null) {
							// The new sheet takes the marker opposite to its partner's: a partner
							// marked "S" makes this one "E", and any other partner marker makes it
							// "S". Its associated ID becomes the partner's web ID.
							_timesheetData.setStart_end_month_ts(lone_overlapping_timesheet.getStart_end_month_ts().equals("S") ? "E" : "S");
							_timesheetData.setAssociated_tmid(lone_overlapping_timesheet.getWebid());
                        }
                    }

                    // Without a partner timesheet and without a marker, default the marker to "E"
                    if (StringUtils.isEmpty(_timesheetData.getStart_end_month_ts()) && lone_overlapping_timesheet == null)
                    {
                        _timesheetData.setStart_end_month_ts("E");
                    }
                }

                result = con.updateRecord(_timesheetData, _customFieldHelper, null, excludeFields);

				List<TaskDb> clonedTaskStartMonth = null;
				if(result)
				{
					// To be able work with the data in the timesheet you have to reload it!!!
					_timesheetData = (TimesheetDb) DbHelper.getInstance().getRecordWithId(_timesheetData.getClass(), _timesheetData.getId());

					//If this is a timesheet that has to be split, separate the task for the new month timesheet
					clonedTaskStartMonth = this.splitTaskBetweenDevidedTimesheets();
					if(_timesheetData != null)
					{
					    setTimesheetData(_timesheetData);
					}

					result = processClonedTasks(con, _timesheetData, _clonedTaskList);

                    //If there is a timesheet to be associated than perform that here
                    if (is_overlapping && overlapsOtherTimesheet && lone_overlapping_timesheet != null)
                    {
                        // The partner is updated to point back at this sheet's web ID and is
                        // re-sent only when the cloned-task step succeeded, because of the &&
                        // short-circuit.
                        lone_overlapping_timesheet.setAssociated_tmid(_timesheetData.getWebid());
						//if this timesheet successfully synced, than we can sync the other one
						if (result && con.updateRecord(lone_overlapping_timesheet, _customFieldHelper, null, null))
						{
							result = true;
						}
						else
						{
							result = false;
						}
                    }
				} 

				//An overlapping add without a partner timesheet needs its partner created on the server
				if (result && operation == oaAction.oaAdd && is_overlapping && lone_overlapping_timesheet == null) {
					result = this.createOverlappingTimesheets(clonedTaskStartMonth);
				}

                break;
            case oaDelete:
				// The local record is deleted only after the server delete succeeds.
				ArrayList<EntityTranDb> del = new ArrayList<EntityTranDb>();
				del.add(_timesheetData);
                result = con.deleteRecords(del);
                if (result) {
					_timesheetData.delete();
                }
                break;
        }

		return result;
	}

	/**
	 * True only when ta_force_month_split and ta_auto_create_overlap are both on and the start and
	 * end months differ. For example, a sheet from Jan 29 to Feb 4 gives months 0 and 1, so it
	 * counts as overlapping.
	 */
	public boolean isTimesheetOverlapping()
	{
		boolean overlappingTs = false;
		Date starts = null;
		Date ends = null;
		if(_timesheetData != null)
		{
			starts = _timesheetData.getStarts();
			ends = _timesheetData.getEnds();
		}

		//If this a valid timesheet
		if(starts != null && ends != null)
		{
			if (AppSettings.getBoolFlag("ta_force_month_split") && AppSettings.getBoolFlag("ta_auto_create_overlap"))
			{
				//If the month has changed
				if (starts.getMonth() != ends.getMonth())
				{
					overlappingTs = true;
				}
			}
		}
		return overlappingTs;
	}
	
	/******************************************************************
	 * 
	 * @param con:Connector, timesheet: TimesheetDb
	 * @return boolean
	 * @throws OAParserException 
	 *****************************************************************/
	protected boolean processClonedTasks(Connector con, TimesheetDb timesheetData, List<TaskDb> clonedTaskList) throws OAParserException
	{
		// Runs only when this form has a clone list; the list that is actually filtered and
		// uploaded is the argument. Tasks outside the range are dropped first so they are not
		// counted as zeroed; the task IDs are set to the web ID, hours are zeroed, and then the
		// upload happens. The out-of-range error is shown only when the upload succeeds.
		boolean result = true;
		if(_clonedTaskList != null && _timesheetData != null)
		{
			//Remove all cloned tasks outside the timesheet date range
			this.removeClonedTasksOutsideTheTimesheetDateRange(clonedTaskList, timesheetData);
			
			//cloned task timesheetIds are set to the timesheet's web id
			updateClonedTasksTimesheetId(clonedTaskList,timesheetData);
			
			int outOfRangeTasksNum = setZeroHoursToClonedTasksOutOfProjectTaskAssignmentRange(clonedTaskList);

			result = con.updateRecords(clonedTaskList, null);
			// The total is recalculated after the upload whether or not the upload succeeded.
			timesheetData.recalculateTotal();

			if(result&&outOfRangeTasksNum>0)
			{
				setErrorOutOfRangeTasks(outOfRangeTasksNum);
			}
		}
		return result;
	}

	/******************************************************************
	 *
	 * @return List<TaskDb>
	 *****************************************************************/
	public List<TaskDb> splitTaskBetweenDevidedTimesheets()
	{
		// Returns null when the sheet does not overlap or there is no clone list; otherwise it
		// returns the tasks whose month equals the end month, which may be an empty list. Those
		// tasks are removed from _clonedTaskList through the iterator. With a sheet from Jan 29 to
		// Feb 4, a task on Feb 2 is moved out and a task on Jan 30 stays.
		List<TaskDb> clonedTaskStartMonth = null;

		//If this a timesheet that has to be split
		if (this.isTimesheetOverlapping() && _clonedTaskList != null) {
			clonedTaskStartMonth = new ArrayList<TaskDb>();
			Iterator<TaskDb> it = _clonedTaskList.iterator();
			while (it.hasNext())
			{
				TaskDb taskDb = it.next();
				boolean isPartStartMonth = taskDb.getDate().getMonth() == _timesheetData.getEnds().getMonth();

				//If this entry is in the month the timesheet ends in, take it out and put it in its own array
				if (isPartStartMonth)
				{
					clonedTaskStartMonth.add(taskDb);
					it.remove();
				}
			}
		}
		return clonedTaskStartMonth;
	}

	/******************************************************************
	 * 
	 * @param clonedTaskList List<TaskDb>, TimesheetDb timesheetData
	 * @return void
	 *****************************************************************/
	public void removeClonedTasksOutsideTheTimesheetDateRange(List<TaskDb> clonedTaskList, TimesheetDb timesheetData) {
		// A task is dropped only if its date is strictly before the start or strictly after the
		// end, so tasks on the boundary dates are kept.
		Iterator<TaskDb> it = clonedTaskList.iterator();
		while (it.hasNext())
		{
			TaskDb taskDb = it.next();
			boolean isTaskOutsideTimesheetRange = taskDb.getDate().before(timesheetData.getStarts()) ||
					taskDb.getDate().after(timesheetData.getEnds());
			if(isTaskOutsideTimesheetRange)
			{
				it.remove();
			}
		}
	}

	/******************************************************************
	 *
	 * @param clonedTaskList List<TaskDb>
	 * @return int - number of tasks that were duplicated with zero hours
	 *****************************************************************/
	public int setZeroHoursToClonedTasksOutOfProjectTaskAssignmentRange(List<TaskDb> clonedTaskList){
		// Out-of-range tasks are kept but get zero hours, minutes and decimal hours; the returned
		// count drives the message in setErrorOutOfRangeTasks.
		int outOfRangeTasksNum = 0;
		for(TaskDb taskDb : clonedTaskList)
		{
			// The row is wrapped as a Task entity so the project task assignment range check can
			// run on it.
			Task task = (Task) Entity.EntityFactory(taskDb);
			if(!task.isTaskWithinTheProjectTaskAssignmentRange())
			{
				taskDb.setHours(0);
				taskDb.setMinutes(0);
				taskDb.setDecimal_hours(0.0);
				outOfRangeTasksNum++;
			}
		}
		return outOfRangeTasksNum;
	}

	/******************************************************************
	 * 
	 * @param timesheetData TimesheetDb 
	 *****************************************************************/
	private void updateClonedTasksTimesheetId(List<TaskDb> clonedTaskList,TimesheetDb timesheetData)
	{
		// Tasks link to the timesheet's web ID, not its local ID, so this runs after the timesheet
		// has been uploaded and reloaded.
		for(TaskDb taskDb : clonedTaskList)
		{
			taskDb.setTimesheetid(timesheetData.getWebid());
		}
	}

	private void setErrorOutOfRangeTasks(int outOfRangeTasksNum){
		// The plural term is used only when the count is above one; Locale.US fixes how the number
		// is formatted. Error code 1 is set on the clone-from field.
		String message = String.format(Locale.US, "Hours for %d %s were not duplicated due to being outside of the required %s date range.",
				outOfRangeTasksNum, outOfRangeTasksNum > 1 ? AppSettings.getTerm("timeentrys") : AppSettings.getTerm("timeentry"),AppSettings.getTerm("project_task_assign"));
		FormField clonedFromField = this.getField(CLONE_FROM_ROW);
		clonedFromField.setError(1, message);
	}
	
	/******************************************************************
	 * 
	 * @param delta long - difference between the
	 * previously cloned timesheets and the new one
	 *****************************************************************/
	public void updateClonedTasksDateByOffset(long delta)
	{
		// Each cloned task's date is moved by delta through TaskDb.calculateTaskDateWithDelta;
		// with no clone list nothing happens.
		if(_clonedTaskList != null)
		{
			for(TaskDb taskDb : _clonedTaskList)
			{
				Date newTaskDate = TaskDb.calculateTaskDateWithDelta(taskDb.getDate(), delta);
				taskDb.setDate(newTaskDate);
			}
		}
	}

    /**
     * Reloads the record by local ID; when there is no saved record, or the database returns none,
     * the status is cleared instead.
     */
    @Override
    public void reloadData()
    {
		TimesheetDb timesheetData = null;
		DbHelper db = DbHelper.getInstance();
		if(db != null)
		{
			if(_timesheetData != null && _timesheetData.getId() > 0)
			{
				timesheetData = (TimesheetDb) db.getRecordWithId(TimesheetDb.class, _timesheetData.getId());
			}
		}

		if(timesheetData != null)
		{
			this.setTimesheetData(timesheetData);
		}
		else this.resetStatus();
    }

	public void resetStatus() {
		this._timesheetData.setStatus(null);
	}
	
	//Creates the partner timesheet for a timesheet that spans two months
	public boolean createOverlappingTimesheets(List<TaskDb> clonedTaskStartMonth) throws OAParserException {

		// Builds the partner for a sheet that spans two months. The copy gets IDs of zero so that
		// saving creates a new row, and it takes the opposite marker: "E" becomes "S", "S" becomes
		// "E", and any other marker gives "fail".
		Connector con = new Connector();

		TimesheetDb sheet1 = _timesheetData;
		TimesheetDb sheet2 = TimesheetDb.createInstance(new Timesheet(sheet1));
		//clear the ids of sheet2 so it is saved as a new record
		sheet2.setId(0);
		sheet2.setWebid(0);
		sheet2.setStart_end_month_ts(sheet1.getStart_end_month_ts().equals("E")?"S": sheet1.getStart_end_month_ts().equals("S") ? "E" : "fail");
		sheet2.setSyncStatus(eSyncStatus.oatSyncDummy);
		sheet2.save();

		// Both sheets store each other's local ID and are saved again before only the partner is
		// uploaded.
		sheet1.setP_associated_tm_cntr(sheet2.getId());
		sheet2.setP_associated_tm_cntr(sheet1.getId());
		sheet1.save();
		sheet2.save();
		//send the new timesheet to the server
		boolean result = con.updateRecord(sheet2, _customFieldHelper, null, null);
		// Reload both timesheets from the db
		sheet1 = (TimesheetDb) DbHelper.getInstance().getRecordWithId(sheet1.getClass(), sheet1.getId());
		// Both sheets are reloaded so the check below sees the web IDs the database now holds; the
		// step succeeds only if both have one.
		sheet2 = (TimesheetDb) DbHelper.getInstance().getRecordWithId(sheet2.getClass(), sheet2.getId());

		//Both timesheets need a web id
		if(result && sheet1.getWebid()>0 && sheet2.getWebid()>0)
			result = true;
		else
			result = false;

		//If the timesheet get created must now be updated with an associated timesheet
		if (result)
		{
			// The web IDs are exchanged as strings and both sheets are sent again. The && means
			// the partner is not sent if the first update fails.
			sheet1.setAssociated_tmid(sheet2.getWebid() + "");
			sheet2.setAssociated_tmid(sheet1.getWebid() + "");

			//Update both timesheets
			if(con.updateRecord(sheet1, _customFieldHelper, null, null) && con.updateRecord(sheet2, _customFieldHelper, null, null))
				result = true;
			else
				result = false;
		}

		//If the save was all good
		if(result)
		{
			// The partner is reloaded after its update, then the end-month tasks taken out in
			// splitTaskBetweenDevidedTimesheets are attached to it.
			sheet2 = (TimesheetDb) DbHelper.getInstance().getRecordWithId(sheet2.getClass(), sheet2.getId());
			result = this.processClonedTasks(con,  sheet2, clonedTaskStartMonth);
		}

		return result;
	}

	
	/******************************************************************
	 * 
	 * @return boolean
	 * True if has a valid Web ID else false
	 *****************************************************************/
	public boolean hasWebId()
	{
		// A web ID of zero means the record has never been stored on the server.
		return _timesheetData.getWebid() == 0 ? false : true;
	}

	/******************************************************************
	 * 
	 * @return TimesheetDb
	 * A marked timesheet in the date range without a partner, or null
	 *****************************************************************/
	private TimesheetDb findLoneOverlappingTimesheet(TimesheetDb timesheetData)
	{
		// Returns the first local timesheet in this date range that is marked "S" or "E" and has
		// no partner, meaning its associated ID is not positive or matches no local record by web
		// ID. It returns null when there is none.
		List<TimesheetDb> timesheets_in_range = DbHelper.getInstance().getTimesheetsInDateRange(timesheetData.getStarts(), timesheetData.getEnds());
		if (timesheets_in_range != null)
		{
			for (TimesheetDb db : timesheets_in_range)
			{
				if ((db.getStart_end_month_ts().equals("S") || db.getStart_end_month_ts().equals("E")) && (db.getAssociated_tmid() <= 0 || DbHelper.getInstance().getRecordsWithWebId(db.getClass(), db.getAssociated_tmid()) == null))
				{
					return db;
				}
			}
		}

		return null;
	}
}
