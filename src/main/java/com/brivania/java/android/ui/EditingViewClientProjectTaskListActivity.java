/*
 * Shows the customer, project and task fields that the passed form has, opens a picker for a
 * tapped field, writes the picked ids back into the form, and returns the form on accept. The
 * project list is limited to the chosen customer and the task list to the chosen project. Changing
 * a value clears the fields below it, and picking a project also sets its customer. Customer and
 * project pickers can search the server, and a search result is handled as a project.
 */
package com.brivania.java.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivania.java.android.R;
import com.brivania.java.android.app.CPTController;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.ProjectDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.form.FormFieldDBRecord;
import com.brivania.java.android.service.SyncService;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;
import com.brivania.java.android.ui.adaptor.OAListEditAdapter;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.ui.dialog.ListRecordDialog;
import com.brivania.java.android.ui.dialog.ListRecordWithSearchDialog;
import com.brivania.java.android.ui.editingrec.EditingPickerViewCPTRec;

import java.util.HashMap;
import java.util.Vector;

/**
 * Picker of customer (500), project (501) and project task (502) of a form; returns the changed "formData".
 */
public class EditingViewClientProjectTaskListActivity extends OpenAirListEditActivity implements ListRecordWithSearchDialog.SearchableDialogProvider {

	/**
	 * Lists only the fields the form has among the consecutive ids from CLIENT_FIELD to
	 * PROJECT_TASK_FIELD, in id order, all with one view type.
	 */
	public class CPTViewAdapter extends OAListEditAdapter
	{
		public CPTViewAdapter(Context context, int section)
		{
			super(context, section, null, EditingViewClientProjectTaskListActivity.this._formData, EditingViewClientProjectTaskListActivity.this._customFieldHelper);
		}

		protected void PopulateFieldViews() {
			_fieldIDs = new Vector<Integer>();
			_fieldViewTypeMap = new HashMap< Integer, Integer >();
			for (int fieldID = FormData.CLIENT_FIELD; fieldID <= FormData.PROJECT_TASK_FIELD; fieldID++) {
				if (_formData.getField(fieldID) != null) {
					_fieldIDs.add(fieldID);
					_fieldViewTypeMap.put(fieldID, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
				}
			}
		}
	}

	public CPTViewAdapter _adapter = null;
	private int _module = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_list_layout);
		Bundle bundle = getIntent().getExtras();
		FormData formData = null;
		if (bundle != null) {
			_module = bundle.getInt("module", 0);
			formData = (FormData) bundle.getSerializable("formData");
		}
		// Saved state wins over the intent, so the picks survive a recreated activity.
		if (savedInstanceState != null)
			formData = (FormData) savedInstanceState.getSerializable("formData");
		setFormData(formData);
		// Without a form the activity stays empty and sets up no adapter.
		if (_formData == null)
			return;
		setFilterStatus(_formData.getFilterStatus());
		initUIComponents();
		hideAttachmentsView();
		setStatusDisplayHandler(new StatusDisplayHandler(this, this, false));
		setMenuAcceptTitle("Set");

		_adapter = new CPTViewAdapter(this, OpenAirListEditActivity.MAIN_SECTION);
		setListAdapter(_adapter);

