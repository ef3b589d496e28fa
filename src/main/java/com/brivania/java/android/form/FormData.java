package com.brivania.java.android.form;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.ProjecttaskDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.OpenAirListEditActivity;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.ui.editingrec.EditingPickerViewCPTRec;
import com.brivania.java.android.utils.DateTimeHelper;
import com.brivania.rwjsdk.OAParser;
import com.brivania.rwjsdk.OAParserException;

import java.io.Serializable;
import java.sql.Time;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Vector;

/**
 * 
 * Base abstract class for all classes that hold data
 * for a form on OpenAir.
 * 
 */
public abstract class FormData extends Observable implements Serializable, Iterable<FormField>
{
	private static final long serialVersionUID = 1L;
	/**
	 * These fixed ids lie below CUSTOM_ID_OFFSET, so the custom-field branches of the getters and
	 * setters never handle them.
	 */
	static public final int CLIENT_FIELD = 500;
	static public final int PROJECT_FIELD = 501;
	static public final int PROJECT_TASK_FIELD = 502;
	static public final int ATTACHMENT_COUNTER_FIELD = 503;
	static public final int ATTACHMENT_ID_FIELD = 504;
	static public final int CLIENT_PROJECT_FIELD = 505;
	
	/* Start of IDs to use for recordtype/projecttask custom field */
	static public final int CUSTOM_ID_OFFSET = 1000;

	/** Main record for this form data */
	protected EntityTranDb _mainRecord;
	
	/** Name of this form */
	protected String _formName;
	
	/** Maps a field ID to the corresponding FormField in this form data */
	protected HashMap<Integer, FormField> _fieldsIDToFormMap = new HashMap<Integer, FormField>();
	
	/** Maps an integer index to the database names for all the fields in the form (including custom fields ) of the main record */
	protected HashMap<Integer, String> _fieldsIndexToDBNameMap = new HashMap<Integer, String>();

	/** Maps an integer index to the database names for all the default fields in the form of the main record */
	protected HashMap<Integer, String> _fieldsIndexToDefaultDBNameMap = new HashMap<Integer, String>();
	
	/* Helper handling the custom fields of this form */
	protected CustomFieldHelper 	  _customFieldHelper = null;

	/** Flag indicating whether this form data has been modified but not yet saved */
	private boolean _isDirty  = false;
	
	/** Flag indicating whether this FormData instance is for adding a new record */
	protected boolean _addingNew;
	
	/**
	 * All fields in insertion order. This is the order used for iteration and for
	 * getInvalidFields.
	 */
	protected Vector<FormField> _fields = new Vector<FormField>();
	
	/** List of classes implementing the FormDataListener interface */
	protected Vector<FormDataListener> _formDataListeners = new Vector<FormDataListener>();
	
	protected FormData(String formName) 
	{
		super();
		setFormName(formName);
	}
	
	public String getDisplayName()
	{
		return "No Name";
	}

	/**
	 * @return the main record's id
	 */
	public int getMainRecordId()
	{
		// 0 when no main record is set, as for the web id below.
		return _mainRecord != null ? _mainRecord.getId() : 0;
	}
	
	/**
	 * @return the main record
	 */
	public EntityTranDb getMainRecord()
	{
		return _mainRecord;
	}
	
	/**
	 * @return the internet (server) id
	 */
	public int getMainRecordWebId()
	{
		return _mainRecord != null ? _mainRecord.getWebid() : 0;
	}
	
	/**
	 * @return the synchronization status of the record
	 */
	public EntityTranDb.eSyncStatus getSyncStatus()
	{
		// oatSyncDummy stands in for the status when no main record is set.
		return _mainRecord != null ? _mainRecord.getSyncStatus() : EntityTranDb.eSyncStatus.oatSyncDummy;
	}
	
	/**
	 * @return true if the record has no filter status
	 */
	public boolean isDeleted()
	{
		// In this class getFilterStatusStr always returns "", so an instance reports deleted
		// unless a subclass supplies a status.
		return (getFilterStatusStr() == null || (getFilterStatusStr().isEmpty())); 
	}
	
