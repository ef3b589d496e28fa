/*
 * Backs the time-entry edit form with a TaskDb record, so that every field read or write goes
 * straight to that record and then to the generic FormData base. The constructor either loads an
 * existing entry or saves a placeholder copied from the parent timesheet's defaults. It then
 * builds the custom fields and calls setTaskData, which rebuilds the field list through
 * updateFields. Named rows such as time, date, description and notes use explicit switch cases;
 * other int and text rows reach TaskDb getters and setters through reflection, using the names in
 * _fieldsIndexToDBNameMap. validate checks the record against timesheet, settings and project
 * rules, and processForm sends it through Connector and refreshes the local copy.
 */
package com.brivania.java.android.form;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.app.CPTController;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.db.CategoryDb;
import com.brivania.java.android.db.CustomerDb;
import com.brivania.java.android.db.DataNotAvailableException;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.JobcodeDb;
import com.brivania.java.android.db.PayrolltypeDb;
import com.brivania.java.android.db.ProjectDb;
import com.brivania.java.android.db.ProjecttaskDb;
import com.brivania.java.android.db.TaskDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.db.TimetypeDb;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.utils.Util;
import com.brivania.rwjsdk.Entity;
import com.brivania.rwjsdk.OAParser;
import com.brivania.rwjsdk.OAParserException;
import com.brivania.rwjsdk.Task;

import java.lang.reflect.Method;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * FormDataTask is class containing data and behavior for the task entity form. Full set of fields for field forms
 * can be found here.
 * 
 * 
 */
public class FormDataTask extends FormData {

	/**
	 * Time field
	 */
	public static final int TIME_ROW = 0;

	/**
	 * Date field
	 */
	public static final int DATE_ROW = 1;

	/**
	 * Customer, Project and Project Task field
	 */
	public static final int CLIENT_PROJECT_TASK_ROW = 2;

	/**
	 * TimeTypeID field
	 */
	public static final int TIME_TYPE_ROW = 3;

	/**
	 * CategoryID field
	 */
	public static final int ACTIVITY_ROW = 4;

	/**
	 * PayrollTypeID field
	 */
	public static final int PAYROLL_TYPE_ROW = 5;

	/**
	 * Description field
	 */
	public static final int DESCRIPTION_ROW = 6;

	/**
	 * Notes field
	 */
	public static final int NOTES_ROW = 7;

	/**
	 * Job Code ID field
	 */
	public static final int JOB_CODE = 8;

	/**
	 * The record being edited, also published as _mainRecord by setTaskData; most accessors below
	 * read it without a null check, so it must be set before they are called.
	 */
	private TaskDb _taskData;

	/**
	 * Creates the time entry form, either for a new time entry or for an existing one.
	 * 
	 * @param timesheetCId
	 *            Specifies the parent timesheet in which a new time entry will be inserted
	 * @param taskID
	 *            Specifies the ID of a time entry for which data needs to be retrieved from a database. If taskID is
	 *            0 a new time entry is created
	 * @param dateOfNewTask
	 *            the desired date of a new time entry, or null if no date is needed
	 * @throws DataNotAvailableException
	 *             if a time entry record with the specified ID does not exist
	 * @throws IllegalArgumentException
	 *             if taskID is less than 0 or if a new task is being created as a part of a timesheet with an ID that
	 *             is less than 1
	 */
	protected FormDataTask(int timesheetCId, int taskID, Date dateOfNewTask) throws DataNotAvailableException,
			IllegalArgumentException {
		// "edit_timeentry" is the form name that getFormName later passes to FormRulesHelper when
		// default values are looked up.
		super("edit_timeentry");

		TaskDb taskData = null;
		DbHelper db = DbHelper.getInstance();
		// Only 0 (new) and positive (existing) IDs are accepted, so the two branches below cover
		// every remaining case and taskData is non-null afterwards.
		if (taskID < 0) {
			throw new IllegalArgumentException("Time Entry ID is invalid.");
		}

		if (taskID == 0) {
			setIsAddingNew(true);
			// createNewTask saves a placeholder row, so even a new entry has a local ID before the
			// custom field helper is keyed on it.
			taskData = createNewTask(timesheetCId, dateOfNewTask);
		}
		else if (taskID > 0) {
			taskData = (TaskDb) db.getRecordWithId(TaskDb.class, taskID);
			if (taskData == null) {
				throw new DataNotAvailableException("Time entry with ID: " + taskID + " doesn't exist.");
			}
			// setTaskData later recomputes _addingNew from the sync status, so an existing row
			// still marked as a dummy counts as new again.
			setIsAddingNew(false);
		}
		// The custom field helper is created and filled before setTaskData, because setTaskData
		// runs updateFields, which ends with updateCustomFields.
		_customFieldHelper = new CustomFieldHelper(this, "Task", taskData.getId(), taskData, null);
		_customFieldHelper.populateCustomFields();
		setTaskData(taskData);
		// The index-to-column map is filled last; the reflective getters and setters only find
		// their TaskDb method once this map holds the field's column name.
		populateFieldsIndexToDBNameMap();
	}

	/**
	 * Swaps the backing record, marks the form as adding-new only when the record has the dummy
	 * sync status, and adds any field rows that are still missing.
	 */
	public void setTaskData(TaskDb taskData) {
		_taskData = taskData;
		_mainRecord = _taskData;

		if (_taskData != null) {
			_addingNew = (_taskData.getSyncStatus() == EntityTranDb.eSyncStatus.oatSyncDummy);
		}
		updateFields();
	}

