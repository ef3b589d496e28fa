package com.brivania.java.android.form;

import android.text.Html;

import com.brivania.rwjsdk.Viewfilterrule;

import java.io.Serializable;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * Represents a single field in a form.
 *
 */
public class FormField implements Serializable {
	/**
	 * isValid treats only codes <= 0 as valid. ERROR_VALID and ERROR_NOT_VALIDATED pass, while
	 * missing or bad values (both code 1) and warnings (code 2) fail.
	 */
	public static final int ERROR_VALID = 0;
	public static final int ERROR_MISSING_VALUE = 1;
	public static final int ERROR_BAD_VALUE = 1;
	public static final int ERROR_WARNING = 2;
	public static final int ERROR_NOT_VALIDATED = -1;
	private static final long serialVersionUID = 1L;
	
	private String _fieldName;
	private String _displayName;
	private boolean _requiredOffForm = false;
	private boolean _requiredByFormRules = false;
	public boolean _visible = true;
	public boolean _visibleDefault = true;
	public boolean _editable = true;
	private ArrayList<String> _autoCompleteFields = null;
	public boolean _editableDefault = true;
	public boolean _password = false;
	private int _errorCode;
	private String _errorMessage = null;
	protected int _fieldID;
	protected FormData _formData;
	
	public FormField(FormData formData, int fieldID, String fieldName, 
									   String displayName)
	{
		_formData = formData;
		
		setFieldID(fieldID);
		setFieldName(fieldName);
		setDisplayName(displayName);
		
		// A new field starts as not validated (-1). isValid counts that as valid until a check
		// sets an error.
		_errorCode = ERROR_NOT_VALIDATED;
		_errorMessage = "";
	}
	
	
	/**
	 * Sets the form field error code.
	 * @param iErrorCode
	 */
	private void setErrorCode(int iErrorCode)
	{
		_errorCode = iErrorCode;
	}	
	
	/**
	 * Sets the form field error message.
	 * @param sErrorMessage
	 */
	private void setErrorMessage(String sErrorMessage)
	{
		_errorMessage = sErrorMessage;
	}
	
	/**
	 * Gets the form field error message.
	 */
	public String getErrorMessage()
	{
		return _errorMessage;
	}
	
	/**
	 * Sets the form field error.
	 * @param iErrorCode
	 * @param sErrorMessage
	 */
	public void setError(int iErrorCode, String sErrorMessage)
	{
		setErrorCode(iErrorCode);
		setErrorMessage(sErrorMessage);
		// The form data is notified only after both code and message are stored, so a handler that
		// reads them back from this field sees the new values.
		_formData.onErrorSet(this, iErrorCode, sErrorMessage);
	}
	
	/**
	 * Sets the form field warning message.
	 * @param sWarningMessage
	 */
	public void setWarning(String sWarningMessage)
	{
		setError(ERROR_WARNING, sWarningMessage);
	}
	
	/**
	 * Gets the form field error code.
	 */
	public int getErrorCode()
	{
		return _errorCode;
	}
	
	/**
	 * Is the field in this form valid
	 */
	public boolean isValid()
	{
		// A warning (2) makes the field invalid, just like a missing or bad value.
		return _errorCode <= 0;
	}
	
	/**
	 * Sets whether this form field contains password information.
	 */
	public void setFieldPasswordType(boolean bPassword)
	{
		_password = bPassword;
	}
	
	/**
	 * Gets whether this form field contains password information.
	 */
	public boolean getFieldPasswordType()
	{
		return _password;
	}
	
	/**
	 * Gets the form data class.
	 * @return - the form data class.
	 */
	public FormData getFormData()
	{
		return _formData;
	}
	
	/**
	 * Sets the form field ID.
	 * @param iFieldID - the field ID.
	 */
	public void setFieldID(int iFieldID)
	{
		_fieldID = iFieldID;
	}
	
	/**
	 * Gets the form field ID.
	 * @return the form field ID.
	 */
	public int getFieldID()
	{
		return _fieldID;
	}
	
	/**
	 * Sets the form field name.
	 * @param sFieldName - the field name.
	 */
	public void setFieldName(String sFieldName)
	{
		_fieldName = sFieldName;
	}
	