		ListView lv = getListView();
		if (lv != null) {
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					processClick(_adapter.getFormFieldOnPosition(position));
				}
			});
		}
		refresh();
	}

	/**
	 * Shows the list of customers, projects or project tasks available in the module under the selected parent.
	 */
	private void processClick(FormField ff) {
		// Null and read-only fields open no picker.
		if (ff == null || !ff.isEditable())
			return;
		int fieldID = ff.getFieldID();
		int parent = 0;
		boolean allowNone;
		if (fieldID == FormData.CLIENT_FIELD) {
			allowNone = CPTController.isEmptySelectionOfCustomerAllowed(_module);
		} else if (fieldID == FormData.PROJECT_FIELD) {
			// For projects the parent is the selected customer id; for tasks it is the selected
			// project id, as read below.
			parent = _formData.getIntValue(FormData.CLIENT_FIELD);
			allowNone = CPTController.isEmptySelectionOfProjectAllowed(parent, _module);
		} else {
			parent = _formData.getIntValue(FormData.PROJECT_FIELD);
			allowNone = CPTController.isEmptySelectionOfProjectTaskAllowed(parent, _module);
		}
		// The current id of the field becomes the preselected record.
		EditingPickerViewCPTRec edit = new EditingPickerViewCPTRec(fieldID, ff.getDisplayName(), ff.getFieldName(),
				((FormFieldDBRecord) ff).getRecordDBEntity(), null, _module, parent, _formData.getIntValue(fieldID));
		edit.populateData(false);

		// customers and projects can also be searched on the server
		ListRecordDialog dialog;
		if (fieldID == FormData.PROJECT_TASK_FIELD) {
			dialog = new ListRecordDialog(this, edit, this);
		} else {
			ListRecordWithSearchDialog searchDialog = new ListRecordWithSearchDialog(this, edit, this);
			searchDialog.setSearchableProvider(this);
			dialog = searchDialog;
		}
		dialog.setTitle(edit._editTitle);
		// The field id is the dialog type, matching the field ids that onDialogResult handles.
		dialog.setDialogType(fieldID);
		dialog.setAllowNone(allowNone);
		dialog.setData(edit._listPickerValues);
		dialog.setSelectedRecordId(edit.getSelectedPickerId());
		dialog.show();
	}

	/**
	 * Sets the picked id; the fields below it (project, task) no longer match and are cleared.
	 */
	private void setPickedValue(int fieldID, int value) {
		// Picking the same value again keeps the fields below it.
		if (_formData.getIntValue(fieldID) == value)
			return;
		_formData.setIntValue(fieldID, value);
		// Relies on consecutive ids: a new customer clears project and task, while a new project
		// clears only the task.
		for (int child = fieldID + 1; child <= FormData.PROJECT_TASK_FIELD; child++) {
			if (_formData.getField(child) != null)
				_formData.setIntValue(child, 0);
		}
	}

	@Override
	public void onDialogResult(int action, int fieldid, DialogResult result) {
		if (action != Activity.RESULT_OK)
			return;
		// Negative results are stored as 0.
		int value = Math.max(result.getInt(), 0);
		if (fieldid == ListRecordWithSearchDialog.SEARCH_RESULT)
			fieldid = FormData.PROJECT_FIELD; // a search result is a project
		// a project brings its customer
		if (fieldid == FormData.PROJECT_FIELD && value > 0 && _formData.getField(FormData.CLIENT_FIELD) != null) {
			// The project is read from the local database, where doSearch saves search results.
			ProjectDb project = (ProjectDb) DbHelper.getInstance().getRecordsWithWebId(ProjectDb.class, value);
			if (project != null)
				setPickedValue(FormData.CLIENT_FIELD, project.getCustomerid());
		}
		// The customer is set before the project, because setting the customer clears the project;
		// in the other order the picked project would be wiped.
		setPickedValue(fieldid, value);
		refresh();
	}

	@Override
	public boolean onQueryTextChange(ListRecordWithSearchDialog owningDialog, String newText) {
		// No live search while typing; the search runs only on submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(ListRecordWithSearchDialog owningDialog, String query) {
		// Runs the task named "doSearch" with the query for the dialog, and true marks the submit
		// as handled.
		SyncService.runSyncTask(owningDialog, "doSearch", query);
		return true;
	}

	@Override
	public void refresh() {
		super.refresh();
		if (_adapter != null)
			_adapter.notifyDataSetChanged();
	}

	@Override
	protected boolean onMenuAccept() {
		Intent i = getIntent();
		// The activity is removed from the form's listeners before the form goes into the result
		// intent.
		_formData.removeListener(this);
		i.putExtra("formData", _formData);
		setResult(Activity.RESULT_OK, i);
		finish();
		return true;
	}

	@Override
	public String getListLabel() {
		// The task term is added only when the form has a visible task field.
		String label = AppSettings.getTerm("Customer") + " / " + AppSettings.getTerm("Project");
		FormField task = (_formData != null) ? _formData.getField(FormData.PROJECT_TASK_FIELD) : null;
		if (task != null && task.isVisible())
			label += " / " + AppSettings.getTerm("Project_task");
		return label;
	}
}