	/**
	 * Builds a placeholder entry inside the given timesheet: the task stores both the timesheet's
	 * web ID and its local ID, and copies the timesheet's default customer, project, project task,
	 * time type, category and payroll type.
	 */
	protected TaskDb createNewTask(int timesheetCId, Date dateOfNewTask) throws IllegalArgumentException,
			DataNotAvailableException {
		DbHelper db = DbHelper.getInstance();
		// The timesheet ID is only checked here, so createFormForExistingTask can pass 0 without
		// tripping it.
		if (timesheetCId <= 0) {
			throw new IllegalArgumentException("Timesheet with ID: " + timesheetCId + " is invalid");
		}

		TimesheetDb timesheet = (TimesheetDb) db.getRecordWithId(TimesheetDb.class, timesheetCId);
		if (timesheet == null) {
			throw new DataNotAvailableException("Timesheet with ID: " + timesheetCId + " doesn't exist");
		}

		TaskDb task = new TaskDb();
		if (task == null) {
			new DataNotAvailableException("A new Time Entry could not be created.");
		}
		task.setTimesheetid(timesheet.getWebid());
		task.setTimesheetid_c(timesheet.getId());
		// A null date, or one at or before the epoch, leaves the task's date as TaskDb sets it by
		// default.
		if (dateOfNewTask != null && dateOfNewTask.getTime() > 0) {
			task.setDate(dateOfNewTask);
		}
		task.setCustomerid(timesheet.getDefault_customerid());
		task.setProjectid(timesheet.getDefault_projectid());
		task.setProjecttaskid(timesheet.getDefault_projecttaskid());
		task.setTimetypeid(timesheet.getDefault_timetypeid());
		task.setCategoryid(timesheet.getDefault_categoryid());
		task.setPayroll_typeid(timesheet.getDefault_payrolltypeid());
		task.setHours(0);
		task.setMinutes(0);
		task.setDescription("");
		// The dummy status marks the row as a placeholder not yet sent; setTaskData and
		// getSyncStatus rely on this status to tell new entries from existing ones.
		task.setSyncStatus(EntityTranDb.eSyncStatus.oatSyncDummy);
		// Saving gives the task its local ID, which the constructor passes on to the custom field
		// helper.
		task.save();

		return task;
	}

	/**
	 * Deletes the local row and drops the reference, after which getSyncStatus reports a dummy and
	 * the plain getters below cannot be used.
	 */
	public void deleteTaskData() {
		if (_taskData != null) {
			_taskData.delete();
			_taskData = null;
		}
	}

	/**
	 * Creates a copy of the task for save-and-create.
	 * 
	 * @return the ID of the newly created task.
	 */
	public int saveAndCreate() {
		// The copy is made from the current record; only the new copy's local ID is returned, and
		// this form keeps editing the original.
		TaskDb newTask = TaskDb.createCopyForSaveAndCreate(_taskData);
		return newTask.getId();
	}

	/**
	 * Passing taskID 0 selects the new-entry path in the constructor.
	 */
	public static FormDataTask createFormForNewTask(int timesheetCID, Date dateOfNewTask) {
		return new FormDataTask(timesheetCID, 0, dateOfNewTask);
	}

	/**
	 * The timesheet ID is unused on this path, since the record already names its timesheet.
	 */
	public static FormDataTask createFormForExistingTask(int taskCID) {
		return new FormDataTask(0, taskCID, null);
	}

	/**
	 * Each row ID maps to a TaskDb property name; the reflective accessors capitalise its first
	 * letter and add "get" or "set", so "customerid" becomes getCustomerid/setCustomerid.
	 */
	@Override
	protected void populateFieldsIndexToDBNameMap() {
		_fieldsIndexToDBNameMap.put(TIME_ROW, "decimal");
		_fieldsIndexToDBNameMap.put(DATE_ROW, "date");
		_fieldsIndexToDBNameMap.put(FormData.CLIENT_FIELD, "customerid");
		_fieldsIndexToDBNameMap.put(FormData.PROJECT_FIELD, "projectid");
		_fieldsIndexToDBNameMap.put(FormData.PROJECT_TASK_FIELD, "projecttaskid");
		// The combined row's value contains commas, so no method is found for it by reflection and
		// that lookup falls back to the base form's value.
		_fieldsIndexToDBNameMap.put(CLIENT_PROJECT_TASK_ROW, "customerid,projectid,projecttaskid");
		_fieldsIndexToDBNameMap.put(TIME_TYPE_ROW, "timetypeid");
		_fieldsIndexToDBNameMap.put(ACTIVITY_ROW, "categoryid");
		_fieldsIndexToDBNameMap.put(PAYROLL_TYPE_ROW, "payroll_typeid");
		_fieldsIndexToDBNameMap.put(DESCRIPTION_ROW, "description");
		_fieldsIndexToDBNameMap.put(NOTES_ROW, "notes");
		_fieldsIndexToDBNameMap.put(JOB_CODE, "job_codeid");
	}

	/**
	 * Maps row IDs to the names whose defaults FormRulesHelper supplies; the client and project
	 * rows share "cp_id" because one default holds both parts.
	 */
	protected void populateFieldsIndexToDefaultDBNameMap() {
		_fieldsIndexToDefaultDBNameMap.put(TIME_ROW, "total");
		_fieldsIndexToDefaultDBNameMap.put(DATE_ROW, "date");
		_fieldsIndexToDefaultDBNameMap.put(FormData.CLIENT_FIELD, "cp_id");
		_fieldsIndexToDefaultDBNameMap.put(FormData.PROJECT_FIELD, "cp_id");
		_fieldsIndexToDefaultDBNameMap.put(FormData.PROJECT_TASK_FIELD, "pt_id");
		_fieldsIndexToDefaultDBNameMap.put(TIME_TYPE_ROW, "timetype");
		_fieldsIndexToDefaultDBNameMap.put(ACTIVITY_ROW, "category_id");
		_fieldsIndexToDefaultDBNameMap.put(PAYROLL_TYPE_ROW, "payroll_type_id");
		_fieldsIndexToDefaultDBNameMap.put(DESCRIPTION_ROW, "description");
		_fieldsIndexToDefaultDBNameMap.put(NOTES_ROW, "notes");
		_fieldsIndexToDefaultDBNameMap.put(JOB_CODE, "job_code_id");
	}