	/**
	 * Gets the form field name.
	 * @return the form field name.
	 */
	public String getFieldName()
	{		
		return _fieldName;
	}
	
	/**
	 * Sets the form field display name.
	 * @param sDisplayName - the display name.
	 */
	public void setDisplayName(String sDisplayName)
	{
		_displayName = sDisplayName;
	}
	
	/**
	 * Gets the form field display name as a plain text string.
	 * @return the form field display name as a string.
	 */
	public String getDisplayName()
	{
		if(_displayName != null && !_displayName.isEmpty()) {
			// Html.fromHtml strips markup and decodes entities, so "<b>Name</b>" becomes "Name". A
			// null or empty name is returned as stored. Use getPureDisplayName to keep the markup.
			return Html.fromHtml(_displayName).toString();
		} else {
			return _displayName;			
		}
	}
	
	/**
	 * Gets the form field display name as stored, without HTML conversion.
	 * @return the stored form field display name.
	 */
	public String getPureDisplayName()
	{
		return _displayName;
	}
	
	/** 
	 * Sets whether this field is required by the form.
	 * @param bRequired
	 */
	public void setRequiredOffForm(boolean bRequired)
	{
		_requiredOffForm = bRequired;
	}

	/**
	 * Checks whether the field is required by the form.
	 */
	public boolean isRequiredOffForm()
	{
		return _requiredOffForm;
	}
	
	/** 
	 * Sets whether this field is deemed to be required by the current form rule set.
	 * @param bRequired
	 */
	public void setRequiredByFormRules(boolean bRequired)
	{
		_requiredByFormRules = bRequired;
	}

	/**
	 * Checks whether the field is required by the current form rule set.
	 */
	public boolean isRequiredByFormRules()
	{
		return _requiredByFormRules;
	}
	
	/**
	 * Checks whether the field is required.
	 */
	public boolean isRequired()
	{
		// The field is required if either source requires it. Form rules can add or remove their
		// flag without touching the form's own flag.
		return isRequiredOffForm() || isRequiredByFormRules();
	}
	
	/**
	 * Checks whether the field is required and visible/editable, but no value is set 
	 * for the field.
	 */
	public boolean isRequiredOffFormButEmpty()
	{
		boolean bRequiredButEmpty = false;
		// A hidden or read-only field never counts as required-but-empty, because the user could
		// not fill it in.
		if( isRequiredOffForm() && isVisible() && isEditable() )
		{
			bRequiredButEmpty = isFieldEmpty();
		}
		return bRequiredButEmpty;
	}
	
	/**
	 * Checks whether the field is required and visible/editable, but no value is set 
	 * for the field.
	 */
	public boolean isRequiredByFormRulesButEmpty()
	{
		boolean bRequiredButEmpty = false;
		if( isRequiredByFormRules() && isVisible() && isEditable() )
		{
			bRequiredButEmpty = isFieldEmpty();
		}
		return bRequiredButEmpty;
	}
	
	/**
	 * Sets the form field visibility.
	 * @param bVisible - visibility flag
	 */
	public void setVisible(boolean bVisible)
	{
		_visible = bVisible;
	}
	
	/**
	 * Checks whether the field is visible.
	 * @return visibility flag.
	 */
	public boolean isVisible()
	{
		return _visible;
	}
	
	/**
	 * Sets the default visibility.
	 * @param bVisibleDefault - default value of ._visible
	 */
	public void setVisibleDefault(boolean bVisibleDefault)
	{
		_visibleDefault = bVisibleDefault;
	}
	
	/**
	 * Returns the default visibility.
	 * @return default value of ._visible.
	 */
	public boolean isVisibleDefault()
	{
		return _visibleDefault;
	}
	
	/**
	 * Sets the field editable flag and notifies the form data.
	 * @param bEditable
	 */
	public void setEditable(boolean bEditable)
	{
		_editable = bEditable;
		// Every change is reported to the form data, even when the flag does not change.
		_formData.onEditableSet(this, bEditable);
	}
	
