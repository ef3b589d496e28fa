/*
 * Edits one timesheet task as a sectioned list of form fields. initData builds or restores a
 * FormDataTask, onCreate wires the header and list listeners, and onResume's refresh rebuilds the
 * main and custom-field sections from the shared _formData. Taps on rows or on the date and hours
 * headers open picker, text or time dialogs. Their results return through onDialogResult, are
 * written into _formData, pass through FormRulesHelper and mark the screen dirty. Saves and
 * deletes go through the parent class, and processRecord then lets the form handle the network
 * result, showing a toast or closing the screen after a delete.
 */
package com.brivania.java.android.ui.timesheet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.db.CategoryDb;
import com.brivania.java.android.db.DataNotAvailableException;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.JobcodeDb;
import com.brivania.java.android.db.PayrolltypeDb;
import com.brivania.java.android.db.ProjectDb;
import com.brivania.java.android.db.ProjecttaskDb;
import com.brivania.java.android.db.TimetypeDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataTask;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.form.FormFieldCustomProjectTask;
import com.brivania.java.android.form.FormFieldDate;
import com.brivania.java.android.form.FormFieldToggle;
import com.brivania.java.android.form.FormRulesHelper;
import com.brivania.java.android.ui.EditingViewClientProjectTaskListActivity;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.OpenAirListEditActivity;
import com.brivania.java.android.ui.StatusDisplayHandler;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;
import com.brivania.java.android.ui.adaptor.OAListEditAdapter;
import com.brivania.java.android.ui.adaptor.SeparatedListEditAdapter;
import com.brivania.java.android.ui.dialog.CustomDialog;
import com.brivania.java.android.ui.dialog.DialogFactory;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.ui.editingrec.EditingPickerViewRec;
import com.brivania.java.android.ui.editingrec.EditingViewRec;
import com.brivania.java.android.ui.list.ListRecord;
import com.brivania.java.android.utils.Util;
import com.brivania.rwjsdk.OAParser;
import com.brivania.rwjsdk.OAParserException;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class TaskEditActivity extends OpenAirListEditActivity implements CustomDialog.CustomDialogInterface,
		View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Both adapters are rebuilt on every refresh; refreshGUI reads the custom one again to decide
	 * whether its section shows.
	 */
	private TaskEditViewAdapter _mainEditViewAdapter;
	private TaskEditViewAdapter _customEditViewAdapter;

	//special case for initData override to account for arguments that may be passed in to identify the timesheet or the
	//task.
	protected void initData(Intent intent, Bundle savedInstanceState) {
		// Fixed at true, so a form whose content is not editable opens read-only.
		boolean readOnlyIfNotEditable = true;
		FormDataTask formData  = null;
		// Both stay 0 when the intent carries no extras at all; with extras, an absent key reads
		// as -1.
		int TimesheetID = 0, TaskID = 0;
		Date selectedDate = null;

		// Called only for its side effect; the returned instance is not kept.
		DbHelper.getInstance();

		Bundle b = intent.getExtras();
		if (b != null) {
			TimesheetID = b.getInt("timesheetID", -1);
			TaskID = b.getInt("taskID", -1);
			selectedDate = (Date)b.getSerializable("selectedDate");
			formData = (FormDataTask)b.getSerializable("formData");
		}

		// A form stored in the instance state takes precedence over the one passed in the intent.
		if (savedInstanceState != null) {
			formData = (FormDataTask) savedInstanceState.getSerializable("formData");
		}

		// A form is built only when neither source supplied one: a TaskID of 0 starts a new task
		// under TimesheetID on selectedDate, and any other value loads that existing task.
		if (formData == null) {
			if (TaskID == 0) {
				formData = FormDataTask.createFormForNewTask(TimesheetID, selectedDate);
			}
			else {
				formData = FormDataTask.createFormForExistingTask(TaskID);
			}
		}

		setFormData(formData);

		if (formData != null)
		{
			// A form in oatSyncDummy status is handled as an add and flagged dirty from the start;
			// onMenuHome deletes the task data of such a form when the user leaves.
			if (formData.getSyncStatus()== EntityTranDb.eSyncStatus.oatSyncDummy) {
				_adding = true;
				setDirty(true);
			}
			if (formData != null)
				_readOnly 	= (formData.isContentEditable())?false:readOnlyIfNotEditable;
			setFilterStatus(formData.getFilterStatus());
		}		
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure during setup sends an error through NotificationCenter and finishes the
		// activity; data-availability and argument errors also append the request-to-sync text.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.edit_list_layout);

			Intent intent = getIntent();
			// initData must run before the listeners below, because the _readOnly value it sets
			// decides whether the headers become clickable.
			initData(intent, savedInstanceState);
			initUIComponents();

			// associate a StatusDisplayHandler with this activity
			setStatusDisplayHandler(new StatusDisplayHandler(this, this, false));

			//clickable headers
			LinearLayout hours_subheader = (LinearLayout) findViewById(R.id.edit_view_subheader_right);
			LinearLayout date_subheader = (LinearLayout) findViewById(R.id.edit_view_subheader_left);
			
			// Read-only screens leave the date and hours headers without click handling;
			// updateHeaderView also hides their disclosure icons.
			if (!_readOnly) {
				if (date_subheader != null)
					date_subheader.setOnClickListener(this);
				if (hours_subheader != null)
					hours_subheader.setOnClickListener(this);
			}

			// The adapter starts empty here; its sections are added by refresh, which onResume
			// calls.
			_adapter = new SeparatedListEditAdapter(this, R.layout.list_header);
			_adapter.showSecondaryHeader(false);
			setListAdapter(_adapter);

			//Task edit doesn't support attachments
			hideAttachmentsView();

			// set up item click listener
			ListView listView = getListView();
			if( listView != null){
				listView.setOnItemClickListener(this);
			}

		} catch (DataNotAvailableException try_sync) {
			NotificationCenter.sendMessage(try_sync.getMessage() + " " + getResources().getString(R.string.request_to_sync), Connector.oaError, false);
			finish();
		} catch (IllegalArgumentException e1) {
			NotificationCenter.sendMessage(e1.getMessage() + " " + getResources().getString(R.string.request_to_sync), Connector.oaError, false);
			finish();
		}
		catch (Exception e) {
			NotificationCenter.sendMessage(e.getMessage(), Connector.oaError, false);
			finish();
		}
	}

	/*
	 * Fill our adapter with data here
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up a form returned by activities started for result.
		refresh();
	}

	@Override
	public String getListLabel() {
		// The state prefix from getStateString is joined directly to the configured term for a
		// time entry.
		return getStateString() + AppSettings.getTerm("timeentry");
	}

	@Override
	public void refresh() {
		// The parent refresh runs first; then the stored ids are copied into their picker rows so
		// those rows show the record's current values.
		super.refresh();
		
		//set all the picker and edit rec formdata values (4 = category, 3 = time type, 5 = payroll type)
		((FormDataTask)_formData).setIntValue(FormDataTask.ACTIVITY_ROW, ((FormDataTask)_formData).getCategoryid());
		((FormDataTask)_formData).setIntValue(FormDataTask.TIME_TYPE_ROW, ((FormDataTask)_formData).getTimetypeid());
		((FormDataTask)_formData).setIntValue(FormDataTask.PAYROLL_TYPE_ROW, ((FormDataTask)_formData).getPayroll_typeid());

		// The header shows the date and hours, which are not list rows, so it is redrawn
		// separately from the sections.
		updateHeaderView();

		//handle the main adapter views
		_mainEditViewAdapter = new TaskEditViewAdapter(this,OpenAirListEditActivity.MAIN_SECTION, _readOnly);
		_adapter.addSection("Main","",_mainEditViewAdapter,OpenAirListEditActivity.MAIN_SECTION);
		
		// getCount decides visibility while getTotalCount decides whether the section is added at
		// all, so a section whose fields are all hidden is still added but kept invisible until
		// refreshGUI finds a count above zero.
		_customEditViewAdapter = new TaskEditViewAdapter(this,OpenAirListEditActivity.CUSTOM_SECTION, _readOnly);
		//hide the list adapter if there are no custom fields
		if (_customEditViewAdapter.getCount()==0)
			_customEditViewAdapter.setVisible(false);
		if (_customEditViewAdapter.getTotalCount()>0)
			_adapter.addSection("Additional Fields", _customEditViewAdapter, OpenAirListEditActivity.CUSTOM_SECTION);
		
		refreshGUI();
	} 

	/**
	 * Redraws the rows without rebuilding the adapters and recomputes the custom section's
	 * visibility; onDialogResult calls it when form rules report a change.
	 */
	public void refreshGUI() {
		ListView listView = getListView();
		if( listView != null){
			listView.invalidateViews();
		}
		if (_customEditViewAdapter != null)
			_customEditViewAdapter.setVisible(_customEditViewAdapter.getCount()>0);
		_adapter.notifyDataSetChanged();
		
	}

	@Override
	public void onClick(View view) {
		// The rec is tagged with the edited field id before being handed to the dialog.
		EditingViewRec edit = new EditingViewRec();
		switch (view.getId()) {
		case R.id.edit_view_subheader_left:
			//date header
			edit._editFieldType = FormDataTask.DATE_ROW;
			EditingViewRec.getDateFieldEditIntent(edit, AppSettings.getTerm("LimitedDate"), _formData.getDateValue(FormDataTask.DATE_ROW), this);
			// The picker is bounded by the parent timesheet's overlapping start and end dates.
			DialogFactory.showLimitedDatePickerDialog(this, edit,
					((FormDataTask)_formData).getParentTimesheet().getStartsOverlapping(),
					((FormDataTask)_formData).getParentTimesheet().getEndsOverlapping());
			break;
		case R.id.edit_view_subheader_right:
		{
			//hours header
			edit._editFieldType = FormDataTask.TIME_ROW;
			// The picker receives magnitudes only; the sign travels separately as the flag built
			// from decimal hours, so for -1.5 decimal hours the flag is true and the picker gets
			// the absolute hour and minute parts.
			Time taskTime = new Time((int) Math.abs(((FormDataTask)_formData).getHours()),
					Math.abs(((FormDataTask)_formData).getMinutes()), 0);
			EditingViewRec.getTimeFieldEditIntent(edit, AppSettings.getTerm("Time"), taskTime,
					((FormDataTask)_formData).getDecimal_hours() < 0.0, this);
			DialogFactory.showTimePickerDialog(this, edit);
			break;
		}
		default:
			// Any other view falls back to the parent's handling.
			super.onClick(view);
			break;
		}
	}

	/**
	 * Declared as an inner class so each instance shares the activity's _formData,
	 * _customFieldHelper and _adding flag; the section passed in chooses which fields
	 * PopulateFieldViews lists.
	 */
	public class TaskEditViewAdapter extends OAListEditAdapter {
        public TaskEditViewAdapter(Context context, int section, boolean readOnly) {
            super(context, section, null, TaskEditActivity.this._formData, readOnly, TaskEditActivity.this._customFieldHelper);
        }

        @Override
		protected void PopulateFieldViews(){
        	// _fieldIDs sets the order of rows and _fieldViewTypeMap the layout of each row; the
        	// same flags are checked for both so every listed id has a view type.
        	switch(_section) {
        	case OpenAirListEditActivity.MAIN_SECTION:
        		// field ids: 2 project task, 3 time type, 4 category, 5 payroll type, 6 description, 7 approval notes, 8 job code
        		_fieldIDs = new Vector<Integer>();
        		_fieldIDs.add(FormDataTask.CLIENT_PROJECT_TASK_ROW);
        		
        		// A required time type overrides the hide flag: with require_ta_timetype true and
        		// hide_timetype_in_ta_popup true, the row still appears.
        		if (AppSettings.getBoolFlag("require_ta_timetype") || !AppSettings.getBoolFlag("hide_timetype_in_ta_popup"))
        			_fieldIDs.add(FormDataTask.TIME_TYPE_ROW);
        		// When the service is forced from the project task, the category row is left out
        		// entirely.
        		if (!AppSettings.getBoolFlag("ta_force_service_from_project_task"))
        			_fieldIDs.add(FormDataTask.ACTIVITY_ROW);
        		_fieldIDs.add(FormDataTask.PAYROLL_TYPE_ROW);
        		if (!AppSettings.getBoolFlag("ta_hide_description"))
        			_fieldIDs.add(FormDataTask.DESCRIPTION_ROW);
        		// Project task, payroll type and notes rows are always listed; only time type,
        		// category, description and job code depend on settings.
        		_fieldIDs.add(FormDataTask.NOTES_ROW);
				//Add the Job Code if it is enabled
				if (AppSettings.getBoolFlag("show_project_job_code_on_ta_grid")) {
					_fieldIDs.add(FormDataTask.JOB_CODE);
				}

        		_fieldViewTypeMap = new HashMap<Integer,Integer>();
        		_fieldViewTypeMap.put(FormDataTask.CLIENT_PROJECT_TASK_ROW, OAAdapterFactory.ITEM_LIST_EDIT_CLIENT_PROJECT_TASK);
        		if (AppSettings.getBoolFlag("require_ta_timetype") || !AppSettings.getBoolFlag("hide_timetype_in_ta_popup"))
        			_fieldViewTypeMap.put(FormDataTask.TIME_TYPE_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
        		if (!AppSettings.getBoolFlag("ta_force_service_from_project_task"))
        			_fieldViewTypeMap.put(FormDataTask.ACTIVITY_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
        		_fieldViewTypeMap.put(FormDataTask.PAYROLL_TYPE_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
        		if (!AppSettings.getBoolFlag("ta_hide_description"))
        			_fieldViewTypeMap.put(FormDataTask.DESCRIPTION_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL);
        		_fieldViewTypeMap.put(FormDataTask.NOTES_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL);
				//Add the Job Code if it is enabled
				if (AppSettings.getBoolFlag("show_project_job_code_on_ta_grid"))
					_fieldViewTypeMap.put(FormDataTask.JOB_CODE, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
        		break;
        	// One row per custom field in the form's order: toggles get a toggle row, dates a
        	// horizontal text row and every other type a vertical text row. A null or empty field
        	// list leaves both collections empty, so refresh hides this section.
        	case OpenAirListEditActivity.CUSTOM_SECTION:
		        _fieldIDs = new Vector<Integer>();
	            _fieldViewTypeMap = new HashMap<Integer,Integer>();

        		Vector<FormField> customFields = null;
		        if (_formData != null)
		        	customFields = _formData.getCustomFormFields();
		        if (customFields != null) {
		        	for (FormField t_field : customFields) {
		        		_fieldIDs.add(t_field.getFieldID());
		        		if (t_field instanceof FormFieldToggle)
		        			_fieldViewTypeMap.put(t_field.getFieldID(), OAAdapterFactory.ITEM_LIST_EDIT_TOGGLE);
		        		else if (t_field instanceof FormFieldDate)
		        			_fieldViewTypeMap.put(t_field.getFieldID(), OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
		        		else
		        			_fieldViewTypeMap.put(t_field.getFieldID(), OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL);
		        	}
		        }
		        break;
        	}
        }

		/**
		 * Exposes the activity's adding flag to code that holds the adapter.
		 */
		public boolean isAdding() {
			return TaskEditActivity.this._adding;
		}
        
    }

	@Override
	public boolean validate() {
		FormField apparentTopField  = null;
		// The form alone decides validity; the rest only reports it by scrolling to the invalid
		// field nearest the top of the list and showing its message in a single toast.
		boolean bValid = _formData.validate();

		if (!bValid) {
			Vector<FormField> invalidFields	 = _formData.getInvalidFields();
			if(invalidFields.size() > 0){//--we have invalid fields
				if (apparentTopField==null)
				{
					apparentTopField = _adapter.getTopFieldFrom(invalidFields);
					if (apparentTopField != null)
						scrollTo(apparentTopField);
				}
				
				if (apparentTopField != null)
					StatusDisplayHandler.DisplayToast(apparentTopField.getErrorMessage(), Toast.LENGTH_LONG);//displays only one toast bearing one error message
			}
		}
		return bValid;
	}

	@Override
	public void onBackPressed() 
	{
		// The flag is set after the parent's back handling has run.
		super.onBackPressed();
		_backPressed = true;
	}

	@Override
	public void onDialogResult(int resultCode, int fieldId, DialogResult result) {
		// Only positive-button results change the form; any other result leaves it untouched and
		// not dirty.
		if (resultCode == DialogInterface.BUTTON_POSITIVE) {
			switch (fieldId) {
			// Time and date live in the header rather than the list, so these cases call refresh
			// to redraw it.
			case FormDataTask.TIME_ROW: // hours
				Time t = result.getTime();
				boolean bNegative = result.getBoolean();
				((FormDataTask)_formData).setTimeValue(FormDataTask.TIME_ROW, t, bNegative);
				refresh();
				break;
			case FormDataTask.DATE_ROW: // date
				_formData.setDateValue(fieldId, result.getDate());
				refresh();
				break;
			// Project-task changes come back as a whole form through onActivityResult from the
			// picker activity, so nothing is stored here.
			case FormDataTask.CLIENT_PROJECT_TASK_ROW: // project task
				break;
			case FormDataTask.TIME_TYPE_ROW: // time type
			case FormDataTask.ACTIVITY_ROW: // category
			case FormDataTask.PAYROLL_TYPE_ROW: // payroll type
			// Picker rows store the id of the chosen record as an int.
			case FormDataTask.JOB_CODE: // job code
				((FormDataTask)_formData).setIntValue(fieldId, result.getInt());
				break;
			case FormDataTask.DESCRIPTION_ROW: // description
			case FormDataTask.NOTES_ROW: // approval notes
				_formData.setTextValue(fieldId, result.getString());
				break;
			default:
				// Ids not listed above, such as custom fields, are handed to the form to store.
				_formData.onDialogResult(resultCode, fieldId, result);
			}
			// Rules may change which fields show, so the GUI is redrawn only when they report a
			// change, while the data set is notified in every case.
			if (FormRulesHelper.applyRules(_adapter))
				refreshGUI();
			_adapter.notifyDataSetChanged();
			this.setDirty(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode,
			int resultCode/*success or failure*/, Intent data/*attached object data*/) {
		if (resultCode == RESULT_OK) {
			// After a login or SSO round trip, the action saved in the operationState bundle is
			// resumed; when the bundle or key is missing, action stays -1 and nothing happens.
			if (requestCode == OpenAirApplication.REQ_CODE_LOGIN || requestCode == OpenAirApplication.REQ_CODE_SSO_WEBVIEW) {
				int action = -1;
				if (data != null) {
					Bundle operationState = data.getBundleExtra("operationState");
					if (operationState != null)
						action = operationState.getInt("action");
				}

				switch (action) {
				case OpenAirListActivity.ACTION_DELETE:
					//delete
					deleteRecord(this);
					break;
				case OpenAirListActivity.ACTION_SAVE:
					//save and create line item
					saveRecord(OAParser.oaAction.oaAdd);
					break;
				default:
				}
			}
			else if (resultCode == RESULT_OK && data != null) {
				// Other successful results, such as the project-task picker started with request
				// code 0, return an edited form that replaces _formData before refresh.
				FormData resultFormData = (FormData) data.getSerializableExtra("formData");
				if (resultFormData != null) {
					setFormData(resultFormData);
				}

				refresh();

			}
		}
	}

	/**
	 * Routes a tapped field to its editor: custom fields go to the form, built-in ids open a
	 * picker, text or project-task editor, and null or non-editable fields are ignored.
	 */
	private void processClick(FormField field) {
		EditingViewRec edit = new EditingViewRec();

		//do not process clicks for fields set as non-editable.
		if (field == null || !field.isEditable())
			return;

		edit._editFieldType = field.getFieldID();

		// ids above 1000 belong to custom fields
		if (field.getFieldID() > FormData.CUSTOM_ID_OFFSET)
			_formData.processClickOnCustomField(field, this);
		else
			switch(field.getFieldID()){
			case FormDataTask.CLIENT_PROJECT_TASK_ROW: // project task
				if (field instanceof FormFieldCustomProjectTask) {
					// The listener is removed before the form is passed to the picker activity,
					// whose returned form replaces this one in onActivityResult.
					if (_formData!=null) _formData.removeListener(this);
					Intent intent = new Intent(this, EditingViewClientProjectTaskListActivity.class);
					intent.putExtra("formData", _formData);
					intent.putExtra("module", OpenAirApplication.TIMESHEET);

					startActivityForResult(intent,0);
				}
				break;
			case FormDataTask.TIME_TYPE_ROW: // time type
			{
				//Filter the Timetype based on Project Task first, then Project
				List<Integer> pickerFilter = null;
				// The project-task filter takes precedence; the project filter is read only when
				// the project-task flag is off. A missing id or record leaves pickerFilter null,
				// and a filter string such as "3,7" becomes the ids 3 and 7.
				if (AppSettings.getBoolFlag("ta_timetype_limit_by_project_task")) {
					ProjecttaskDb t_projectTask = null;
					int projecttaskid = ((FormDataTask)_formData).getProjecttaskid();
					if (projecttaskid > 0) 
						t_projectTask = (ProjecttaskDb)DbHelper.getInstance().getRecordsWithWebId(ProjecttaskDb.class, projecttaskid);
					if (t_projectTask != null)
						pickerFilter = Util.stringsToIntegers(t_projectTask.getTimetype_filter(), ",");
				}
				else if (AppSettings.getBoolFlag("ta_timetype_limit_by_project")) {
					ProjectDb t_project   = null;
					int projectid = ((FormDataTask)_formData).getProjectid();
					if (projectid > 0) 
						t_project = (ProjectDb)DbHelper.getInstance().getRecordsWithWebId(ProjectDb.class, projectid);
					if (t_project != null)
						pickerFilter = Util.stringsToIntegers(t_project.getTimetype_filter(), ",");
				}

				EditingPickerViewRec editPicker = EditingViewRec.getListEditRec(field.getFieldID(), field.getDisplayName(), field.getFieldName(), new TimetypeDb(), field.getIntValue(), null);
				ArrayList<? extends ListRecord> picker = DbHelper.getInstance().populatePicker(new TimetypeDb(), pickerFilter);
				// The fifth argument is true only for fields that are not required.
				DialogFactory.showSimpleListRecordDialog(this, AppSettings.getTerm("Timetype"), picker, FormDataTask.TIME_TYPE_ROW, (field.isRequired()?false:true), ((FormDataTask)_formData).getTimetypeid(), editPicker, pickerFilter);
				break;
			}
			case FormDataTask.ACTIVITY_ROW: // category
			{
				List<Integer> pickerFilter = null;
				// Categories can be limited only by project, using the project's category filter
				// list.
				if (AppSettings.getBoolFlag("ta_category_limit_by_project")) {
					ProjectDb t_project = null;
					int projectid = ((FormDataTask)_formData).getProjectid();
					if (projectid > 0)
						t_project = (ProjectDb)DbHelper.getInstance().getRecordsWithWebId(ProjectDb.class, projectid);
					if (t_project != null)
						pickerFilter = Util.stringsToIntegers(t_project.getCategory_filter(), ",");
				}
				EditingPickerViewRec editPicker = EditingViewRec.getListEditRec(field.getFieldID(), field.getDisplayName(), field.getFieldName(), new CategoryDb(), field.getIntValue(), null);
				ArrayList<? extends ListRecord> picker = DbHelper.getInstance().populatePicker(new CategoryDb(), pickerFilter);
				DialogFactory.showSimpleListRecordDialog(this, AppSettings.getTerm("Category"), picker, FormDataTask.ACTIVITY_ROW, (field.isRequired()?false:true), ((FormDataTask)_formData).getCategoryid(), editPicker, pickerFilter);
				break;
			}
			case FormDataTask.PAYROLL_TYPE_ROW: // payroll type
			{
				List<Integer> pickerFilter = null;
				// Payroll types follow the same project-only filtering through the project's
				// payroll type filter.
				if (AppSettings.getBoolFlag("ta_payroll_type_limit_by_project")) {
					ProjectDb t_project = null;
					int projectid = ((FormDataTask)_formData).getProjectid();
					if (projectid > 0)
						t_project = (ProjectDb)DbHelper.getInstance().getRecordsWithWebId(ProjectDb.class, projectid);
					if (t_project != null)
						pickerFilter = Util.stringsToIntegers(t_project.getPayroll_type_filter(), ",");
				}
				EditingPickerViewRec editPicker = EditingViewRec.getListEditRec(field.getFieldID(), field.getDisplayName(), field.getFieldName(), new PayrolltypeDb(), field.getIntValue(), null);
				ArrayList<? extends ListRecord> picker = DbHelper.getInstance().populatePicker(new PayrolltypeDb(), pickerFilter);
				DialogFactory.showSimpleListRecordDialog(this, AppSettings.getTerm("Payrolltype"), picker, FormDataTask.PAYROLL_TYPE_ROW, (field.isRequired()?false:true), ((FormDataTask)_formData).getPayroll_typeid(), editPicker,pickerFilter );
				break;
			}
			case FormDataTask.DESCRIPTION_ROW: // description
				edit._editFieldType = FormDataTask.DESCRIPTION_ROW;
				edit = EditingViewRec.getTextFieldEditRec(edit, field.getDisplayName(), field.getTextValue(), 3, this);
				DialogFactory.showEditTextDialog(this, edit, field.getFieldID());
				break;
			case FormDataTask.NOTES_ROW: // approval notes
				edit._editFieldType = FormDataTask.NOTES_ROW;
				edit = EditingViewRec.getTextFieldEditRec(edit, field.getDisplayName(), field.getTextValue(), 6, this);
				DialogFactory.showEditTextDialog(this, edit, field.getFieldID());
				break;
			case FormDataTask.JOB_CODE: // job code
			{
				// Job codes are never filtered; the null filter is passed through to both calls.
				List<Integer> pickerFilter = null;

				EditingPickerViewRec editPicker = EditingViewRec.getListEditRec(field.getFieldID(), field.getDisplayName(), field.getFieldName(), new JobcodeDb(), field.getIntValue(), null);
				ArrayList<? extends ListRecord> picker = DbHelper.getInstance().populatePicker(new JobcodeDb(), pickerFilter);
				DialogFactory.showSimpleListRecordDialog(this, AppSettings.getTerm("Job_code"), picker, FormDataTask.JOB_CODE, (field.isRequired()?false:true), ((FormDataTask)_formData).getJobcodeid(), editPicker, pickerFilter);

				break;
			}
			}
	}
	
	@Override
	protected boolean onMenuHome() 
	{
		//if the sync status of this record is oatSyncDummy, delete all records associated 
		//with the task record.
		if (((FormDataTask)_formData).getSyncStatus() == EntityTranDb.eSyncStatus.oatSyncDummy)
			((FormDataTask)_formData).deleteTaskData();

		// The caller sees RESULT_CANCELED whether or not dummy task data was deleted just above.
		setResult(RESULT_CANCELED, null);
		finish();
		return true;
	}

	@Override
	protected boolean onMenuSaveAndCreate() {
		// Nothing is saved when validation fails; the flag is set before saveRecord so later steps
		// know this save came from save-and-create.
		if (validate()) {
			_save_and_create = true;
			saveRecord(OAParser.oaAction.oaAdd);

		}
		return true;
	}

	/**
	 * Both save-and-create and accept follow the form's content editability.
	 */
	@Override
	protected boolean isContentSaveAndCreate() { return isContentEditable();
	}

	@Override
	protected boolean isContentAcceptable() { return isContentEditable();
	}

	@Override
	protected boolean onMenuDelete() {
		// Deletion goes through the same deleteRecord call used when a delete is resumed after
		// login.
		deleteRecord(this);
		return true;
	}

	/**
	 * Fills the left header from DATE_ROW and the right one from TIME_ROW, with uppercase labels
	 * and values in a light grey.
	 */
	protected void updateHeaderView() {
		View view = null;
		View submenu = findViewById(R.id.list_submenu);
		if (submenu != null) {
			submenu.setVisibility(View.VISIBLE);
		}

		//manually assign the correct strings from the FormData to the icons in the row.
		//date range field headers.
		view = findViewById(R.id.edit_view_subheader_left);
		ImageView disclosure = (ImageView) view.findViewById(R.id.disclosure);
		if (_readOnly) disclosure.setVisibility(View.GONE);
		FormField formField = _formData.getField(FormDataTask.DATE_ROW);
		TextView tvLeft = (TextView) view.findViewById(R.id.lefttext);
		TextView tvValue = (TextView) view.findViewById(R.id.value);
		TextView tvTop = (TextView) view.findViewById(R.id.toptext);

		setSpannableValue(tvLeft, FormDataTask.DATE_ROW, formField.getDisplayName().toUpperCase());

		tvValue.setText(formField.getTextValue());
		tvValue.setTextColor(getResources().getColor(R.color.lightest_grey));

		tvTop.setVisibility(View.GONE);

		//hours field header
		formField = _formData.getField(FormDataTask.TIME_ROW);

		view = findViewById(R.id.edit_view_subheader_right);
		tvLeft = (TextView) view.findViewById(R.id.lefttext);
		disclosure = (ImageView) view.findViewById(R.id.disclosure);
		if (_readOnly) disclosure.setVisibility(View.GONE);
		tvValue = (TextView) view.findViewById(R.id.value);
		tvTop = (TextView) view.findViewById(R.id.toptext);


		setSpannableValue(tvLeft, FormDataTask.TIME_ROW, formField.getDisplayName().toUpperCase());
		tvValue.setText(formField.getTextValue());
		tvValue.setTextColor(getResources().getColor(R.color.lightest_grey));
		tvTop.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions count visible items only, and anything that is not a FormField, such as a
		// section header, is ignored.
		Object object = null;
		SeparatedListEditAdapter sla = (SeparatedListEditAdapter)parent.getAdapter();
		if (sla != null) object = sla.getVisibleItem(position);
		if (object != null)
			if (object instanceof FormField) processClick((FormField)object);
	}

	@Override
	protected void processRecord(Object networkUpdatedObject) throws OAParserException {
		// The parent sets _networkUpdateSuccess; it is then cleared and recomputed from the form's
		// own processing, so the toast or close happens only when both succeed.
		super.processRecord(networkUpdatedObject);

		if (_networkUpdateSuccess) {

			_networkUpdateSuccess=false;

			if (_formData != null) _networkUpdateSuccess=_formData.processForm(_networkOperation);
			if (_networkUpdateSuccess) {

				switch(_networkOperation) {
				case oaAdd:
				case oaModify:
					StatusDisplayHandler.DisplayToast("Record saved...", Toast.LENGTH_SHORT);
					if (_save_and_create) {
					}
					break;
				// After a delete the caller gets RESULT_OK, and finish is posted through the
				// status handler rather than called directly.
				case oaDelete:{
					setResult(RESULT_OK, null);
					getStatusDisplayHandler().post(new Runnable() {
						@Override
						public void run() {
							finish();			
						}
					});

				}
				}
			}

		}
	}

	public void run() {
		// A fresh Connector performs a full update each time this runs.
		Connector con = new Connector();
		try {
			con.updateFull();
		} catch (Exception e) {
			// update failures are ignored
			return;
		}
	}
	
	@Override
	public void onSaveAndCreate(){
		// The form's saveAndCreate returns the new task id, and a new editor is opened with it as
		// taskID, which initData loads as an existing task when the id is not 0.
		super.onMenuSaveAndCreate();
		int newTaskID = ((FormDataTask)_formData).saveAndCreate();
		Intent editTasktIntent = new Intent(this, TaskEditActivity.class);
		editTasktIntent.putExtra("taskID", newTaskID);
		startActivity(editTasktIntent);
	}

}