	/**
	 * After the base defaults, walks every key of the default-name map and sends each row to a
	 * typed helper, which writes the parsed default into both _taskData and the field.
	 */
	@Override
	protected void setDefaultValues() {
		super.setDefaultValues();
		Iterator<Integer> hashMapIterator = _fieldsIndexToDefaultDBNameMap.keySet().iterator();
		while (hashMapIterator.hasNext()) {
			int fieldID = hashMapIterator.next();
			// getField may return null for a row that has not been created; each helper below does
			// nothing for a null field.
			FormField field = getField(fieldID);
			switch (fieldID) {
				case TIME_ROW:
					setDefaultTimeValue(field);
					break;
				case DATE_ROW:
					setDefaultDateValue(field);
					break;
				case FormData.CLIENT_FIELD:
				case FormData.PROJECT_FIELD:
				case FormData.PROJECT_TASK_FIELD:
					// here we are processing when "CLIENT - PROJECT - TASK" row is loaded
					setDefaultIntValue(field);
					break;
				case TIME_TYPE_ROW:
					setDefaultIntValue(field);
					break;
				case ACTIVITY_ROW:
					setDefaultIntValue(field);
					break;
				case PAYROLL_TYPE_ROW:
					setDefaultIntValue(field);
					break;
				case DESCRIPTION_ROW:
					setDefaultTextValue(field);
					break;
				case NOTES_ROW:
					setDefaultTextValue(field);
					break;
				// setDefaultIntValue has no JOB_CODE branch, so a job code default leaves the
				// record unchanged.
				case JOB_CODE:
					// here we are processing when "JOB_CODE" row is loaded
					setDefaultIntValue(field);
					break;
			}
		}
	}

	/**
	 * Parses a decimal-hours default into whole hours and minutes: "2.25" gives 2 h and round(0.25
	 * * 60) = 15 min, and "-1.5" gives -1 h and -30 min because both parts carry the sign.
	 */
	protected void setDefaultTimeValue(FormField field) {
		if (field != null) {
			String defaultValue = FormRulesHelper.getFieldDefaultValue(getFormName(),
					getFieldDefaultName(field.getFieldID()));

			// An empty default leaves the time as it is; the check also makes substring(0, 1)
			// below safe.
			if (false == defaultValue.isEmpty()) {
				if (_taskData != null) {
					boolean isNegative = false;
					if (defaultValue.substring(0, 1).compareTo("-") == 0) {
						isNegative = true;
						defaultValue = defaultValue.substring(1);
					}

					// The -1 limit keeps a trailing empty part, so "3." gives ["3", ""] and
					// parsing "0." then throws NumberFormatException.
					String[] fields = defaultValue.split("\\.", -1);
					int hours, minutes;
					try {
						// Only an array index error is caught here; a non-numeric part throws
						// NumberFormatException to the caller.
						hours = Integer.valueOf(fields[0]);
						minutes = fields.length > 1 ? Math.round(Float.parseFloat("0." + fields[1]) * 60) : 0;
						if(isNegative)
						{
						    hours *= -1;
						    minutes *= -1;
						}
					}
					catch (ArrayIndexOutOfBoundsException e) {
						return;
					}

					switch (field.getFieldID()) {
						case TIME_ROW:
							_taskData.setHours(hours);
							_taskData.setMinutes(minutes);
							break;
					}
				}
			}
		}
	}

	/**
	 * Writes an integer default for the client, project, project task, time type, category or
	 * payroll rows into _taskData and into the field's base value.
	 */
	private void setDefaultIntValue(FormField field) {
		if (field != null) {
			String defaultValue = FormRulesHelper.getFieldDefaultValue(getFormName(),
					getFieldDefaultName(field.getFieldID()));

			if (false == defaultValue.isEmpty()) {
				if (_taskData != null) {
					String[] fields;
					switch (field.getFieldID()) {
						case FormData.CLIENT_FIELD:
							// The shared "cp_id" default is split on ":" into customer and project
							// parts; "12:34" sets customer 12 here and project 34 in the next
							// case.
							fields = defaultValue.split(":", -1);
							try {
								// An empty customer part, as in ":34", leaves the customer
								// untouched while the project row can still take 34.
								if (!fields[0].isEmpty()) {
									int intValue = Integer.valueOf(fields[0]);
									_taskData.setCustomerid(intValue);
									super.setIntValue(field.getFieldID(), intValue);
								}
							}
							catch (ArrayIndexOutOfBoundsException e) {}
							break;
						case FormData.PROJECT_FIELD:
							try {
								fields = defaultValue.split(":", -1);
								// A default without ":" has no second part; the array error is
								// caught and the project stays unchanged.
								if (!fields[1].isEmpty()) {
									int intValue = Integer.valueOf(fields[1]);
									_taskData.setProjectid(intValue);
									super.setIntValue(field.getFieldID(), intValue);
								}
							}
							catch (ArrayIndexOutOfBoundsException e) {}
							break;
						case FormData.PROJECT_TASK_FIELD:
							// Unlike the client and project rows, the remaining rows parse the
							// whole default, so a non-numeric value throws NumberFormatException.
							int intValue = Integer.valueOf(defaultValue);
							_taskData.setProjecttaskid(intValue);
							super.setIntValue(field.getFieldID(), intValue);
							break;
						case TIME_TYPE_ROW:
							intValue = Integer.valueOf(defaultValue);
							_taskData.setTimetypeid(intValue);
							super.setIntValue(field.getFieldID(), intValue);
							break;
						case ACTIVITY_ROW:
							intValue = Integer.valueOf(defaultValue);
							_taskData.setCategoryid(intValue);
							super.setIntValue(field.getFieldID(), intValue);
							break;
						case PAYROLL_TYPE_ROW:
							intValue = Integer.valueOf(defaultValue);
							_taskData.setPayroll_typeid(intValue);
							super.setIntValue(field.getFieldID(), intValue);
							break;
					}
				}
			}
		}
	}

	/**
	 * Always reports that the dialog result changed nothing on this form.
	 */
	public boolean updateDataOnDialogResult(int fieldID, DialogResult dialogResult) {
		return false;
	}

	@Override
	public EntityTranDb.eSyncStatus getSyncStatus() {
		// Without a record the form reports the dummy status, the same status a brand-new
		// placeholder has.
		return _taskData != null ? _taskData.getSyncStatus() : EntityTranDb.eSyncStatus.oatSyncDummy;
	}