	/**
	 * Checks whether the field is editable.
	 */
	public boolean isEditable()
	{
		// Both the per-field flag and the form-wide content flag must allow editing. Without form
		// data, only the field flag counts.
		return _editable && ((_formData == null) || _formData.isContentEditable());
	}
	
	/**
	 * Sets the default editable state.
	 * @param bEditableDefault - default value of ._editable.
	 */
	public void setEditableDefault(boolean bEditableDefault)
	{
		_editableDefault = bEditableDefault;
	}
	
	/**
	 * Returns the default editable state.
	 * @return default value of ._editable.
	 */
	public boolean isEditableDefault()
	{
		return _editableDefault;
	}

	/**
	 * Returns true if the field's text value is null, empty or blank.
	 */
	boolean isFieldEmpty()
	{
		String value = getTextValue();
		// A value of only whitespace counts as empty. So does the "" returned when there is no
		// form data. Group subclasses override this to test their ids instead.
		return (value == null || value.trim().length() == 0);
	}
	
	/**
	 * Clears the contents of the field, 
	 */	
	public void clearField()
	{
		// This goes through setTextValue, so a subclass that parses the text must override
		// clearField as well.
		setTextValue("");
	}
	
	/**
	 * Sets a text value for the field.  
	 * <P>
	 * Type checking is not performed, so be sure to use the correct type. 
	 * @param sTextValue
	 */
	public void setTextValue(String sTextValue)
	{
		if(_formData != null)
		{
			// The value is stored only when it differs from the current text, so an unchanged
			// value never reaches the form data's setter.
			if(_formData.getTextValue(_fieldID).compareTo(sTextValue) != 0)
				_formData.setTextValue(_fieldID, sTextValue);
		}
	}
	
	/**
	 * Gets the text value associcated with a field.
	 * @return text value associated with a field
	 */
	public String getTextValue()
	{
		String retValue = "";
		if(_formData != null)
		{
			retValue = _formData.getTextValue(_fieldID);
		}
		return retValue;
	}
	
	/**
	 * Sets a boolean value for the field.  
	 * <P>
	 * Type checking is not performed, so be sure to use the correct type. 
	 * @param bBoolValue
	 */
	public void setBoolValue(boolean bBoolValue)
	{
		if(_formData != null)
		{
			if(_formData.getBoolValue(_fieldID) != bBoolValue)
				_formData.setBoolValue(_fieldID, bBoolValue);
		}
	}
	
	/**
	 * Gets the boolean value associcated with a field.
	 * @return The boolean value for the field.
	 */
	public boolean getBoolValue()
	{
		boolean retValue = false;
		if(_formData != null)
		{
			retValue = _formData.getBoolValue(_fieldID);
		}
		return retValue;
	}
	
	/**
	 * Sets a double value for the field.  
	 * <P>
	 * Type checking is not performed, so be sure to use the correct type. 
	 * @param dDoubleValue
	 */
	public void setDoubleValue(double dDoubleValue)
	{
		if(_formData != null)
		{
			// This is an exact double comparison. NaN never equals itself, so a NaN value is
			// always written.
			if(_formData.getDoubleValue(_fieldID) != dDoubleValue)
				_formData.setDoubleValue(_fieldID, dDoubleValue);
		}
	}
	
	/**
	 * Gets the double value associcated with a field.
	 * @return The double value for the field.
	 */
	public double getDoubleValue()
	{
		double retValue = 0.0;
		if(_formData != null)
		{
			retValue = _formData.getDoubleValue(_fieldID);
		}
		return retValue;
	}
	
	/**
	 * Sets a integer value for the field.  
	 * <P>
	 * Type checking is not performed, so be sure to use the correct type. 
	 * @param iIntegerValue
	 */
	public void setIntValue(int iIntegerValue)
	{
		if(_formData != null)
		{
			if(_formData.getIntValue(_fieldID) != iIntegerValue)
				_formData.setIntValue(_fieldID, iIntegerValue);
		}
	}
	
	/**
	 * Gets the integer value associcated with a field.
	 * @return The integer value for the field.
	 */
	public int getIntValue()
	{
		int retValue = 0;
		if(_formData != null)
		{
			retValue = _formData.getIntValue(_fieldID);
		}
		return retValue;
	}
	