	/**
	 *  Method to process the form; fails when there is no internet connection.
	 * @param operation
	 * @return true if successful, False otherwise
	 * @throws OAParserException
	 */
	public boolean processForm( OAParser.oaAction operation) throws OAParserException
	{
		boolean flag = true;
		
		// The base version only checks connectivity. Offline, the user is notified and false is
		// returned; online, it returns true without doing anything else.
		if (!Connector.isOnline())
		{	
			NotificationCenter.notifyNoInternet();
			flag = false;
		}
		return flag;
	}	
	
	/**
	 * Sets the name of this form
	 * @param formName	the name of this form
	 */
	public void setFormName(String formName)
	{
		this._formName = formName;		
	}
	
	/**
	 * @return the name of this form
	 */
	public String getFormName() 
	{
		return _formName;
	}
	
	/**
	 * Reload the data 
	 * Should be overridden by descendant classes
	 */
	public void reloadData(){}

	/**
	 * Adds a field to this form data
	 * @param formField		the field to add
	 */
	public void addField(FormField formField)
	{
		// If two fields share an id, the map keeps the later one while _fields keeps both, so
		// getField and iteration can disagree.
		_fields.add(formField);
		_fieldsIDToFormMap.put(formField.getFieldID(), formField);
	}
	
	/**
	 * Returns the form field with the specified field id for this form data
	 * @param fieldID	the field id to search for
	 * @return the form field
	 */
	public FormField getField(int fieldID)
	{
		return _fieldsIDToFormMap.get(fieldID);
	}
	
	/** 
	 * Return a Vector of FormFields where there is an error set
	 * and the field is visible
	 * @return <FormField> vector or empty.
	 */
	public Vector<FormField> getInvalidFields()
	{
		Vector<FormField> invalidFields = new Vector<FormField>();

		// Hidden fields are never reported as invalid, even when they carry an error.
		for( FormField formField : _fields)
			if( formField.isVisible() == true && formField.isValid() == false)
				invalidFields.add(formField);
	
		return invalidFields;
	}

	/**
	 * Returns the form field with the specified field name for this form data
	 * @param fieldName	the field name to search for (case insensitive)
	 * @return the form field
	 */
	public FormField getFieldByName(String fieldName)
	{
		FormField result = null;

		for (FormField formField : _fields)
		{
			String fieldIterName = formField.getFieldName();

			// Returns the first match in insertion order. Fields without a name never match.
			if (fieldIterName != null && fieldIterName.compareToIgnoreCase (fieldName) == 0)
			{
				result = formField;
				break;
			}
		}

		return result;
	}
		
	/**
	 * @return all custom fields for this form data (the custom field helper must be set first)
	 */
	public Vector<FormField> getCustomFormFields() 
	{
		// Throws NullPointerException if the custom field helper has not been set.
		return _customFieldHelper.getCustomFormFields();
	}

	/**
	 * Event handler for when the user clicks on a field.
	 * @param formField	The form field that the user clicked on
	 * @param activity	The edit view that is displaying this form's fields
	 */
	public void processClickOnCustomField(FormField formField, OpenAirListEditActivity activity)
	{
		// Clicks are ignored when no custom field helper is set.
		if( _customFieldHelper != null)
			_customFieldHelper.processClick(formField, activity);
	}
	
	/** 
	 * Handles a result from the dialog allowing the user to enter a value.
	 * @param  result the dialog result code; -1 means OK
	 * @param  fieldId the fieldid that the user clicked to invoke the dialog.
	 * @param  data the value entered in the dialog
	 */
	public void onDialogResult( int result, int fieldId, DialogResult data)
	{
		// Only a dialog result of -1 (OK) is applied, and only to ids strictly above
		// CUSTOM_ID_OFFSET, so id 1000 itself and the fixed ids 500 to 505 are never written here.
		if( result == -1 && fieldId > FormData.CUSTOM_ID_OFFSET)
		{
			FormField formField = getField( fieldId);
			
			// Date and register-record fields are resolved by their class before the helper is
			// asked for a record type, so they never reach the type switch below.
			if( formField instanceof FormFieldDate)
			{
				formField.setDateValue( data.getDate());
				return;
			}
			
			if( formField instanceof FormFieldRegisterRecord)
			{
				formField.setIntValue( data.getInt());
				return;
			}
			
			String fieldType = _customFieldHelper.getRecordTypeForField( fieldId);
			
			int viewType = -1;
			
			switch (fieldType)
			{
			case "numeric":
				viewType = 0;
				break;

			case "hours":
				viewType = 1;
				break;

			case "days":
				viewType = 2;
				break;

			case "percent":
				viewType = 3;
				break;

			case "currency":
				viewType = 4;
				break;
			}
			
			// Numeric-like types store the dialog's double as text, e.g. 2.5 becomes "2.5" and 3
			// becomes "3.0". Every other type, including unknown ones (viewType -1), stores the
			// dialog's string.
			switch(viewType)
			{
			case 0:  // Numeric
			case 1:	 // Hours
			case 2:  // Days
			case 3:  // Percent
			case 4:  // Currency
				formField.setTextValue ( String.valueOf ( data.getDouble () ) ); 
				break;
				
			default:
				formField.setTextValue ( data.getString () ); 
				break;
			}
		}
	}
	