	@Override
	public String getFilterStatusStr() {
		// Empty when the entry has no parent timesheet; otherwise the parent timesheet's status
		// string.
		String status = "";
		TimesheetDb timesheet = getParentTimesheet();
		if (timesheet != null) {
			status = timesheet.getStatus();
		}
		return status;
	}

	/**
	 * Gets the parent timesheet of this task
	 */
	public TimesheetDb getParentTimesheet() {

		// Looks the timesheet up by the local ID held in timesheetid_c, not by the web ID, and
		// returns null when that ID is 0 or less or no row matches.
		TimesheetDb timesheetDb = null;// default return value
		if (_taskData != null) {

			int timesheetId = _taskData.getTimesheetid_c();
			if (timesheetId > 0) {
				timesheetDb = (TimesheetDb) DbHelper.getInstance().getRecordWithId(TimesheetDb.class, timesheetId);
			}
		}
		return timesheetDb;
	}

	/**
	 * @return the decimal_hours
	 */
	public double getDecimal_hours() {
		// These pass-through getters dereference _taskData directly, so they throw
		// NullPointerException once deleteTaskData has cleared it.
		return _taskData.getDecimal_hours();
	}

	/**
	 * @return the hours
	 */
	public double getHours() {
		return _taskData.getHours();
	}

	/**
	 * Gets the minute portion of the time entry value
	 * 
	 * @return minutes
	 */
	public int getMinutes() {
		return _taskData.getMinutes();
	}

	/**
	 * @return the payroll_typid
	 */
	public int getPayroll_typeid() {
		return _taskData.getPayroll_typeid();
	}

	/**
	 * @return the projecttask
	 */
	public int getProjecttaskid() {
		return _taskData.getProjecttaskid();
	}

	/**
	 * @return the project
	 */
	public int getProjectid() {
		return _taskData.getProjectid();
	}

	/**
	 * @return the timetype
	 */
	public int getTimetypeid() {
		return _taskData.getTimetypeid();
	}
	
	/**
	 * @return the category
	 */
	public int getCategoryid() {
		return _taskData.getCategoryid();
	}
	
	/**
	 * @return the job code
	 */
	public int getJobcodeid() {
		return _taskData.getJob_codeid();
	}

	@Override
	public boolean processForm(OAParser.oaAction operation) throws OAParserException {
		// The base form's processing must succeed first; if it fails nothing is sent and the
		// result is false.
		if (!super.processForm(operation)) {
			return false;
		}

		boolean results = false;
		Connector con = new Connector();
		switch (operation) {
			case oaAdd:
			case oaModify:
				// Sends the record together with its custom fields; on success the saved row is
				// read back by its local ID, because the server update can change stored values.
				results = con.updateRecord(_taskData, _customFieldHelper, null, null);
				if (results) {
					// Reload the saved task.
					_taskData = (TaskDb) DbHelper.getInstance()
							.getRecordWithId(_taskData.getClass(), _taskData.getId());
					if (_taskData != null) {
						// Reapplying the reloaded row refreshes _mainRecord, the adding-new flag
						// and the field set.
						setTaskData(_taskData);
					}
					// recalculate the total of the parent timesheet.
					TimesheetDb timesheet = getParentTimesheet();
					if (timesheet != null) {
						// The parent total is recalculated after each successful save, because the
						// entry's hours feed into that total.
						timesheet.recalculateTotal();
					}
				}
				break;

			case oaDelete:
				ArrayList<com.brivania.java.android.db.EntityTranDb> del = new ArrayList<com.brivania.java.android.db.EntityTranDb>();
				del.add(_taskData);
				// The local row is deleted only once the Connector reports the delete succeeded,
				// so a failed request leaves the entry in place.
				results = con.deleteRecords(del);
				if (results && _taskData != null) {
					_taskData.delete();
				}
				break;

			default:
				break;
		}
		return results;
	}

