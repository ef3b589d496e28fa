package com.brivania.java.android.ui.timesheet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.TaskDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataTimesheet;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.ui.OpenAirListEditActivity;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;
import com.brivania.java.android.ui.adaptor.OAListEditAdapter;
import com.brivania.java.android.ui.adaptor.SeparatedListEditAdapter;
import com.brivania.java.android.ui.dialog.DialogFactory;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.ui.editingrec.EditingViewRec;
import com.brivania.java.android.ui.list.ListRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class TimesheetCloneActivity extends OpenAirListEditActivity implements AdapterView.OnItemClickListener {

	/*
	 * Cloned timesheet
	 */
	private TimesheetDb _newTimesheetData = null;
	/*
	 * Cloned timesheets task list
	 */
	private ArrayList <TaskDb> _clonedTasksList = null;
	/*
	 * Timesheet used as reference to clone
	 */
	private TimesheetDb			_referenceTimesheetData = null;
	/*
	 * Form data used by this editor
	 */
	private FormData			_formData = null;
	
	/**
	 * Building the android group and child views
	 */
	private TimesheetCloneEditViewAdapter		_editViewadapter;
	/*
	 * Time adjustment types
	 */
	public static enum eTimeAdjustment {
		/**
		 * The ordinals (0 to 3) serve as the record ids of the time adjustment options and are
		 * indexed back through values(). Reordering or inserting constants changes which
		 * adjustment a stored id selects.
		 */
		oatTimeAdjustmentNone,
		oatTimeAdjustmentClear,
		oatTimeAdjustmentSetOne,
		oatTimeAdjustmentSetEight
	};

	/*
	 * Time adjustment options map (used for view)
	 */
	public static final Map<eTimeAdjustment, String> _copyHoursOptionsMap = new HashMap<eTimeAdjustment, String>() {
		private static final long serialVersionUID = 5370454696911231336L;
		{
            // The form stores these strings as the chosen option and matches them back by exact
            // text in processClick, so each value must stay distinct.
            put(eTimeAdjustment.oatTimeAdjustmentNone, "Leave hours the same");
            put(eTimeAdjustment.oatTimeAdjustmentClear, "Clear the hours");
            put(eTimeAdjustment.oatTimeAdjustmentSetOne, "Set each cell to 1 hour");
            put(eTimeAdjustment.oatTimeAdjustmentSetEight, "Set each cell to 8 hours");            
        }
	};
	
    /*
     *  Return new timesheet
     */
    public TimesheetDb getNewTimesheetData() {

		return _newTimesheetData;
	}

    /*
     *  Return new timesheets task list
     */
    public ArrayList <TaskDb> getClonedTaskList() {

		return _clonedTasksList;
	}
	/*
	 *  Time adjustment options list (used for user selection feedback)
	 */
	protected ArrayList <ListRecord> _taskTimeAdjustments;
	/*
	 * Current adjustment selection
	 */
	private eTimeAdjustment _copyHoursOptionSelection = eTimeAdjustment.oatTimeAdjustmentNone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_list_layout);
				
		// The launching intent must carry a FormData extra under "formData".
		_formData = (FormData) this.getIntent().getExtras().getSerializable ("formData");
		// finish() only schedules closing, so the rest of onCreate still runs and _formData must
		// be usable even when the status is not oatSyncDummy.
		if (_formData.getSyncStatus() != EntityTranDb.eSyncStatus.oatSyncDummy) {

			finish();
		}
		
	    // The option list is built only once per instance.
	    if (_taskTimeAdjustments == null) 
	    	initTaskTimeAdjustments();
	      
	    // field 9 holds the copy hours option
	    if (_formData.getTextValue (FormDataTimesheet.CHANGE_HOURS_ROW) == null || _formData.getTextValue (FormDataTimesheet.CHANGE_HOURS_ROW).isEmpty()) 
	    	_formData.setTextValue (FormDataTimesheet.CHANGE_HOURS_ROW, _taskTimeAdjustments.get(0).getRecordValue());

        // setup the ui components
        initUIComponents();

        _adapter = new SeparatedListEditAdapter (this, R.layout.list_te_header);
        setListAdapter(_adapter);
   		setMenuAcceptTitle("Set");

        ListView listView = getListView();
        if (listView != null) listView.setOnItemClickListener(this);
       
        refresh();
		
	};
	
	
	
	//---------------------------------------------------------------------------------------
	@Override
	public void initUIComponents() {
	   	super.initUIComponents();
	   	
	   	hideAttachmentsView();
	}
	
	/*
	 * Returns the string for the label on the list view for the timesheet clone action.
	 */
	@Override
	public String getListLabel() {
		
		return "Copy " + AppSettings.getTerm("Timesheet");
	}
	
	/*
	 * Sets the OnItemClick listener implementation for the user to click on popup selection
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       	SeparatedListEditAdapter sla = (SeparatedListEditAdapter) parent.getAdapter();
    
    	Object obj = null;
    	if (sla != null)
    		obj = sla.getVisibleItem(position);
    
    	// Section headers and other non-field rows are ignored.
    	if (obj != null && obj instanceof FormField) {
    		
    		processClick((FormField)obj);
    	}
    }

	/**
	 * Redraws the list view and notifies the edit adapter
	 * 
	 */
	//---------------------------------------------------------------------------------------
	public void refreshGUI() {
		
		ListView listView = getListView();
		if (listView != null) 
			listView.invalidateViews();
				
		_editViewadapter.notifyDataSetChanged();
	}
	
	/**
	 * Refreshes the reference of the list adapter
	 * 
	 */
	//---------------------------------------------------------------------------------------
	@Override
	public void refresh() {

    	super.refresh();

    	// A new adapter is built on every refresh, which re-reads the form data. refreshGUI
    	// depends on this field, so refresh must run before it.
    	_editViewadapter = new TimesheetCloneEditViewAdapter(this);
    	
    	//
    	//Add the edit cells as the main section
    	//
    	_adapter.addSection("Main", _editViewadapter, OpenAirListEditActivity.MAIN_SECTION);
 
    	//
    	//Force the redraw of the UI
    	//
    	refreshGUI();

		//
		//refresh the toolbar items
		//
		refreshHeaderToolbar();
	}

	
	/**
	 * Handles a click on a form field, opening the matching selection dialog
	 * 
	 * @param formField
	 */
	//---------------------------------------------------------------------------------------
	private void processClick(FormField formField) {

		EditingViewRec edit = new EditingViewRec();

    	// Non-editable fields ignore clicks.
    	if (formField != null && formField.isEditable() == true) {

	        edit._editFieldType = formField.getFieldID();
	        
    		//process if a custom field
    		if (formField.getFieldID() > FormData.CUSTOM_ID_OFFSET)
    			_formData.processClickOnCustomField (formField, this);
    		else
	    		//process the regular fields (8: source timesheet, 9: copy hours option)
	    		switch (formField.getFieldID()) {
	    			case FormDataTimesheet.SOURCE_TIMESHEET_ROW: 
	    				String title = "Source " + AppSettings.getTerm("Timesheet");
	    				ArrayList <? extends ListRecord> listTimesheets = DbHelper.getInstance().populatePicker (TimesheetDb.createInstance(), null);
	    				int currentTimesheetId = ((FormDataTimesheet)_formData).getTimesheetId();
	    				// The picker preselects the timesheet the form already points to.
	    				DialogFactory.showSimpleListRecordDialog (this, title, listTimesheets, FormDataTimesheet.SOURCE_TIMESHEET_ROW, false, currentTimesheetId, null, null);
	    			break;
	    			
	    			case FormDataTimesheet.CHANGE_HOURS_ROW:
			    		int selectedOptionId = -1;

			    		String selectedOption = ((FormDataTimesheet) _formData).getTextValue (FormDataTimesheet.CHANGE_HOURS_ROW);
			    		Iterator<ListRecord> it = _taskTimeAdjustments.iterator();
			            while (it.hasNext()) {
			            	ListRecord option = it.next();
			                // Options are matched by display text. With no match the dialog opens
			                // with id -1, and if texts repeated, the last match would win.
			                if (option.getRecordValue().compareTo(selectedOption) == 0)
			                	selectedOptionId = option.getRecordId();
			            }

			    		DialogFactory.showSimpleListRecordDialog (this, "Time Adjustment", _taskTimeAdjustments, FormDataTimesheet.CHANGE_HOURS_ROW, false, selectedOptionId, null, null);
			    	break;
	    		}
    	}
	}
	
	/*
	 * Initializes the time adjustment options list
	 */
	//---------------------------------------------------------------------------------------
	protected void initTaskTimeAdjustments() {
		
		// The options are added in enum order, so each list position equals its record id.
		_taskTimeAdjustments = new ArrayList<ListRecord>();
		_taskTimeAdjustments.add(new ListRecord (eTimeAdjustment.oatTimeAdjustmentNone.ordinal(), _copyHoursOptionsMap.get(eTimeAdjustment.oatTimeAdjustmentNone)));
		_taskTimeAdjustments.add(new ListRecord (eTimeAdjustment.oatTimeAdjustmentClear.ordinal(), _copyHoursOptionsMap.get(eTimeAdjustment.oatTimeAdjustmentClear)));
		_taskTimeAdjustments.add(new ListRecord (eTimeAdjustment.oatTimeAdjustmentSetOne.ordinal(), _copyHoursOptionsMap.get(eTimeAdjustment.oatTimeAdjustmentSetOne)));
		_taskTimeAdjustments.add(new ListRecord (eTimeAdjustment.oatTimeAdjustmentSetEight.ordinal(), _copyHoursOptionsMap.get(eTimeAdjustment.oatTimeAdjustmentSetEight)));

	}
	/**
	 * A dialog has returned a result
	 * 
	 * @param id
	 * @param resultId
	 * @param resultValue
	 */
	@Override
	//---------------------------------------------------------------------------------------
	public void onDialogResult (int id, int resultId, DialogResult resultValue) {

		// determine the type of activity in progress (i.e. delete, field selection)
		if (id == RESULT_OK) {
			int startPosition = -1;
			if (resultValue != null) 
				startPosition = resultValue.getInt();
	       
			switch (resultId) {
	       	case FormDataTimesheet.SOURCE_TIMESHEET_ROW:

	       		// A missing result gives -1, so any id of 0 or below drops the source and returns
	       		// without a refresh.
	       		if ( startPosition > 0 ) {
					
					_referenceTimesheetData = (TimesheetDb)DbHelper.getInstance().getRecordWithId(TimesheetDb.class, startPosition);
	       			//Initialize new timesheet with form data
	       			_newTimesheetData = null;
	       			if (_formData != null) {
	       				//Get save timesheet
	       				_newTimesheetData = (TimesheetDb)DbHelper.getInstance().getRecordWithId(TimesheetDb.class, ((FormDataTimesheet)_formData).getTimesheetId());
	       				if (_newTimesheetData != null) {
	       					// Dates come from the form, not from the source, and the source's
	       					// title is never copied. Only the defaults, notes and per-row setting
	       					// are taken over.
	       					_newTimesheetData.setStarts (((FormDataTimesheet)_formData).getStarts());
	       					_newTimesheetData.setEnds (((FormDataTimesheet)_formData).getEnds());
	       					//Initialize new timehseet from reference timesheet - excluding title and the dates!!
	       					//
	       					if (_referenceTimesheetData != null) {
		       					_newTimesheetData.setDefault_categoryid(_referenceTimesheetData.getDefault_categoryid());
		       					_newTimesheetData.setDefault_customerid(_referenceTimesheetData.getDefault_customerid());
		       					_newTimesheetData.setDefault_payrolltypeid(_referenceTimesheetData.getDefault_payrolltypeid());
		       					_newTimesheetData.setDefault_projectid(_referenceTimesheetData.getDefault_projectid());
		       					_newTimesheetData.setDefault_projecttaskid(_referenceTimesheetData.getDefault_projecttaskid());
		       					_newTimesheetData.setDefault_timetypeid(_referenceTimesheetData.getDefault_timetypeid());
		       					_newTimesheetData.setNotes(_referenceTimesheetData.getNotes());
		       					_newTimesheetData.setDefault_per_row(_referenceTimesheetData.getDefault_per_row());
	       					}
	       				}
	       				if (_referenceTimesheetData != null) {
	       					_formData.setTextValue (FormDataTimesheet.CLONE_FROM_ROW, _referenceTimesheetData.getName());
	       					_formData.setTextValue (FormDataTimesheet.SOURCE_TIMESHEET_ROW, _referenceTimesheetData.getDisplayName());
	       				}
	       			}
	       		} else {
	       			_referenceTimesheetData = null;
	       			return;
	       		}
	       			
	       	break;	
	       		
	    	case FormDataTimesheet.CHANGE_HOURS_ROW:
    	    	// An out-of-range position keeps the previous selection, and the form text is
    	    	// still rewritten from it. The option's record id doubles as the enum ordinal, so
    	    	// eTimeAdjustment.values()[startPosition] maps the picked row back to its
    	    	// constant.
    	    	if (startPosition >= 0 && startPosition < eTimeAdjustment.values().length)
		    		_copyHoursOptionSelection = eTimeAdjustment.values()[startPosition];
    	   		_formData.setTextValue (FormDataTimesheet.CHANGE_HOURS_ROW, _copyHoursOptionsMap.get(_copyHoursOptionSelection));
    	   	break;
	       	}
			
			// The view is rebuilt only after an OK result.
			refresh();
		}
	}

	//---------------------------------------------------------------------------------------
	@Override
	public boolean validate() {
		
		// Accepting succeeds only once a source timesheet has been chosen.
		return (_referenceTimesheetData != null);
	}
	
	/**
	 * Finishes the activity
	 *
	 */
	//---------------------------------------------------------------------------------------
	private void finishActivity(Intent intent) {
	
		//Save back timesheets of interest
		setResult (RESULT_OK, intent);
		finish();	
	}
	
	
	/**
	 * Clones the reference timesheet tasks into the new timesheet
	 *
	 */
	//---------------------------------------------------------------------------------------
	public void processTaskClone() {
		
		//Create resulting cloned task list
		_clonedTasksList = new ArrayList <TaskDb>();
		//Iterate the reference time sheet task list
		if (_referenceTimesheetData != null) {
			for (TaskDb refTask: _referenceTimesheetData.getTasks()) {
				TaskDb newTask = TaskDb.createCopyForTimesheetClone (refTask, _referenceTimesheetData, _newTimesheetData, _copyHoursOptionSelection);
				_clonedTasksList.add (newTask);
			}	
			//Save timesheet back
			((FormDataTimesheet)_formData).setTimesheetData(_newTimesheetData);
			//Save new task list if there is any time data
			if (_copyHoursOptionSelection != eTimeAdjustment.oatTimeAdjustmentClear)
				((FormDataTimesheet)_formData).setCloneTaskList(_clonedTasksList);
				
		}
		
	}
	
	/**
	 * Accepts the clone settings and returns the form data
	 * 
	 * @return true if processed
	 */
	//---------------------------------------------------------------------------------------
	protected boolean onMenuAccept() {
		
		// This runs before validate(). With no source chosen it leaves an empty task list and does
		// not touch the form data.
		processTaskClone();
		
		Bundle bundle = new Bundle();
		// The "type" extra is always 2. The form data is attached only after a source timesheet
		// was picked.
		bundle.putInt("type", 2);
		Intent intent = new Intent();
		
		if(this.validate()) {

			intent.putExtra("formData", _formData);
		}
		
		intent.putExtras(bundle);
		finishActivity(intent);
		
		return true;
	}
	
	/**
	 * Implement the activity back pressed
	 * 
	 */
	//---------------------------------------------------------------------------------------
	@Override
	public void onBackPressed()
	{
 		// This reports RESULT_OK with no intent, so the caller gets no "formData" extra, before
 		// the normal back handling runs.
 		finishActivity(null);
			
        //
        //now continue with the rest of the click operation
        //
        super.onBackPressed();
	}
	
	public void run() {
	   	//
		// sync with server
		//
		Connector con = new Connector();
		try {
			// Any exception from updateFull is discarded, so the caller cannot tell whether the
			// sync ran.
			con.updateFull();
		} catch (Exception e) {
		}

	}
	
	/**
	 * Refreshes the view when the form data changes
	 * 
	 */
	//---------------------------------------------------------------------------------------
	@Override
	public void onFormDataChanged(FormData formData) {
		
    	refresh();
	}

	/**
	 * Adapts the data to list view items
	 * 
	 */
    private class TimesheetCloneEditViewAdapter extends OAListEditAdapter {
    	
        public TimesheetCloneEditViewAdapter(Context context) {
        	
        	super(context, OpenAirListEditActivity.MAIN_SECTION, null, TimesheetCloneActivity.this._formData, TimesheetCloneActivity.this._customFieldHelper);
        }
        
        //---------------------------------------------------------------------------------------
        protected void PopulateFieldViews() {
        
        	// The order here is the row order on screen: source first, then time adjustment.
        	_fieldIDs = new Vector<Integer>();
        	_fieldIDs.add(FormDataTimesheet.SOURCE_TIMESHEET_ROW);
        	_fieldIDs.add(FormDataTimesheet.CHANGE_HOURS_ROW);
        	_fieldViewTypeMap = new HashMap<Integer, Integer>();
        	_fieldViewTypeMap.put(FormDataTimesheet.SOURCE_TIMESHEET_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL);
        	_fieldViewTypeMap.put(FormDataTimesheet.CHANGE_HOURS_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL);
        }
    }
}