	/**
	 * Set the field to a text value
	 * @param fieldID	The field to set
	 * @param textValue	The text value to set to
	 */
	public void setTextValue(int fieldID, String textValue)
	{
		// Only custom ids are stored by this base class. Any other id is still marked dirty and
		// broadcast, so a subclass must store it itself.
		if( fieldID > FormData.CUSTOM_ID_OFFSET && _customFieldHelper != null)
			_customFieldHelper.setTextValueToField(fieldID, textValue);
		
		setDirty(true);
		
		// setChanged must come before notifyObservers, or Observable skips the notification.
		// Observers receive the field id as the argument.
		setChanged();
		notifyObservers(fieldID);
		
		if (_formDataListeners != null && _formDataListeners.size() > 0)
		{			
			// Each listener gets the value first and then the general change event, in
			// registration order. Null entries are skipped.
			for( FormDataListener listener : _formDataListeners) 
			{				
				if ( listener != null)
				{
					listener.onFormDataValueSet( this, fieldID, textValue);
					listener.onFormDataChanged(this);
				}
			}
		}
	}
	
	/**
	 * Get the text value for a specified field
	 * @param fieldID	The field to get
	 * @return The textual value
	 */
	public String getTextValue(int fieldID)
	{
		// Returns "" for non-custom ids or when no custom field helper is set.
		String retValue = "";
		
		if( fieldID > FormData.CUSTOM_ID_OFFSET && _customFieldHelper != null)
			retValue = _customFieldHelper.getTextValueForField(fieldID);
			
		return retValue;
	}

	
	/**
	 * Set the field to a boolean value
	 * @param fieldID	The field to set
	 * @param boolValue	The boolean value to set
	 */
	public void setBoolValue(int fieldID, boolean boolValue)
	{
		if( fieldID > FormData.CUSTOM_ID_OFFSET && _customFieldHelper != null)
			_customFieldHelper.setBoolValueToField(fieldID, boolValue);

		setDirty(true);

		setChanged();
		notifyObservers(fieldID);

		if (_formDataListeners != null && _formDataListeners.size() > 0)
		{			
			for( FormDataListener listener : _formDataListeners) 
			{				
				if (listener != null)
				{
					listener.onFormDataValueSet(this, fieldID, boolValue);
					listener.onFormDataChanged(this);
				}
			}
		}
	}

	/**
	 * Get the boolean value for a specified field
	 * @param fieldID	The field to get
	 * @return The boolean value
	 */
	public boolean getBoolValue(int fieldID)
	{
		// False for non-custom ids or when no custom field helper is set.
		boolean retValue = false;
		
		if( fieldID > FormData.CUSTOM_ID_OFFSET && _customFieldHelper != null)
			retValue = _customFieldHelper.getBoolValueForField(fieldID);
			
		return retValue;
	}

	/**
	 * Method to retrieve a double value from the registered field id
	 * @param fieldID in which the data is stored 
	 * @return a double data value from the field 
	 */
	public double getDoubleValue(int fieldID)
	{
		// The base class keeps no double values, so this always returns 0.0 whatever
		// setDoubleValue was given.
		return 0.0;
	}