	/**
	 * Sets a date value for the field.  
	 * <P>
	 * Type checking is not performed, so be sure to use the correct type. 
	 * @param dtDateValue
	 */
	public void setDateValue(Date dtDateValue)
	{
		if(_formData != null)
		{
			Date currentDate = _formData.getDateValue(_fieldID);
			// A write happens when going from no date to a date, from a date to null, or when the
			// millisecond values differ. Null to null and equal instants are skipped.
			if(currentDate == null && dtDateValue != null)
			{
				_formData.setDateValue(_fieldID, dtDateValue);
			}
			else if(currentDate != null && (dtDateValue == null || currentDate.getTime() != dtDateValue.getTime()))
			{
				_formData.setDateValue(_fieldID, dtDateValue);
			}
		}
	}
	
	/**
	 * Time values are not stored through this method; it does nothing.
	 * @param tmTimeValue
	 */
	public void setTimeValue(Time tmTimeValue)
	{
	}
	
	/**
	 * Gets the date value for the field.
	 * @return - date value.
	 */
	public Date getDateValue()
	{
		Date retValue = null;
		if(_formData != null)
		{
			retValue = _formData.getDateValue(_fieldID);
		}
		return retValue;
	}
	
	/**
	 * Gets the time value for the field.
	 */
	public long getTimeValue()
	{
		long time = 0;
		
		if(_formData != null) {
			// Returns 0 when there is no form data.
			time = _formData.getTimeValue(_fieldID);		
		}
		
		return time;
	}
	
	/**
	 * Performs actions when user clicks on appropriate UI control.
	 *
	 */
	public void onAction()
	{
		if(_formData != null)
		{
			_formData.onFormAction(_fieldID);
		}
	}
	
	/**
	 * Applies the default visible/editable states, overriding them where needed so
	 * that a required field can still be filled in.
	 */
	public void applyRulesExceptions()
	{
		// The states are rebuilt from the defaults, not the current states, so visibility or
		// editability set by earlier rule actions is overwritten here.
		boolean bRequired = isRequired();
		boolean bVisible = isVisibleDefault();
		boolean bEditable = isEditableDefault();
		// Emptiness is read once, before any state changes below.
		boolean bFieldEmpty = isFieldEmpty();
		
		// If field is required, not editable and empty, make it editable so a value
		// can be entered.
		if( bRequired && !bEditable && bFieldEmpty )
		{
			bEditable = true;
		}

		// If field is required, and not visible, and we are adding new or the field is empty,
		// then apply the exception - we set visible to true.
		if( bRequired && !bVisible && (_formData.isAddingNew() || bFieldEmpty) )
		{
			// While adding new, a hidden required field is shown even if it already holds a value.
			// Otherwise it is shown only when empty. This step needs non-null form data.
			bVisible = true;
		}
		
		// set visible and editable states, passing either the default
		// flags or the flags adjusted above.
		setVisible(bVisible);
		// Both setters are always called, so the editable change is reported to the form data even
		// when nothing changed.
		setEditable(bEditable);
	}
	