	@Override
	public boolean validate() {
		// Every check below runs even after an earlier one fails, so each offending field gets its
		// own error message.
		prepareFieldsForValidation();
        boolean bRetVal = true;

        //Doesn't appear we use this str.
        StringBuilder str = new StringBuilder();

        FormField timeField = getField(TIME_ROW);
        FormField dateField = getField(DATE_ROW);
        FormField cptField = getField(CLIENT_PROJECT_TASK_ROW);
        FormField timeTypeField = getField(TIME_TYPE_ROW);
        FormField activityField = getField(ACTIVITY_ROW);
        FormField payrollField = getField(PAYROLL_TYPE_ROW);
        FormField descriptionField = getField(DESCRIPTION_ROW);
        FormField notesField = getField(NOTES_ROW);


        
        String msgText;

        // get the date of the parent timesheet and verify the date of the time entry
        // the time entry's date must be within the begin and end date of the timesheet
        TimesheetDb mainTimesheet = getParentTimesheet();

        // The range check runs only when the entry has a date and the timesheet has both bounds;
        // boundaries count as inside, since only strictly before the start or after the end fails.
        if ((_taskData.getDate() != null) && (mainTimesheet.getStarts() != null && mainTimesheet.getEnds() != null)) {

            if ((_taskData.getDate().before(mainTimesheet.getStarts()) || _taskData.getDate().after(mainTimesheet.getEnds()))) {
                DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
                String timesheetStarts = df.format(mainTimesheet.getStarts());
                String timesheetEnds = df.format(mainTimesheet.getEnds());
                msgText = String.format(
                        "The date of this %1$s is outside of %2$s date range\n%3$s - %4$s",
                        AppSettings.getTerm("timeentry"), AppSettings.getTerm("timesheet"), timesheetStarts,
                        timesheetEnds);
                dateField.setError(FormField.ERROR_BAD_VALUE, msgText);
                bRetVal = false;
            }
        }

        // check for the number of hours.
        if (_taskData.getHours() == 0 && _taskData.getMinutes() == 0) {
            msgText = String
                    .format(
                            "Time for %1$s cannot be 0.\n\nTo delete %2$s, return to the list view and select \"Delete %1$s\" from options menu.",
                            AppSettings.getTerm("timeentry"), AppSettings.getTerm("a_timeentry"),
                            AppSettings.getTerm("timeentry"));
            timeField.setError(FormField.ERROR_BAD_VALUE, msgText);
            bRetVal = false;
        }

        boolean bCustomerMissing = false;
        // A customer of 0 fails only when CPTController disallows an empty customer for
        // timesheets; the project test uses <= 0 and asks with the current customer.
        if (_taskData.getCustomerid() == 0) {
            if (!CPTController.isEmptySelectionOfCustomerAllowed(OpenAirApplication.TIMESHEET)) {
                bCustomerMissing = true;
            }
        }

        boolean bProjectMissing = false;
        if (_taskData.getProjectid() <= 0) {
            if (!CPTController.isEmptySelectionOfProjectAllowed(_taskData.getCustomerid(), OpenAirApplication.TIMESHEET))
                bProjectMissing = true;
        }

        // Missing customer and project are reported together on the combined row, for example
        // "Customer and Project missing. ...", using the terms from AppSettings.
        if (bCustomerMissing || bProjectMissing) {
            StringBuilder message = new StringBuilder();
            if (bCustomerMissing && bProjectMissing) {
                message.append(AppSettings.getTerm("Customer"));
                message.append(" and ");
                message.append(AppSettings.getTerm("Project"));
            } else if (bCustomerMissing) {
                message.append(AppSettings.getTerm("Customer"));
            } else if (bProjectMissing) {
                message.append(AppSettings.getTerm("Project"));
            }
            message.append(" missing. Required fields are marked by an asterisk.");

            cptField.setError(FormField.ERROR_MISSING_VALUE, message.toString());
            bRetVal = false;
        }


        /** Check that project task has a valid value in case the user has project tasks. */
        boolean bProjectTaskMissing = false;
        if (_taskData.getProjecttaskid() <= 0) {
            if (!CPTController.isEmptySelectionOfProjectTaskAllowed(_taskData.getProjectid(), OpenAirApplication.TIMESHEET))
                bProjectTaskMissing = true;
        }

        // This error is set on the same combined row, so it replaces any customer or project
        // message set above if setError keeps a single message.
        if (bProjectTaskMissing) {
            cptField.setError(FormField.ERROR_MISSING_VALUE,AppSettings.getTerm("Project_task") + " missing. Required fields are marked by an asterisk.");
            bRetVal = false;
        }


        if (AppSettings.getBoolFlag("require_ta_timetype")) {
            if (_taskData.getTimetypeid() == 0) {
                // A required time type counts as missing only when at least one time type exists
                // locally, so a user with none is not blocked.
                if (DbHelper.getInstance().getRecords(TimetypeDb.class).size() > 0) {
                    String missingField = AppSettings.getTerm("Timetype") + " missing. Required fields are marked by an asterisk.";
                    timeTypeField.setError(FormField.ERROR_MISSING_VALUE, missingField );
                    bRetVal = false;
                }
            }
        }

        if (AppSettings.getBoolFlag("require_ta_category")) {
            if (_taskData.getCategoryid() == 0) {
                if (DbHelper.getInstance().getRecords(CategoryDb.class).size() > 0) {
                    String missingField = AppSettings.getTerm("Category") + " missing. Required fields are marked by an asterisk.";
                    activityField.setError(FormField.ERROR_MISSING_VALUE,missingField );
                    bRetVal = false;
                }
            }
        }

        // When the description acts as the category, the description requirement is not enforced.
        if (AppSettings.getBoolFlag("require_ta_description") && !AppSettings.getBoolFlag("description_is_category")) {
            if (_taskData.getDescription() == null || _taskData.getDescription().length() == 0) {
                String missingField = "Description" + " missing. Required fields are marked by an asterisk.";
                descriptionField.setError(FormField.ERROR_MISSING_VALUE,missingField );
                bRetVal = false;
            }
        }

        if (AppSettings.getBoolFlag("require_ta_payroll_type")) {
            if (_taskData.getPayroll_typeid() == 0) {
                if (DbHelper.getInstance().getRecords(PayrolltypeDb.class).size() > 0) {
                    // A missing payroll type is only reported while the payroll field is visible.
                    if (payrollField.isVisible())
                    {
                        String missingField = AppSettings.getTerm("Payroll_type") + " missing. Required fields are marked by an asterisk.";
                        payrollField.setError(FormField.ERROR_MISSING_VALUE,missingField );
                        bRetVal = false;
                    }
                }
            }
        }

        // Notes are required according to the project's own setting, which setIntValue also
        // applies to the notes field when the project task changes.
        if(ProjectDb.notesRequiredOnTs(_taskData.getProjectid()))
        {
            if(notesField.isFieldEmpty())
            {
                String missingField = AppSettings.getTerm("Notes") + " missing. Required fields are marked by an asterisk.";
                notesField.setError(FormField.ERROR_MISSING_VALUE, missingField);
                bRetVal = false;
            }
        }

        // Runs only when this setting has any value; the entry is converted to an SDK Task to test
        // whether its date lies within the project task assignment period.
        if (AppSettings.getFlagValue("ta_custom_field_for_intersect_project_task_period") != null) {
            // intersection for assignment
            Task tmp = (Task) Entity.EntityFactory(_taskData);
            if (false == tmp.isTaskWithinTheProjectTaskAssignmentRange()) {

                String projTaskStart, projTaskFinish;
                // The project task is looked up by web ID only to show its calculated start and
                // finish; "NA" is shown when it is not stored locally.
                ProjecttaskDb ptDb = (ProjecttaskDb) DbHelper.getInstance().getRecordsWithWebId(ProjecttaskDb.class,  _taskData.getProjecttaskid());
                DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
                if (ptDb != null) {
                    projTaskStart = df.format(ptDb.getCalculated_starts());
                } else {
                    projTaskStart = "NA";
                }
                if (ptDb != null) {
                    projTaskFinish = df.format(ptDb.getCalculated_finishes());
                } else {
                    projTaskFinish = "NA";
                }
                msgText = String.format(
                        "%1$s is outside of the required %2$s date range %3$s - %4$s",
                        AppSettings.getTerm("Timeentry"), AppSettings.getTerm("project_task_assign"), projTaskStart, projTaskFinish);
                dateField.setError(FormField.ERROR_BAD_VALUE, msgText);
                bRetVal = false;
            }
        }


        // Short-circuit evaluation means the base validate runs only when every check above
        // passed.
        if (!bRetVal || !super.validate()) {
            bRetVal = false;
        } else {
            bRetVal = true;
        }
        return bRetVal;
	}