	/**
	 * Method to store the myDouble data value into the registered field id
	 * @param fieldID in which the data must be stored
	 * @param myDouble the data value to be stored
	 */
	public void setDoubleValue(int fieldID, double myDouble)
	{
		// Nothing is stored here; the field is only marked dirty and broadcast.
		setDirty(true);

		setChanged();
		notifyObservers(fieldID);

		// Listeners receive only onFormDataValueSet here, not onFormDataChanged.
		if (_formDataListeners != null && _formDataListeners.size() > 0)
		{
			for( FormDataListener listener : _formDataListeners)
			{
				if (listener != null)
					listener.onFormDataValueSet(this, fieldID, myDouble);
			}
		}
	}

	/**
	 * This method provides retrieves the int data value from the field id and returns it
	 * @param fieldID  to indicate which int value is to be retrieved
	 * @return the int holding the data value from the form
	 */
	public int getIntValue(int fieldID)
	{
		// 0 for non-custom ids or when no custom field helper is set.
		int retValue = 0;
		
		if( fieldID > FormData.CUSTOM_ID_OFFSET && _customFieldHelper != null)
			retValue = _customFieldHelper.getIntValueForField(fieldID);
			
		return retValue;
	}

	/**
	 * Method to set a time value for the field
	 * @param fieldID
	 * @param time
	 * @param negative
	 */
	public void setTimeValue(int fieldID, Time time, boolean negative)
	{
		// The time is never stored by this class. It reaches only the listeners, together with the
		// negative flag.
		setDirty(true);
		setChanged();
		notifyObservers(fieldID);

		if (_formDataListeners != null && _formDataListeners.size() > 0)
		{
			for( FormDataListener listener : _formDataListeners) 
			{
				if (listener != null)
				{
					listener.onFormDataValueSet(this, fieldID, time,negative);
					listener.onFormDataChanged(this);
				}
			}
		}
	}

	/**
	 * Method to retrieve the time value from the fieldId
	 * @param fieldID to be used for retrieving the time value
	 * @return time value
	 */
	public long getTimeValue(int fieldID)
	{
		// Always 0 in this class.
		return 0;
	}

	/**
	 * This method sets the int value passed to the corresponding field id
	 * @param fieldID to which the value is to be set
	 * @param min the int value
	 */
	public void setIntValue(int fieldID, int min)
	{
		if( fieldID > FormData.CUSTOM_ID_OFFSET && _customFieldHelper != null)
			_customFieldHelper.setIntValueToField(fieldID, min);
		
		setDirty(true);
		setChanged();
		notifyObservers(fieldID);

		if (_formDataListeners != null && _formDataListeners.size() > 0)
		{
			for( FormDataListener listener : _formDataListeners) 
			{
				if (listener != null)
				{
					listener.onFormDataValueSet(this, fieldID, min);
					listener.onFormDataChanged(this);
				}
			}
		}
	}

	/**
	 * Method to store date value for the registered field id
	 * @param fieldID to which the date is to be set
	 * @param date to be stored
	 */
	public void setDateValue(int fieldID, Date date)
	{
		if( fieldID > FormData.CUSTOM_ID_OFFSET && _customFieldHelper != null)
			_customFieldHelper.setDateValueToField(fieldID, date);

		setDirty(true);
		setChanged();
		notifyObservers(fieldID);

		if (_formDataListeners != null && _formDataListeners.size() > 0)
		{
			for( FormDataListener listener : _formDataListeners) 
			{
				if (listener != null)
				{
					listener.onFormDataValueSet(this, fieldID, date);
					listener.onFormDataChanged(this);
				}
			}
		}
	}
	
	/**
	 * Method to retrieve the date value 
	 * @param fieldID from which the date is  to be retrieved
	 * @return the  Date value 
	 */
	public Date getDateValue(int fieldID)
	{
		// Null for non-custom ids or when no custom field helper is set.
		Date retValue = null;
		
		if( fieldID > FormData.CUSTOM_ID_OFFSET && _customFieldHelper != null)
			retValue = _customFieldHelper.getDateValueForField(fieldID);
			
		return retValue;
	}

	/**
	 * 
	 * Adds the passed listener to the list of listeners registered for
	 * data change notifications
	 * @param listener
	 */
	public void addListener(FormDataListener listener)
	{
		// Duplicates are detected with equals, so the same listener is notified only once per
		// event.
		if (!_formDataListeners.contains(listener))
		{
			_formDataListeners.add(listener);
		}
	}
	