	/**
	 * Checks whether the condition of a form rule is true for this field's value.
	 * @param viewfilterrule
	 * @return true if the condition was true, otherwise false.
	 */
	public boolean checkFormRuleCondition(Viewfilterrule viewfilterrule)
	{
		boolean result = false;
		// The value comes from getTextValue, which group subclasses override, so those fields
		// compare their composite id string instead.
		String fieldValue = getTextValue();
		String condition = viewfilterrule.getCondition();
		String value = viewfilterrule.getValue();
		
		// "equal to"
		if( "eq".equals(condition) )
		{
			// Both sides are lowercased with the default locale. For example, "ct" with rule value
			// "AB" matches "Cabin". The first six conditions use the rule value; the blank tests
			// ignore it.
			result = fieldValue.toLowerCase().equals(value.toLowerCase());
		}
		// "not equal to"
		else if( "ne".equals(condition) )
		{
			if( !fieldValue.toLowerCase().equals(value.toLowerCase()) )
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		// "string contains"
		else if( "ct".equals(condition) )
		{
			result = fieldValue.toLowerCase().contains(value.toLowerCase());
		}
		// "string does not contain"
		else if( "nc".equals(condition) )
		{
			if( !fieldValue.toLowerCase().contains(value.toLowerCase()) )
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		// Begins with
		else if( "bw".equals(condition) )
		{
			if( fieldValue.toLowerCase().startsWith(value.toLowerCase()) )
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		// Ends with
		else if( "ew".equals(condition) )
		{
			if( fieldValue.toLowerCase().endsWith(value.toLowerCase()) )
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		// "is blank or null"
		else if( "ib".equals(condition) || "is".equals(condition) )
		{
			// "ib" and "is" are handled the same, and so are "nb" and "ns" below. A
			// whitespace-only value counts as blank.
			if( fieldValue != null && fieldValue.trim().length() != 0 )
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		// "is not blank or null"
		else if( "nb".equals(condition) || "ns".equals(condition) )
		{
			if( fieldValue != null && fieldValue.trim().length() > 0 )
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		
		// An unrecognised condition leaves the result false.
		return result;
	}
	
	
	/**
	 * Applies a form rule action to this field. When the condition is true the action
	 * is applied as is; when it is false, show/hide actions are reversed and a
	 * mandatory action removes the form-rule requirement.
	 * @param action
	 * @param fieldName
	 * @param resultOfCondition
	 * @return true if an action was applied.
	 */
	public boolean applyAction(String action, String fieldName, boolean resultOfCondition)
	{
		boolean result = false;
		
		if( resultOfCondition )
		{
			// The result of this rule's condition is true, so we can go ahead and apply
			// the action for this rule.
			if( "H".equals(action) )
			{
				setVisible(false);
				result = true;
			}
			else if( "S".equals(action) )
			{
				setVisible(true);
				result = true;
			}
			else if( "R".equals(action) )
			{
				setEditable(false);
				result = true;
			}
			else if( "M".equals(action) )
			{
				setRequiredByFormRules(true);
				result = true;
			}
			else if( "MR".equals(action) )
			{
				// "MR" makes the field required and read-only in one step.
				setRequiredByFormRules(true);
				setEditable(false);
				result = true;
			}
			else if( "HC".equals(action) )
			{
				setVisible(false);
				// The field is hidden first and then cleared, so a hidden field ends with no
				// value.
				clearField();
				result = true;
			}
		}
		else
		{
			// The result of this rule's condition is false, so the show, hide and
			// mandatory actions are reversed.
			if( "S".equals(action) )
			{
				// Only "S", "H" and "M" are reversed when the condition is false. "R", "MR" and
				// "HC" do nothing here and return false, so their effects stay until
				// applyRulesExceptions resets the defaults.
				setVisible(false);
				result = true;
			}
			else if( "H".equals(action) )
			{
				setVisible(true);
				result = true;
			}
			else if( "M".equals(action) )
			{
				setRequiredByFormRules(false);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Stores an autocomplete field associated with this field
	 */
	public void addAutoTextValue(String value)
	{
		if( _autoCompleteFields == null )
		{
			// The list is created on the first add.
			_autoCompleteFields = new ArrayList<String>();
		}
		
		// Duplicates are kept in insertion order.
		_autoCompleteFields.add(value);
	}
	
	/**
	 * Returns array of autocomplete fields associated with this field
	 */
	public String[] getAutoTextValues()
	{
		if( _autoCompleteFields == null )
		{
			// Never returns null. With no values added, the result is an empty array.
			return new String[0];
		}
		// A new array is built, so changes made by the caller do not affect the stored list.
		String[] values = new String[_autoCompleteFields.size()];
		for( int i = 0; i < _autoCompleteFields.size(); ++i )
		{
			values[i] = _autoCompleteFields.get(i);
		}
		return values;
	}
	
	/**
	 * Clears autocomplete fields associated with this field
	 */
	public void clearAutoCompleteTextValues()
	{
		if( _autoCompleteFields != null && !_autoCompleteFields.isEmpty() )
		{
			// The list stays allocated for later adds.
			_autoCompleteFields.clear();
		}
	}
};