	/**
	 * Same as the two-argument overload, but the new entry keeps its default date.
	 */
	public static FormDataTask createFormForNewTask(int timesheetCID) {
		return new FormDataTask(timesheetCID, 0, null);
	}

	@Override
	public long getTimeValue(int fieldID) {

		// The base value is the fallback for every row except TIME_ROW.
		long retValue = super.getTimeValue(fieldID);

		if (_taskData != null) {
			switch (fieldID) {
				case FormDataTask.TIME_ROW:
					Double hours = _taskData.getHours();
					// Hours are split as text at the decimal point: stored hours 2 and minutes 30
					// give "2.0", so 2 whole hours and 0 extra minutes, and 30 * 60000 + 2 *
					// 3600000 = 9000000 ms.
					String[] timeArray = String.valueOf(hours).split("\\.");
					int hoursComplete = Integer.parseInt(timeArray[0]);
					int hoursPart = Integer.parseInt(timeArray[1]);
					int minutes = _taskData.getMinutes();
					minutes += hoursPart * 60;
					// Minutes above 60 carry into whole hours one hour at a time; exactly 60 is
					// kept as minutes.
					while(minutes > 60)
					{
						hoursComplete ++;
						minutes -= 60;
					}
					retValue = minutes * 60 * 1000;
					retValue += hoursComplete * 60 * 60 * 1000;
					break;
			}
		}
		return retValue;
	}

	@Override
	public void setTimeValue(int fieldID, Time timeValue, boolean negative) {
		if (_taskData != null) {
			switch (fieldID) {
				case FormDataTask.TIME_ROW:
					// Only the hour and minute parts of the Time are used; the sign comes from the
					// flag, so -1:30 is stored as -1 h and -30 min, matching what
					// setDefaultTimeValue writes.
					int nHours = timeValue.getHours();
					int nMinutes = timeValue.getMinutes();

                    // timeValue holds the absolute time, the sign is given by negative
                    if(negative)
                    {
                        nHours *= -1;
                       nMinutes *= -1;
                    }
					_taskData.setHours(nHours);
					_taskData.setMinutes(nMinutes);
					// Decimal hours are recomputed right away so getDecimal_hours matches the new
					// hours and minutes.
					_taskData.recalculateDecimalHours();
					break;
			}
		}
		super.setTimeValue(fieldID, timeValue, negative);
	}

	@Override
	public void setIntValue(int fieldID, int intValue) {
		if (_taskData != null) {
			switch (fieldID) {
				case TIME_TYPE_ROW:
					{
                        int timeTypeID = intValue;
                        // Filtering applies only to a positive selection and only when a limit
                        // setting is on; 0 always passes through unchanged.
                        if ((AppSettings.getBoolFlag("ta_timetype_limit_by_project_task") || AppSettings.getBoolFlag("ta_timetype_limit_by_project")) && timeTypeID > 0)
                        {
                            List<Integer> filterIDs = null;

                            // When both limits are on, the project task's filter takes precedence
                            // over the project's.
                            if(AppSettings.getBoolFlag("ta_timetype_limit_by_project_task"))
                            {
                                ProjecttaskDb task = null;
                                int id = _taskData.getProjecttaskid();
                                if(id > 0)
                                {
                                    // The project task ID on the entry is a web ID, so it is
                                    // resolved with getRecordsWithWebId.
                                    task = (ProjecttaskDb)DbHelper.getInstance().getRecordsWithWebId(ProjecttaskDb.class, id);
                                }

                                if(task != null)
                                {
                                    filterIDs = Util.stringsToIntegers(task.getTimetype_filter(), ",");
                                }
                            }
                            else if(AppSettings.getBoolFlag("ta_timetype_limit_by_project"))
                            {
                                ProjectDb project = null;
                                int id = _taskData.getProjectid();
                                if(id > 0)
                                {
                                    project = (ProjectDb)DbHelper.getInstance().getRecordsWithWebId(ProjectDb.class, id);
                                }

                                if(project != null)
                                {
                                    filterIDs = Util.stringsToIntegers(project.getTimetype_filter(), ",");
                                }
                            }

                            // With filter "3,7" a choice of 5 becomes 0; when no filter list is
                            // obtained the choice is kept.
                            if (filterIDs != null && !filterIDs.contains(timeTypeID))
                            {
                                timeTypeID = 0;
                            }
                        }

                        _taskData.setTimetypeid(timeTypeID);
					}
					break;
				case ACTIVITY_ROW:
					{
                        int activityID = intValue;
                        if(AppSettings.getBoolFlag("ta_category_limit_by_project") && activityID > 0)
                        {
                            List<Integer> filterIDs = null;
                            ProjectDb project = null;
                            int id = _taskData.getProjectid();
                            if(id > 0)
                            {
                                project = (ProjectDb)DbHelper.getInstance().getRecordsWithWebId(ProjectDb.class, id);
                            }

                            if(project != null)
                            {
                                filterIDs = Util.stringsToIntegers(project.getCategory_filter(), ",");
                            }

                            // Same rule as for time types: a category missing from the project's
                            // list is stored as 0.
                            if (filterIDs != null && !filterIDs.contains(activityID))
                            {
                                activityID = 0;
                            }
                        }

                        _taskData.setCategoryid(activityID);
					}
					break;
				case PAYROLL_TYPE_ROW:
					{
                        int payrollTypeID = intValue;

                        if(AppSettings.getBoolFlag("ta_payroll_type_limit_by_project") && payrollTypeID > 0)
                        {
                            List<Integer> filterIDs = null;

                            ProjectDb project = null;
                            int id = _taskData.getProjectid();
                            if(id > 0)
                            {
                                project = (ProjectDb)DbHelper.getInstance().getRecordsWithWebId(ProjectDb.class, id);
                            }

                            if(project != null)
                            {
                                filterIDs = Util.stringsToIntegers(project.getPayroll_type_filter(), ",");
                            }

                            // A payroll type missing from the project's list is stored as 0;
                            // without a project or filter the choice is kept.
                            if (filterIDs != null && !filterIDs.contains(payrollTypeID))
                            {
                                payrollTypeID = 0;
                            }
                        }

                        _taskData.setPayroll_typeid(payrollTypeID);
					}
					break;
                case FormData.PROJECT_TASK_FIELD:
                {


                        _taskData.setProjecttaskid(intValue);

                        // The notes requirement depends on the current project, so it is
                        // re-evaluated whenever the project task changes.
                        boolean notesRequired = ProjectDb.notesRequiredOnTs(getProjectid());

                        FormField notesField = getField(FormDataTask.NOTES_ROW);

                        // The notes flags are only changed when they differ from what the project
                        // requires, so the field is not touched needlessly.
                        if ( (notesRequired && notesField.isRequired() == false) || (notesRequired == false && notesField.isRequired()) )
                        {
                            notesField.setRequiredOffForm(notesRequired);
                            notesField.setRequiredByFormRules(notesRequired);
                        }
                }
                    break;
				default:
					// Other rows go through reflection: CLIENT_FIELD maps to "customerid" and so
					// calls setCustomerid(int); any lookup or call failure, including an unmapped
					// row, is caught and only the base form is updated.
					try {
						String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
						String methodName = internalFieldName.substring(0, 1).toUpperCase() + internalFieldName.substring(1);

						Method method = _taskData.getClass().getMethod("set" + methodName, new Class[] { int.class });
						method.invoke(_taskData, intValue);
					} catch (Exception e) {
						// fields without a matching int setter are ignored
					}
					break;
			}
		}
		// The base form is always updated too, even when _taskData is null.
		super.setIntValue(fieldID, intValue);
	}