	/**
	 * Removes the passed listener from the list of listeners registered for
	 * data change notifications
	 * @param listener
	 */
	public void removeListener(FormDataListener listener)
	{
		_formDataListeners.remove(listener);
	}
	
	/**
	 * Removes all listeners from the list of listeners registered for
	 * data change notifications
	 */
	public void removeAllFormDataListeners()
	{
		_formDataListeners.removeAllElements();
	}

	/**
	 * Triggers event notification to any listeners registered with this 
	 * form data, that the data has changed.
	 */
	public void notifyOnDataChanged()
	{		
		if (_formDataListeners != null && _formDataListeners.size() > 0)
		{
			for( FormDataListener listener : _formDataListeners) 
			{				
				if (listener != null)
				{
					listener.onFormDataChanged(this);
				}
			}
		}
	}
	
	/**
	 * @param bDirty sets the is dirty flag
	 */
	public void setDirty(boolean bDirty)
	{
		_isDirty = bDirty;
	}
	
	/** 
	 * @return true if the data is dirty (ie unsaved data exists)
	 */
	public boolean isDirty()
	{
		return _isDirty;
	}
	
	/**
	 * Sets whether this FormData instance is for a new record
	 * @param addingNew
	 */
	public void setIsAddingNew(boolean addingNew) 
	{
		_addingNew = addingNew;
	}
	
	/**
	 * @return whether this FormData instance is for a new record
	 */
	public boolean isAddingNew() 
	{
		return _addingNew;
	}
	
	/**
	 * @return the filter status - derived classes override this method to get the
	 * filter status from the appropriate field of the main record
	 */
	public String getFilterStatusStr() 
	{
		return "";
	}
	
	/** Convert the string found in the FILTER_STATUS Db MAIN_RECORD column as an int 
	 * @return an int key status value of the minor subtype of the filter
	 */
	public int getFilterStatus()
	{
		String status = getFilterStatusStr(); 
		
		return OpenAirListActivity.convertEntityStatus( status );
	}
	
	/**
	 * @return true if this record is OK to edit
	 */
	public boolean isContentEditable() 
	{
		int intStatus = getFilterStatus();
		
		// Both comparisons are always evaluated because of the non-short-circuit |. Neither has
		// side effects, so the result equals the || form.
		return (intStatus == 4 | intStatus == 2);
	}
	
	/**
	 * @return true if this record is OK to submit
	 */
	public boolean isContentSubmitable() 
	{
		int intStatus = getFilterStatus();
		
		return (intStatus == 4 | intStatus == 2);
	}
	
	/**
	 * @return true if this submission is OK to approve
	 */
	public boolean isContentApprovable() 
	{
		// Approve and reject accept the same single status value.
		return (getFilterStatus() == 32);
	}
	
	/**
	 * @return true if this submission is OK to reject
	 */
	public boolean isContentRejectable() 
	{
		return (getFilterStatus() == 32);
	}
	
	/**
	 * Action triggered by a button click indicated the id passed
	 * @param id  to indicate which button was clicked
	 */
	public void onFormAction(int id)
	{		
		if (_formDataListeners != null && _formDataListeners.size() > 0)
		{			
			for(FormDataListener listener : _formDataListeners)
			{
				if (listener != null)
				{
					listener.onFormAction(id);	
				}
			}
		}
	}
	
	protected void prepareFieldsForValidation()
	{
		// Clears every error, on regular and custom fields alike. validate does not do this
		// itself, so errors from an earlier run remain unless this is called first.
		Iterator<FormField> formDataIterator = iterator();
		while(formDataIterator.hasNext())
		{			
			FormField formField = formDataIterator.next();
			formField.setError( FormField.ERROR_VALID, "");
		}		
	}
	
