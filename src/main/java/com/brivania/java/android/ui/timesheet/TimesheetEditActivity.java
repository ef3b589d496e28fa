/*
 * Lets the user create or edit one timesheet's header fields in a sectioned list. initData builds
 * the FormDataTimesheet from saved state, intent extras or the timesheet ID. refresh, run on every
 * resume, rebuilds a main section and a custom-field section over that shared form. Row clicks
 * open dialogs or child activities, and their results are written back into the form, which is
 * then marked dirty. Saving runs validate, then an overlap warning, then saveRecord; processRecord
 * then reacts to the outcome of the network operation.
 */
package com.brivania.java.android.ui.timesheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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
import com.brivania.java.android.db.PayrolltypeDb;
import com.brivania.java.android.db.TimetypeDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataTimesheet;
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
import com.brivania.java.android.ui.dialog.DialogFactory;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.ui.editingrec.EditingPickerViewRec;
import com.brivania.java.android.ui.editingrec.EditingViewRec;
import com.brivania.java.android.ui.list.ListRecord;
import com.brivania.rwjsdk.OAParser;
import com.brivania.rwjsdk.OAParserException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Listens for its own list-row clicks and hands each tapped FormField to processClick.
 */
public class TimesheetEditActivity extends OpenAirListEditActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Read from the required "editing" extra. When true, refresh locks the starts field, and the
	 * main section shows the default rows unless ta_respect_new_defaults is set.
	 */
	private boolean _editing = false;
	/**
	 * Set only while the overlap dialog is showing, so warnAndSave skips its immediate save and
	 * the dialog's Yes button saves instead.
	 */
	private boolean saveAfterConfirm = false;
	/**
	 * Taken from an extra. While true, the overlap check is skipped. warnAndSave clears it after
	 * each call, so it covers one save attempt only.
	 */
	private boolean suppressSaveAfterConfirmDialog = false;
	
	/**
	 * Stays -1 when there are no extras. Only the value 0 makes initData build a form for a new
	 * timesheet.
	 */
	private int _timesheetID = -1;
	
	/**
	 * Both adapters are replaced on every refresh. The custom one is hidden whenever it has no
	 * visible rows.
	 */
	private TimesheetEditViewAdapter _mainEditViewAdapter;
	private TimesheetEditViewAdapter _customEditViewAdapter;
	
	/**
	 * Optional extras, copied into the form only when both are present.
	 */
	private Date _starts = null;
	private Date _ends = null;
	
	@Override
	protected void onResume() {
		// Rebuilding here makes the sections reflect any form that onActivityResult installed
		// while a child activity was open.
		super.onResume();
		refresh();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure during setup sends an error notification and closes the activity, so no
		// half-built screen is shown.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.edit_list_layout);
			
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			
			// get our data
			initData(intent, savedInstanceState);
			initUIComponents();
			
			// get the edit state
			setStatusDisplayHandler(new StatusDisplayHandler(this, this, false));
			// The cast unboxes the extra, so a missing "editing" value throws and ends up in the
			// generic handler below.
			_editing = (Boolean) bundle.getSerializable("editing");
			
			// create our adapter
			setStatusDisplayHandler(new StatusDisplayHandler(this, this, false));
			
			// Sections are not added here. refresh adds them, and it runs from onResume after
			// onCreate.
			_adapter = new SeparatedListEditAdapter(this, R.layout.list_te_header);
			setListAdapter(_adapter);
			ListView listView = getListView();
			if (listView != null) listView.setOnItemClickListener(this);
		}
		catch (DataNotAvailableException | IllegalArgumentException e) {
			// For missing local data or bad arguments, the message gets the request_to_sync text
			// appended before the activity closes.
			NotificationCenter.sendMessage(e.getMessage() + " " + getResources().getString(R.string.request_to_sync), Connector.oaError, false);
			finish();
		}
		catch (Exception exception) {
			NotificationCenter.sendMessage(exception.getMessage(), Connector.oaError, false);
			finish();
		}
	}
	
	@Override
	protected boolean isContentAcceptable() {
		// Content is accepted only while the form reports it is editable.
		return isContentEditable();
	}
	
	/**
	 * Chooses the form in this order: saved instance state, then the intent's formData, then a
	 * form created from _timesheetID.
	 */
	public void initData(Intent intent, Bundle savedInstanceState) {
		FormDataTimesheet formData = null;
		
		// get field data
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			_timesheetID = bundle.getInt("timesheetID", 0);
			formData = (FormDataTimesheet) bundle.getSerializable("formData");
			_starts = (Date) bundle.getSerializable("starts");
			_ends = (Date) bundle.getSerializable("ends");
			suppressSaveAfterConfirmDialog = bundle.getBoolean("suppressSaveAfterConfirmDialog", false);
		}
		
		
		// Saved state wins over the intent, so an edited form survives a configuration change.
		if (savedInstanceState != null) formData = (FormDataTimesheet) savedInstanceState.getSerializable("formData");
		
		// create the form if it does not exist
		if (formData == null) {
			// An ID of 0 means a new timesheet. Any other value, including -1 when there are no
			// extras, loads an existing one.
			if (_timesheetID == 0)
				formData = FormDataTimesheet.createFormForNewTimesheet();
			else
				formData = FormDataTimesheet.createFormForExistingTimesheet(_timesheetID);
		}
		
		if (formData != null) {
			// Both dates are needed. A single start or end is ignored.
			if (_starts != null && _ends != null) {
				formData.setStarts(_starts);
				formData.setEnds(_ends);
			}
			// Read-only mode follows the form's own editability.
			_readOnly = !formData.isContentEditable();
		}
		
		setFormData(formData);
		
		if (formData != null) {
			setFilterStatus(formData.getFilterStatus());
			// A form in oatSyncDummy status is a placeholder not yet saved, so it is treated as an
			// add and starts dirty.
			if (formData.getSyncStatus() == EntityTranDb.eSyncStatus.oatSyncDummy) {
				_adding = true;
				((FormDataTimesheet)_formData).setDirty(true);
			}
		}
	}
	
	@Override
	public String getListLabel() {
		// Prefixes the timesheet term with the state string from the base class.
		return getStateString() + AppSettings.getTerm("Timesheet");
	}
	
    /** 
     * Init UI components
     */
	@Override
    public void initUIComponents() {
    	super.initUIComponents();
    	
    	// Timesheets get no attachments view.
    	hideAttachmentsView();
    }
	
    /**
     * Action handler
     */
	@Override
	protected boolean validateAndSaveRecord(OAParser.oaAction action) {
		boolean bResult = false;
		
		// A save is attempted only after validation passes. validate has already shown the first
		// error otherwise.
		if (validate()) bResult = warnAndSave();
		
		return bResult;
	}
	
	/**
	 * Returns saveRecord's result when it saves at once. When the overlap dialog is shown, it
	 * returns false and the save happens later from the dialog.
	 */
	private boolean warnAndSave() {
		boolean bResult = false;
		
		// Cleared first, so a dialog from an earlier attempt does not block this save.
		saveAfterConfirm = false;
		// Check for overlap and warn
		FormDataTimesheet form = (FormDataTimesheet) getFormData();
		if (!suppressSaveAfterConfirmDialog) {
			// Only forms without a web ID are checked, so records already on the server are never
			// warned about overlap.
			if (!form.hasWebId() && form.overlapsOtherTimesheetsDateRange()) {
				saveAfterConfirm = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Overlapping...")
						.setMessage("A timesheet was already created for this period. Would you like to proceed?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Confirming saves as an add. "No" only dismisses the dialog, and
								// the form stays as it is.
								saveRecord(OAParser.oaAction.oaAdd);
							}
						}).setNegativeButton("No", null);
				builder.show();
			}
		}
		if (!saveAfterConfirm) bResult = saveRecord(OAParser.oaAction.oaAdd);
		
		// The suppression flag is one-shot: it is reset whether or not a save happened.
		suppressSaveAfterConfirmDialog = false;
		return bResult;
	}
	
    /**
     * Handles a click on a specific item in the list.
     * 
     * @param parent The AbsListView where the click happened
     * @param view The view that was clicked within the ListView
     * @param position The position of the view in the list
     * @param id The row id of the item that was clicked
     */	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// get the underlying object used for this row
		Object itemObject = null;
		// getVisibleItem maps the list position to the section item. Anything that is not a
		// FormField is ignored.
		SeparatedListEditAdapter sla = (SeparatedListEditAdapter) parent.getAdapter();
		if (sla != null) itemObject = sla.getVisibleItem(position);
		
		if (itemObject != null && itemObject instanceof FormField) processClick((FormField)itemObject);
	}
	
	/**
	 * Method to handle the result from a dialog
	 * 
	 * @param resultCode The result code from the dialog
	 * @param dialogId The ID of the dialog
	 * @param result The return value
	 */
	@Override
	public void onDialogResult(int resultCode, int dialogId, DialogResult result) {
		if (Activity.RESULT_OK == resultCode) {
			switch (dialogId) {
				// Example: if the old start is a Monday and the new one is the next Monday, the
				// offset is 7 × 86,400,000 = 604,800,000 ms, and cloned tasks move by that much.
				case FormDataTimesheet.STARTS_ROW:
					// user selected date value
					// Get the old timesheet starts date from form data then update timesheet
					// starts date with value from result and update timesheet.
					// Finally, if timesheet has any cloned tasks, 
					// offset the cloned tasks starts and ends dates by the same offset as that of
					// timesheet starts/ends.
					FormField field = _formData.getField(FormDataTimesheet.STARTS_ROW);
					// With no previous date the base is 0, so the offset equals the new start's
					// absolute time.
					long oldTimesheetStarts = 0;
					long newTimesheetStarts;
					if ((field != null) && (field.getDateValue() != null)) 
						oldTimesheetStarts = field.getDateValue().getTime();
					
					Date dateValue = null;
					if (result != null) dateValue = result.getDate();
					// A null result writes a null date into the field.
					_formData.setDateValue(dialogId, dateValue);
					
					// Re-read after the update so the new start comes from the form, not from the
					// dialog result.
					field = _formData.getField(FormDataTimesheet.STARTS_ROW);
					if (field != null) { 
						newTimesheetStarts = field.getDateValue().getTime();
						((FormDataTimesheet) _formData).updateClonedTasksDateByOffset(newTimesheetStarts - oldTimesheetStarts);
					}
					
					break;
				case FormDataTimesheet.NAME_ROW:
				case FormDataTimesheet.NOTES_ROW:
					_formData.setTextValue(dialogId, result.getString());
					break;
				case FormDataTimesheet.DEFAULT_TIME_TYPE_ROW:
				case FormDataTimesheet.DEFAULT_ACTIVITY_ROW:
				case FormDataTimesheet.DEFAULT_PAYROLL_TYPE_ROW:
					_formData.setIntValue(dialogId, result.getInt());
					break;
				default:
					// Every other ID, custom fields included, is handled by the form itself.
					_formData.onDialogResult(resultCode, dialogId, result);
					break;
			}
			
			// Rules may show or hide fields. The list is redrawn only when applyRules reports a
			// change, but the adapter is always notified.
			if (FormRulesHelper.applyRules(_adapter)) refreshGUI();
			
			_adapter.notifyDataSetChanged();
			setDirty(true);
		}
	}
	
	/**
	 * Method to handle the result from an activity
	 * 
	 * @param requestCode The request code passed to the sub-activity
	 * @param resultCode Result code from the sub-activity
	 * @param data Intent data passed back from the sub-activity
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// request codes 100 and 103 come back from the login screens
		if (requestCode == OpenAirApplication.REQ_CODE_LOGIN || requestCode == OpenAirApplication.REQ_CODE_SSO_WEBVIEW) {
			// After a successful login, the network operation that needed it is retried.
			if (resultCode == RESULT_OK) {
				saveRecord(_networkOperation);
			}
		}
		else if (resultCode == RESULT_OK && data != null) {
			// Child activities return an updated serialized form, which replaces the current one.
			// refresh then rebuilds the sections around it.
			FormData resultFormData = (FormData) data.getSerializableExtra("formData");
			if (resultFormData != null) setFormData(resultFormData);
			refresh();
		}
	}
	
	@Override
	protected void startChildActivity() {
	    // Opens the task list for this timesheet using the form's main record ID. No result is
	    // expected.
	    Intent intent = new Intent(getApplicationContext(), TaskListActivity.class);
	    intent.putExtra("timesheetID", _formData.getMainRecordId());
	    startActivity(intent);
	}
	
    /**
     * User clicked a field item, pull up the edit activity.
     * 
     * @param formField The form field being edited
     */	
	private void processClick(FormField formField) {
		AppSettings.getInstance();
		EditingViewRec edit = new EditingViewRec();
		
		// The edit record carries the tapped field's ID for the dialog it opens.
		edit._editFieldType = formField.getFieldID();
		
		if (formField.isEditable() && (formField != null) && formField.isEditable()) {
			edit._editFieldType = formField.getFieldID();
			
			// IDs above CUSTOM_ID_OFFSET belong to custom fields, and the form opens their
			// editors.
			if (formField.getFieldID() > FormData.CUSTOM_ID_OFFSET) _formData.processClickOnCustomField(formField, this);
			else {
				switch (formField.getFieldID()) {
					case FormDataTimesheet.STARTS_ROW:
						edit._pickerItemType = "Date";
						edit._editType = EditingViewRec.EditType.Date;
						edit._dateValue = formField.getDateValue();
						edit.populateData(false);
						DialogFactory.showDatePickerDialog(this, edit);
						break;
					case FormDataTimesheet.NAME_ROW:
						edit = EditingViewRec.getTextFieldEditRec(edit, AppSettings.getTerm("Name"), formField.getTextValue(), 1, this);
						DialogFactory.showEditTextDialog(this, edit, FormDataTimesheet.NAME_ROW);
						break;
					case FormDataTimesheet.CLONE_FROM_ROW:
						clone_timesheet();
						break;
					case FormDataTimesheet.CLIENT_PROJECT_TASK_ROW:
						if (formField instanceof FormFieldCustomProjectTask) {
							// This activity is detached as a listener before the form is put into
							// the intent. The edited copy comes back through onActivityResult.
							if (_formData != null) _formData.removeListener(this);
							Intent i = new Intent(this, EditingViewClientProjectTaskListActivity.class);
							i.putExtra("formData", _formData);
							i.putExtra("module", OpenAirApplication.TIMESHEET);
							startActivityForResult(i, 0);
						}
						break;
					case FormDataTimesheet.DEFAULT_TIME_TYPE_ROW:
						// Picker choices come from the local table. The chosen ID comes back
						// through onDialogResult and is stored with setIntValue.
						ArrayList<? extends ListRecord> listData = DbHelper.getInstance().populatePicker(new TimetypeDb(), null);
						EditingPickerViewRec editPicker = EditingViewRec.getListEditRec(
								formField.getFieldID(), formField.getDisplayName(), formField.getFieldName(), 
								new TimetypeDb(), formField.getIntValue(), null);
						DialogFactory.showSimpleListRecordDialog(this, AppSettings.getTerm("Timetype"), listData, FormDataTimesheet.DEFAULT_TIME_TYPE_ROW,
								!formField.isRequired(), formField.getIntValue(), editPicker, null);
						break;
					case FormDataTimesheet.DEFAULT_ACTIVITY_ROW:
						// Same picker flow as the time type row, using the category table.
						editPicker = EditingViewRec.getListEditRec(
								formField.getFieldID(), formField.getDisplayName(), formField.getFieldName(), 
								new CategoryDb(), formField.getIntValue(), null);
						listData = DbHelper.getInstance().populatePicker(new CategoryDb(), null);
						DialogFactory.showSimpleListRecordDialog(this, AppSettings.getTerm("Category"), listData, FormDataTimesheet.DEFAULT_ACTIVITY_ROW,
								!formField.isRequired(), formField.getIntValue(), editPicker, null);
						break;
					case FormDataTimesheet.DEFAULT_PAYROLL_TYPE_ROW:
						// Same picker flow, using the payroll type table.
						editPicker = EditingViewRec.getListEditRec(
								formField.getFieldID(), formField.getDisplayName(), formField.getFieldName(), 
								new PayrolltypeDb(), formField.getIntValue(), null);
						listData = DbHelper.getInstance().populatePicker(new PayrolltypeDb(), null);
						DialogFactory.showSimpleListRecordDialog(this, AppSettings.getTerm("Payrolltype"), listData, FormDataTimesheet.DEFAULT_PAYROLL_TYPE_ROW,
								!formField.isRequired(), formField.getIntValue(), editPicker, null);
						break;
					case FormDataTimesheet.NOTES_ROW:
						// Notes use the field's own display name as the label, where the name row
						// uses the Name term.
						edit = EditingViewRec.getTextFieldEditRec(edit, formField.getDisplayName(), formField.getTextValue(), 6, this);
						DialogFactory.showEditTextDialog(this, edit, FormDataTimesheet.NOTES_ROW);
						break;
				}
			}
		}
	}
	
	/**
	 * Abstract method that allows implementation to specify a new record and metadata.
	 * 
	 * @param o The object
	 * @throws OAParserException
	 */
	@Override
	protected void processRecord(Object o) throws OAParserException {
		// The base call decides network success. The flag is then cleared so that only a
		// successful processForm on the form counts.
		super.processRecord(o);
		if (_networkUpdateSuccess) {
			_networkUpdateSuccess = false;
			if (_formData != null) {
				_networkUpdateSuccess = _formData.processForm(_networkOperation);
				if (_networkUpdateSuccess) switch(_networkOperation) {
					case oaAdd:
					case oaModify:							
						// Adds and modifies stay on screen with a short toast.
						StatusDisplayHandler.DisplayToast("Record saved...", Toast.LENGTH_SHORT);
						break;
					case oaDelete:
						// A delete returns RESULT_OK, and finish is posted to the status handler's
						// queue rather than called here.
						setResult(Activity.RESULT_OK, null);
						getStatusDisplayHandler().post(new Runnable() {
				            public void run() {
				            	finish(); 
				            }
						});
						break;
				}
			}
		}
	}
	
	/**
	 * Shows the cloning result message, if any, once a successful network update completes.
	 * 
	 * @param thread The completed thread
	 */
	@Override
	public void notifyOfThreadComplete(OpenAirListActivity.NotifyingThread thread) {
		// After a successful update, the clone-from field's error message carries the clone copy
		// report. It is shown before the base class finishes handling the thread.
		if (_networkUpdateSuccess) {
			FormField clonedFromField = ((FormDataTimesheet) _formData).getField(FormDataTimesheet.CLONE_FROM_ROW);
			displayDialogOutOfRangeTasks(clonedFromField.getErrorMessage());
		}
		
		super.notifyOfThreadComplete(thread);
	}
	
	/**
	 * Displays an alert dialog with a message describing on which days cloned tasks could not 
	 * be copied.
	 * 
     * @param message The message to be displayed
	 */
	private void displayDialogOutOfRangeTasks(String message) {
		// An empty message shows nothing.
		if (!message.isEmpty()) {
			{
				final String staticMessage = message;
				// A latch of one lets the calling thread wait while the dialog is built and shown
				// on the UI thread. Pressing OK releases it.
				final CountDownLatch latch = new CountDownLatch(1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(TimesheetEditActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(AppSettings.getTerm("Timesheet") + " copy result")
						.setMessage(staticMessage)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								latch.countDown();
								dialog.cancel();
							}
						});
						builder.create().show();
					}
				});
				// block the calling thread until the user dismisses the dialog
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	
	@Override
	protected boolean onMenuHome() {
		// A placeholder that was never saved is deleted when leaving through Home. The list then
		// reopens with the same filter status.
		if (_formData.getSyncStatus() == EntityTranDb.eSyncStatus.oatSyncDummy) ((FormDataTimesheet)_formData).delete();
		Intent intent = new Intent(this, TimesheetListActivity.class);
		intent.putExtra("status", _filterStatus);
		startActivity(intent);
		finish();
		
		return true;
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		// The flag is set after the base class has handled the back press.
		_backPressed = true;
    }
	
	/**
	 * Each instance reads the activity's current _formData and _customFieldHelper when it is
	 * built, which is why refresh recreates them.
	 */
	public class TimesheetEditViewAdapter extends OAListEditAdapter {
		public TimesheetEditViewAdapter(Context context, int section) {
			super(context, section, null, TimesheetEditActivity.this._formData, TimesheetEditActivity.this._customFieldHelper);
		}
		
		@Override
		protected void PopulateFieldViews() {
			AppSettings settings = AppSettings.getInstance();
			
			switch(_section) {
			case OpenAirListEditActivity.MAIN_SECTION:		// main
				boolean forceShowDefault = false;
				// In edit mode the default rows are forced visible unless the
				// ta_respect_new_defaults flag is set.
				if (_editing && !AppSettings.getBoolFlag("ta_respect_new_defaults")) forceShowDefault = true;
				
				// The order of _fieldIDs is the row order. Each optional row's condition is
				// repeated in _fieldViewTypeMap below, so the two must change together.
				_fieldIDs = new Vector<Integer>();
				// timesheet date
				_fieldIDs.add(Integer.valueOf(FormDataTimesheet.STARTS_ROW));
				// timesheet name
				_fieldIDs.add(Integer.valueOf(FormDataTimesheet.NAME_ROW));
				// clone timesheet date
				if (_formData != null && ((FormDataTimesheet)_formData).getSyncStatus() == EntityTranDb.eSyncStatus.oatSyncDummy)
					_fieldIDs.add(Integer.valueOf(FormDataTimesheet.CLONE_FROM_ROW));
				// customer/project/task
				if (forceShowDefault || AppSettings.getBoolFlag("ta_use_customer_project_default") || settings.isTA_ShowProjectTask())
					_fieldIDs.add(Integer.valueOf(FormDataTimesheet.CLIENT_PROJECT_TASK_ROW));
				// timetype
				if (forceShowDefault || AppSettings.getBoolFlag("ta_use_timetype_default")) _fieldIDs.add(Integer.valueOf(FormDataTimesheet.DEFAULT_TIME_TYPE_ROW));
				// category
				if ((!AppSettings.getBoolFlag("ta_force_service_from_project_task")) && (forceShowDefault || AppSettings.getBoolFlag("ta_use_category_default"))) _fieldIDs.add(Integer.valueOf(FormDataTimesheet.DEFAULT_ACTIVITY_ROW));
				// payroll type
				if (forceShowDefault || (AppSettings.getBoolFlag("ta_use_payroll_type_default") && (PayrolltypeDb.getActiveCount() > 0))) _fieldIDs.add(Integer.valueOf(FormDataTimesheet.DEFAULT_PAYROLL_TYPE_ROW));
				// comments
				_fieldIDs.add(Integer.valueOf(FormDataTimesheet.NOTES_ROW));
				
				_fieldViewTypeMap = new HashMap<Integer, Integer>();
				_fieldViewTypeMap.put(FormDataTimesheet.STARTS_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);		// timesheet date
				_fieldViewTypeMap.put(FormDataTimesheet.NAME_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL);		// name
				if (_formData != null && _formData.getSyncStatus() == EntityTranDb.eSyncStatus.oatSyncDummy)
					_fieldViewTypeMap.put(FormDataTimesheet.CLONE_FROM_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL);		// clone from
				if (forceShowDefault || AppSettings.getBoolFlag("ta_use_customer_project_default") || settings.isTA_ShowProjectTask())
					_fieldViewTypeMap.put(FormDataTimesheet.CLIENT_PROJECT_TASK_ROW, OAAdapterFactory.ITEM_LIST_EDIT_CLIENT_PROJECT_TASK);
				if (forceShowDefault || AppSettings.getBoolFlag("ta_use_timetype_default")) _fieldViewTypeMap.put(FormDataTimesheet.DEFAULT_TIME_TYPE_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
				if ((!AppSettings.getBoolFlag("ta_force_service_from_project_task")) && (forceShowDefault || AppSettings.getBoolFlag("ta_use_category_default"))) _fieldViewTypeMap.put(FormDataTimesheet.DEFAULT_ACTIVITY_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
				if (forceShowDefault || (AppSettings.getBoolFlag("ta_use_payroll_type_default") && (PayrolltypeDb.getActiveCount() > 0))) _fieldViewTypeMap.put(FormDataTimesheet.DEFAULT_PAYROLL_TYPE_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
				_fieldViewTypeMap.put(FormDataTimesheet.NOTES_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
				break;
			
			case OpenAirListEditActivity.CUSTOM_SECTION:		// custom fields
				_fieldIDs = new Vector<Integer>();
				_fieldViewTypeMap = new HashMap<Integer, Integer>();
				
				Vector <FormField> customFields = null;
				if (_formData != null) customFields = _formData.getCustomFormFields();
				if (customFields != null) {
					// Custom rows keep the form's order. Toggles get a toggle view, dates a
					// horizontal view, and all others a vertical view.
					for (FormField formField : customFields) {
						_fieldIDs.add(Integer.valueOf(formField.getFieldID()));
						if (formField instanceof FormFieldToggle) _fieldViewTypeMap.put(formField.getFieldID(), OAAdapterFactory.ITEM_LIST_EDIT_TOGGLE);
						else if (formField instanceof FormFieldDate) _fieldViewTypeMap.put(formField.getFieldID(), OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
						else _fieldViewTypeMap.put(formField.getFieldID(), OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL);
					}
				}
				break;
			}
		}
		
		/**
		 * This method is called by the formData object when
		 * it's data had changed.
		 * 
		 * @param formData The updated formData object
		 * 
		 */
		public void onFormDataChanged(FormData formData) {
			// Any change to the form rebuilds the whole screen.
			TimesheetEditActivity.this.refresh();
		}
	}
	
	/**
	 * Runs a full update through a new Connector on whatever thread calls it. An exception ends
	 * the update with no report.
	 */
	public void run() {
		Connector con = new Connector();
		try { con.updateFull(); }
		catch(Exception ex) {}
	}
	
	/**
	 * Rebuilds the main and custom field sections of the list.
	 */
	@Override
	public void refresh() {
		super.refresh();
		
		// New adapters are built against the current form on each call.
		_mainEditViewAdapter = new TimesheetEditViewAdapter(this, OpenAirListEditActivity.MAIN_SECTION);
		_adapter.addSection("Main", _mainEditViewAdapter, OpenAirListEditActivity.MAIN_SECTION);
		
		// custom fields
		_customEditViewAdapter = new TimesheetEditViewAdapter(this, OpenAirListEditActivity.CUSTOM_SECTION);
		// The custom section is registered whenever getTotalCount is positive, even if getCount
		// has hidden it.
		if (_customEditViewAdapter.getCount() == 0) _customEditViewAdapter.setVisible(false);
		if (_customEditViewAdapter.getTotalCount() > 0) _adapter.addSection("Additional Fields", _customEditViewAdapter, OpenAirListEditActivity.CUSTOM_SECTION);
		
		refreshGUI();
		
		refreshHeaderToolbar();
		
		// In edit mode the starts date is locked again after every rebuild.
		if (_editing) _formData.getField(FormDataTimesheet.STARTS_ROW).setEditable(false);
	}
	
	public void refreshGUI() {
		ListView listView = getListView();
		if (listView != null) listView.invalidateViews();
		// Keeps the custom section's visibility in step with its count after rule changes.
		if (_customEditViewAdapter != null) _customEditViewAdapter.setVisible(_customEditViewAdapter.getCount() > 0);
	}
	
	/**
	 * Validates all dirty fields and warns the user of any validation errors. Also displays each
	 * invalid field in sequence.
	 * 
     * @return True if all dirty fields are valid
	 */
	@Override
	public boolean validate() {
		// The form validates itself. Only the first loop pass acts: the adapter picks the topmost
		// invalid field, scrolls to it and shows its error in a toast.
		boolean bValid = _formData.validate();
		if (!bValid) {
			Vector<FormField> invalidFields = _formData.getInvalidFields();
			if (invalidFields.size() > 0) {
				FormField invalidField = null;
				
				// step through each field and display the first invalid field found
				for (int i = 0; i < invalidFields.size(); i++) {
					if (i == 0) {
						// found our first invalid field
						invalidField = _adapter.getTopFieldFrom(invalidFields);
						
						if (invalidField != null) {
							scrollTo(invalidField);
						}
					}
				}
				
				if (invalidField != null) StatusDisplayHandler.DisplayToast(invalidField.getErrorMessage(), Toast.LENGTH_LONG);
			}
		}
		
		return bValid;
	}
	
    /**
     * Opens the screen for choosing a timesheet to clone from.
     */
    private void clone_timesheet() {
    	// Passes the ID and the current form. The chosen result returns through onActivityResult,
    	// which installs the returned form.
    	Intent intent = new Intent(this, TimesheetCloneActivity.class);
		intent.putExtra("timesheetID", _timesheetID);
		if (_formData != null) _formData.removeListener(this);
		intent.putExtra("formData", _formData);
		startActivityForResult(intent, 0);
    }
}