	@Override
	public int getIntValue(int fieldID) {
		int retValue = super.getIntValue(fieldID);

		if (null != _taskData) {

			// DATE_ROW and the combined row fall into the reflective branch like any other row.
			switch (fieldID) {
				case DATE_ROW:
				case CLIENT_PROJECT_TASK_ROW:
				default:
					try {
						String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
						String methodName = internalFieldName.substring(0, 1).toUpperCase() + internalFieldName.substring(1);

						Method method = _taskData.getClass().getMethod("get" + methodName);
						Object retObject = method.invoke(_taskData);
						if (retObject != null) {
							// A getter that returns a non-Integer, such as getDate for DATE_ROW,
							// throws ClassCastException here; it is caught and the base value is
							// returned instead.
							retValue = (Integer) retObject;
						}
					} catch (Exception e) {
						// fields without a matching int getter are ignored
					}

					break;
			}
		}

		return retValue;
	}

	@Override
	public void setTextValue(int fieldID, String textValue) {
		if (_taskData != null) {

			switch (fieldID) {
				case DESCRIPTION_ROW:
					_taskData.setDescription(textValue);
					// Listeners are notified only for description and notes edits, not for values
					// set through the reflective branch.
					notifyOnDataChanged();
					break;
				case NOTES_ROW:
					_taskData.setNotes(textValue);
					notifyOnDataChanged();
					break;
				default:
					try {
						String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
						String methodName = internalFieldName.substring(0, 1).toUpperCase() + internalFieldName.substring(1);

						// The setter is found by the argument's runtime class; a null textValue
						// makes getClass throw, the catch absorbs it, and only the base form is
						// updated.
						Class<?>[] string_param = { textValue.getClass() };
						java.lang.reflect.Method method = _taskData.getClass().getMethod("set" + methodName, string_param);
						Object[] arglist = { textValue };
						method.invoke(_taskData, arglist);

					} catch (Exception e) {
						// fields without a matching String setter are ignored
					}
					break;
			}
		}
		super.setTextValue(fieldID, textValue);
	}

	@Override
	public String getTextValue(int fieldID) {
		String retValue = super.getTextValue(fieldID);

		if (null != _taskData) {
			switch (fieldID) {
				case DESCRIPTION_ROW:
					retValue = _taskData.getDescription();
					break;
				case NOTES_ROW:
					retValue = _taskData.getNotes();
					break;
				default:
					try {
						String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
						String methodName = internalFieldName.substring(0, 1).toUpperCase() + internalFieldName.substring(1);

						Method method = _taskData.getClass().getMethod("get" + methodName);
						Object retObject = method.invoke(_taskData);
						if (retObject != null) {
							// Any non-null property is returned as its toString form, so numeric
							// IDs come back as decimal strings.
							retValue = retObject.toString();
						}
					} catch (Exception e) {
						// fields without a matching getter are ignored
					}
					break;
			}
		}

		return retValue;
	}

	@Override
	public void setBoolValue(int fieldID, boolean boolValue) {}

	@Override
	public boolean getBoolValue(int fieldID) {
		return false;
	}

	@Override
	public void setDateValue(int fieldID, Date dateValue) {
		if (_taskData != null) {
			switch (fieldID) {
				// Only the date row is backed by the record; other date rows affect only the base
				// form.
				case DATE_ROW:
					_taskData.setDate(dateValue);
					break;
				default:
					break;
			}
		}
		super.setDateValue(fieldID, dateValue);
	}

	@Override
	public Date getDateValue(int fieldID) {
		// Without a record, or for other rows, the base form's date is returned.
		Date retValue = super.getDateValue(fieldID);

		if (_taskData != null) {
			switch (fieldID) {
				case DATE_ROW:
					retValue = _taskData.getDate();
					break;
				default:
					break;
			}
		}
		return retValue;
	}