	/**
	 * Validate the main record data as required
	 * @return true if valid else false
	 */
	public boolean validate()
	{	
		// Iterating the form calls getCustomFormFields, so the custom field helper must be set
		// before validating.
		boolean bValid = true;

		// First check fields marked required on the form itself
		Iterator<FormField> formDataIterator = iterator();
		while(formDataIterator.hasNext())
		{
			boolean bRequiredButEmpty = false;
			
			FormField formField = formDataIterator.next();
			if( formField != null )
			{
				if ( formField.getFieldID() == FormData.PROJECT_TASK_FIELD && formField.isVisible() )
				{
					// The picker module defaults to expense and switches to timesheet only when
					// the main record is a TimesheetDb.
					int module = OpenAirApplication.EXPENSE;
					if( _mainRecord instanceof TimesheetDb )	module = OpenAirApplication.TIMESHEET;
	
					// The picker is built from the current project and task selection so that
					// _numLines reflects the tasks available for that project.
					final int projectID  = getIntValue( PROJECT_FIELD );
					final int timeCodeID = getIntValue( PROJECT_TASK_FIELD );
					
					EditingPickerViewCPTRec edit = new EditingPickerViewCPTRec( formField.getFieldID(), formField.getDisplayName(), 
						formField.getFieldName(), new ProjecttaskDb(), null, module, 
						projectID, timeCodeID);					
					
					// A task is only required when the picker has tasks to choose from
					bRequiredButEmpty = formField.isRequiredOffFormButEmpty() && edit._numLines != 0;
				}
				else
				{
					bRequiredButEmpty = formField.isRequiredOffFormButEmpty();
				}
				
				if( bRequiredButEmpty )
				{
					bValid = false;
					String msgError = formField.getDisplayName() + " missing. Required fields are marked by an asterisk.";
					formField.setError( FormField.ERROR_MISSING_VALUE, msgError);
				}
			}							
		}
		
		// ***************************
		// Then run the rules engine 
		//
		if( bValid)
		{
			// The rules engine runs only when every required field is filled, so rule errors never
			// appear alongside missing-value errors.
			bValid = FormRulesHelper.validateRules( this);
		}

		return bValid;
	}
	
	/**
	 * Invoked when an error is set on a field
	 * @param formField
	 * @param numError
	 * @param errorMsg
	 */
	public void onErrorSet( FormField formField, int numError, String errorMsg)
	{
		// Observers are told to refresh the field, but the form is not marked dirty and listeners
		// are not called. The same applies in onEditableSet.
		setChanged();
		notifyObservers( formField.getFieldID());
	}

	/**
	 * Invoked when the field is set to editable or not editable
	 * @param formField
	 * @param isEditable
	 */
	public void onEditableSet( FormField formField, boolean isEditable)
	{
		setChanged();
		notifyObservers( formField.getFieldID());		
	}
	
	/**
	 * Get the field table name
	 * Derived class to override this method
	 * @return the field table name
	 */
	protected String getFieldTableName()
	{
		return "";
	}
	
	/**
	 * Validate the form data against the rules engine
	 * @return true if valid else false
	 */
	public boolean validateCommon()
	{
		// ***************************
		// Run the rules engine
		//
		return FormRulesHelper.validateRules(this);
	}

	/**
	 * 
	 * @return iterator to this form
	 */
	public Iterator<FormField> iterator()
	{
		return new FormDataIterator(this);
	}
	
	/**
	 * Get the default name of this field in the db
	 * @param ID	ID of the field
	 * @return default name of this field in the db
	 */
	public String getFieldDefaultName(int ID)
	{
		// Null when the id has no default database name.
		return _fieldsIndexToDefaultDBNameMap.get( ID);
	}

	
	/**
	 * set default values to the fields based on the field definition from the WEB 
	 */
	protected void setDefaultValues()
	{
		// The first call's result is discarded; the list is fetched again below.
		_customFieldHelper.getCustomFormFields();
				
		Vector<FormField> customFields = getCustomFormFields();
		
		if(customFields != null)
		{
			for( FormField formField : customFields) 
			{
				String defaultValue = FormRulesHelper.getFieldDefaultValue(getFormName(), formField.getFieldName());
				
				if(!defaultValue.isEmpty())
				{
					if( formField instanceof FormFieldToggle)
					{
						// Any default containing "ON", e.g. "ON" or "ONE", switches the toggle on.
						// Compare setDefaultBooleanValue, which accepts only "1".
						formField.setBoolValue(defaultValue.contains("ON"));
					}
					else if( formField instanceof FormFieldDate)
					{
						// An unparsable date default is skipped and leaves the field unchanged.
						Date date = DateTimeHelper.createDateFromString( defaultValue );
						if( date != null) formField.setDateValue(date);
					}
					else
					{
						// These defaults go straight to the FormField, so the form is not marked
						// dirty and no observers or listeners are notified.
						formField.setTextValue(defaultValue);	
					} 
				}
			}
		}
	}
	
	/**
	 * Update the form with any changes to the
	 * custom field information. 
	 */
	protected void updateCustomFields()
	{
		Vector<FormField> customFormFields = _customFieldHelper.getCustomFormFields();
		if( customFormFields != null)
			for( FormField formField : customFormFields)
			{
				// Matching is by field id, so a custom field whose id is already registered is not
				// added a second time.
				FormField existingFormField = getField(formField.getFieldID());
				if( existingFormField == null)
				{
					addField(formField);						
				}
			}
	}

	/**
	 * Class that iterates through all form fields in the main form data record and custom fields data
	 */
	public class FormDataIterator implements Iterator <FormField>
	{
		Vector<FormField> _regularFields;
		Vector<FormField> _customFields;
		Iterator _regularIterator;
		Iterator _customIterator;

		FormDataIterator(FormData formData)
		{
			// The iterator reads the live _fields vector and custom list. Adding fields during
			// iteration may make the underlying iterators throw.
			_regularFields = formData._fields;
			_customFields = formData.getCustomFormFields();
			
			_regularIterator = _regularFields.iterator();
			if (_customFields != null) {
				_customIterator = _customFields.iterator();
			}
		}

		@Override
		public boolean hasNext()
		{
			// When the custom list is null, only regular fields are visited.
			return (_regularIterator.hasNext() || (_customIterator != null && _customIterator.hasNext()));
		}

		/**
		 * Regular fields come first, then custom fields. When both are exhausted this returns null
		 * instead of throwing NoSuchElementException.
		 */
		@Override
		public FormField next()
		{
			//get from regular list first
			return _regularIterator.hasNext() ? (FormField) _regularIterator.next() : (_customIterator.hasNext() ? (FormField) _customIterator.next() : null) ;
		}

		/**
		 * Removal does nothing; fields cannot be removed through this iterator.
		 */
		@Override
		public void remove()
		{
			
		}
				
	}
	
	/**
	 * To set the default value for form field date components
	 * @param field date component
	 */
	protected void setDefaultDateValue( FormField field)
	{
		if( field != null)
		{
			String defaultValue = FormRulesHelper.getFieldDefaultValue( getFormName(), getFieldDefaultName( field.getFieldID()));
			
			if( !defaultValue.isEmpty())
			{
				Date date = DateTimeHelper.createDateFromString( defaultValue);
				if( date != null) setDateValue(field.getFieldID(), date);
			}
		}
	}

	/**
	 * To set the default value for form field boolean components
	 * @param field boolean component
	 */
	protected void setDefaultBooleanValue( FormField field)
	{
		if( field != null)
		{
			String defaultValue = FormRulesHelper.getFieldDefaultValue( getFormName(), getFieldDefaultName( field.getFieldID()));
			
			if( !defaultValue.isEmpty())
			{
				boolean boolValue = false;
				
				// Only the exact string "1" gives true; any other non-empty default gives false.
				if( defaultValue.equals("1")) boolValue = true;
				
				setBoolValue(field.getFieldID(), boolValue);
			}
		}
	}

	/**
	 * To set the default value for form field text components
	 * @param field text component
	 */
	protected void setDefaultTextValue( FormField field)
	{
		if( field != null)
		{
			String defaultValue = FormRulesHelper.getFieldDefaultValue( getFormName(), getFieldDefaultName( field.getFieldID()));
			
			if( !defaultValue.isEmpty())
			{				
				setTextValue(field.getFieldID(), defaultValue);
			}
		}
	}

	/**
	 * To set the default value for form field double components
	 * @param field double component
	 */
	protected void setDefaultDoubleValue( FormField field)
	{
		if( field != null)
		{
			String defaultValue = FormRulesHelper.getFieldDefaultValue( getFormName(), getFieldDefaultName( field.getFieldID()));
			
			if( !defaultValue.isEmpty())
			{
				// Double.valueOf throws NumberFormatException when the default is not a number,
				// e.g. "abc".
				setDoubleValue(field.getFieldID(), Double.valueOf(defaultValue));
			}
		}
	}

	/**
	 * Method to populate "field name index <-> database name"
	 * must be overriden, if needed, in derived classes
	 */
	protected abstract void populateFieldsIndexToDBNameMap();
	
}