	/**
	 * Creates the form fields that are not present yet and updates the custom fields
	 **/
    protected void updateFields()
	{
		// Each row is created only when absent, so calling this again from setTaskData adds no
		// duplicates and keeps existing rows as they are.
		if(getField(TIME_ROW) == null)
		{
			FormField formField = new FormFieldTime(this, TIME_ROW, "time", "Time");
			formField.setRequiredOffForm(true);
			formField.setRequiredByFormRules(true);
			addField(formField);
		}

		if(getField(DATE_ROW) == null)
		{
			FormField formField = new FormFieldDate(this, DATE_ROW, "date", "Date", SimpleDateFormat.getDateInstance(DateFormat.MEDIUM));
			formField.setRequiredOffForm(true);
			formField.setRequiredByFormRules(true);
			addField(formField);
		}

		if(getField(CLIENT_PROJECT_TASK_ROW) == null)
		{
			// The combined client/project/task row is added alongside the separate client, project
			// and project task rows created below.
			FormField formField = new FormFieldCustomProjectTask(this, CLIENT_PROJECT_TASK_ROW);
			addField(formField);
		}

        FormField customProjectField = getField(FormData.CLIENT_PROJECT_FIELD);
        if(customProjectField == null)
        {
        	FormField formField = new FormFieldCustomProject(this, FormData.CLIENT_PROJECT_FIELD);
        	addField(formField);
        }

        FormField customerField = getField(FormData.CLIENT_FIELD);
        if(customerField == null)
        {
        	FormField formField = new FormFieldDBRecord(this, FormData.CLIENT_FIELD, "customer_project_cust", AppSettings.getTerm("Customer"), new CustomerDb());
        	// The require_ta_cp setting makes both the customer and the project rows required.
        	if(AppSettings.getBoolFlag("require_ta_cp"))
        	{
        		formField.setRequiredOffForm(true);
				formField.setRequiredByFormRules(true);
        	}
        	addField(formField);
        }

        FormField projectField = getField(FormData.PROJECT_FIELD);
        if(projectField == null)
        {
        	FormField formField = new FormFieldDBRecord(this, FormData.PROJECT_FIELD, "customer_project_proj", AppSettings.getTerm("Project"), new ProjectDb());
        	if(AppSettings.getBoolFlag("require_ta_cp"))
        	{
        		formField.setRequiredOffForm(true);
				formField.setRequiredByFormRules(true);
        	}
        	addField(formField);
        }

        FormField projectTaskField = getField(FormData.PROJECT_TASK_FIELD);
        if(projectTaskField == null)
        {
        	FormField formField = new FormFieldDBRecord(this, FormData.PROJECT_TASK_FIELD, "_project_task_id", AppSettings.getTerm("Project_task"), new ProjecttaskDb());
        	if(AppSettings.getBoolFlag("require_ta_pt"))
        	{
        		formField.setRequiredOffForm(true);
				formField.setRequiredByFormRules(true);
        	}
        	addField(formField);
        }

        if(getField(FormDataTask.TIME_TYPE_ROW) == null)
        {
        	FormField formField = new FormFieldDBRecord(this, FormDataTask.TIME_TYPE_ROW, "timetype", AppSettings.getTerm("Timetype"), new TimetypeDb());
        	if(AppSettings.getBoolFlag("require_ta_timetype"))
        	{
        		formField.setRequiredOffForm(true);
				formField.setRequiredByFormRules(true);
        	}
        	addField(formField);
        }

        if(getField(FormDataTask.ACTIVITY_ROW) == null)
        {
        	FormField formField = new FormFieldDBRecord(this, FormDataTask.ACTIVITY_ROW, "activity", AppSettings.getTerm("Category"), new CategoryDb());
        	if(AppSettings.getBoolFlag("require_ta_category"))
        	{
        		formField.setRequiredOffForm(true);
				formField.setRequiredByFormRules(true);
        	}
        	addField(formField);
        }

        if(getField(FormDataTask.PAYROLL_TYPE_ROW) == null)
        {
        	FormField formField = new FormFieldDBRecord(this, FormDataTask.PAYROLL_TYPE_ROW, "payrolltype", AppSettings.getTerm("Payroll_type"), new PayrolltypeDb());
        	if(AppSettings.getBoolFlag("require_ta_payroll_type"))
        	{
        		formField.setRequiredOffForm(true);
				formField.setRequiredByFormRules(true);
        	}
        	// The visibility call is applied only when no payroll type is active.
        	if(PayrolltypeDb.getActiveCount() == 0)
        	{
        		formField.setVisible(true);
        		formField.setVisible(true);
        	}
        	addField(formField);
        }

        if(getField(FormDataTask.DESCRIPTION_ROW) == null)
        {
        	FormField formField = new FormField(this, FormDataTask.DESCRIPTION_ROW, "description", AppSettings.getTerm("Task_description"));
        	if(AppSettings.getBoolFlag("require_ta_description") && false == AppSettings.getBoolFlag("description_is_category"))
        	{
        		formField.setRequiredOffForm(true);
				formField.setRequiredByFormRules(true);
        	}
        	addField(formField);
        }

        if(getField(FormDataTask.NOTES_ROW) == null)
        {
        	FormField formField = new FormField(this, FormDataTask.NOTES_ROW, "notes", AppSettings.getTerm("Task_notes"));
        	// Notes start as required off-form only, based on the current project; setIntValue
        	// sets the rule flag later, when the project task changes.
        	if(ProjectDb.notesRequiredOnTs(_taskData.getProjectid()))
        	{
        		formField.setRequiredOffForm(true);
        	}
        	addField(formField);
        }

        // The job code row exists only while this setting is on; when the setting is off the row
        // is never created and its index stays unused.
        if(AppSettings.getBoolFlag("show_project_job_code_on_ta_grid"))
        {
        	if(getField(FormDataTask.JOB_CODE) == null)
        	{
        		FormField formField = new FormFieldDBRecord(this, FormDataTask.JOB_CODE, "jobcode", AppSettings.getTerm("Job_code"), new JobcodeDb());
        		addField(formField);
        	}
        }

		// Custom field rows are refreshed last, after the standard rows exist.
		updateCustomFields();
	}

	@Override
	public void reloadData() {
		TaskDb taskData = null;
		DbHelper db = DbHelper.getInstance();
		// Only a record with a positive local ID is re-read; if the row no longer exists, the
		// current record is kept unchanged.
		if (db != null && _taskData != null && _taskData.getId() > 0) {
			taskData = (TaskDb) db.getRecordWithId(TaskDb.class, _taskData.getId());
		}
		if (taskData != null) {
			setTaskData(taskData);
		}
	}
}
