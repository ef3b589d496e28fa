package com.brivania.java.android.form;

import com.brivania.rwjsdk.Viewfilterrule;

/**
 * Represents a pair of customer and project fields in a form.  
 * <P>
 * Provides methods to make the pair of fields (accessed from within the form) behave 
 * as a single unit. The customer subfield has field ID 500 and the project
 * subfield has field ID 501.
 */
public class FormFieldCustomProject extends FormField  {
	
	/**
	 * The same separator builds and splits the composite value, for example customer 12 and
	 * project 34 give "12:34". Form rule values are written in this form.
	 */
	protected final String TEXT_VALUE_FIELD_SEPARATOR = ":";
	
	public FormFieldCustomProject(FormData formData, int iFieldID)
	{
		// The group has no display name of its own, so getDisplayName returns null. Use the
		// per-subfield getters instead.
		super(formData, iFieldID, "customer_project", null);
	}
	
	public String getDisplayNameForClient() {
		return getDisplayNameForSubField(FormData.CLIENT_FIELD);
	}

	public String getDisplayNameForProject() {
		return getDisplayNameForSubField(FormData.PROJECT_FIELD);
	}

	public String getFieldNameForClient() {
		return getFieldNameForSubField(FormData.CLIENT_FIELD);
	}

	public String getFieldNameForProject() {
		return getFieldNameForSubField(FormData.PROJECT_FIELD);
	}

	public boolean isRequiredClient() {
		return isRequiredSubField(FormData.CLIENT_FIELD);
	}

	public boolean isRequiredProject() {
		return isRequiredSubField(FormData.PROJECT_FIELD);
	}

	public boolean isRequiredByFormRulesClient() {
		return isRequiredByFormRulesSubField(FormData.CLIENT_FIELD);
	}

	public boolean isRequiredByFormRulesProject() {
		return isRequiredByFormRulesSubField(FormData.PROJECT_FIELD);
	}

	public boolean isVisibleClient() {
		return isVisibleSubField(FormData.CLIENT_FIELD);
	}

	public boolean isVisibleProject() {
		return isVisibleSubField(FormData.PROJECT_FIELD);
	}

	@Override
	public boolean isEditable() {
		// The group is editable if either subfield is. A missing subfield counts as editable.
		return isEditableClient() || isEditableProject();
	}

	public boolean isEditableClient() {
		return isEditableSubField(FormData.CLIENT_FIELD);
	}

	public boolean isEditableProject() {
		return isEditableSubField(FormData.PROJECT_FIELD);
	}

	public String getTextValueForClient() {
		return getTextValueForSubField(FormData.CLIENT_FIELD);
	}

	public String getTextValueForProject() {
		return getTextValueForSubField(FormData.PROJECT_FIELD);
	}

	public int getIntValueForClient() {
		return getIntValueForSubField(FormData.CLIENT_FIELD);
	}

	public int getIntValueForProject() {
		return getIntValueForSubField(FormData.PROJECT_FIELD);
	}
	
	/**
	 * For the custom project group, this function is required to return true only 
	 * when both subfields are empty.
	 */
	boolean isFieldEmpty()
	{
		int clientId = getIntValueForClient();
		int projectId = getIntValueForProject();
		
		// Id 0 means unset. Only two zero ids count as empty, so a negative id counts as a value
		// here.
		return (clientId == 0 && projectId == 0);
	}

	/**
	 * Clears the contents of the field, 
	 */	
	public void clearField()
	{
		// Each subfield is cleared directly. The inherited path would pass "" to setTextValue,
		// which this class parses as integers.
		FormField minorField = _formData.getField(FormData.CLIENT_FIELD);
		if(minorField != null)
		{
			 minorField.clearField();
		}
		minorField = _formData.getField(FormData.PROJECT_FIELD);
		if(minorField != null)
		{
			 minorField.clearField();
		}
	}
	
	/**
	 * Checks whether the condition of a form rule is true for the customer and project
	 * ids, compared as "customer:project", or an empty string when both are unset.
	 * @param viewfilterrule
	 * @return true if the condition was true, otherwise false.
	 */
	@Override
	public boolean checkFormRuleCondition(Viewfilterrule viewfilterrule)
	{
		boolean result = false;
		String condition = viewfilterrule.getCondition();
		String value = viewfilterrule.getValue();
		int custId = getIntValueForClient();
		int projId = getIntValueForProject();
		String fieldValue;
		// If either id is positive, the result is "12:34", or "0:34" when only a project is set.
		// When both are <= 0 it is "", so "ib" matches an unset pair. getTextValue returns "0:0"
		// in that case instead.
		if( custId > 0 || projId > 0 ) 
		{
			fieldValue = "" + custId + TEXT_VALUE_FIELD_SEPARATOR + projId;
		}
		else
		{
			fieldValue = "";
		}
		
		// "equal to"
		if( "eq".equals(condition) )
		{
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
		
		return result;
	}
	
	protected String getDisplayNameForSubField(int iSubFieldID) {
		String retValue = "";
		FormField minorField = _formData.getField(iSubFieldID);
		if(minorField != null)
		{
			retValue = minorField.getDisplayName();
		}
		return retValue;
	}
	
	protected String getFieldNameForSubField(int iSubFieldID) {
		String retValue = "";
		FormField minorField = _formData.getField(iSubFieldID);
		if(minorField != null)
		{
			retValue = minorField.getFieldName();
		}
		return retValue;
	}
	
	protected String getTextValueForSubField(int iSubFieldID)
	{
		String retValue = "";
		FormField minorField = _formData.getField(iSubFieldID);
		if(minorField != null)
		{
			retValue = minorField.getTextValue();
		}
		return retValue;
	}
	
	
	protected int getIntValueForSubField(int iSubFieldID)
	{
		int retValue = 0;
		FormField minorField = _formData.getField(iSubFieldID);
		if(minorField != null)
		{
			retValue = minorField.getIntValue();
		}
		return retValue;
	}
	
	
	protected boolean isRequiredSubField(int iSubFieldID) {
		// A missing subfield is reported as required and editable, but not visible.
		boolean retValue = true;
		FormField minorField = _formData.getField(iSubFieldID);
		if(minorField != null)
		{
			retValue = minorField.isRequired();
		}
		return retValue;
	}
	
	
	protected boolean isRequiredByFormRulesSubField(int iSubFieldID) {
		boolean retValue = true;
		FormField minorField = _formData.getField(iSubFieldID);
		if(minorField != null)
		{
			retValue = minorField.isRequiredByFormRules();
		}
		return retValue;
	}
	
	
	protected boolean isVisibleSubField(int iSubFieldID) {
		boolean retValue = false;
		FormField minorField = _formData.getField(iSubFieldID);
		if(minorField != null)
		{
			retValue = minorField.isVisible();
		}
		return retValue;
	}
	
	
	protected boolean isEditableSubField(int iSubFieldID) {
		boolean retValue = true;
		FormField minorField = _formData.getField(iSubFieldID);
		if(minorField != null)
		{
			retValue = minorField.isEditable();
		}
		return retValue;
	}

	
	@Override
	/** 
	 * Sets whether this field is required by the form.		
	 * @param bRequired
	 */
	public void setRequiredOffForm(boolean bRequired) {
		// set the same required value in both subfields (customer and project id)
		FormField minorField = _formData.getField(FormData.CLIENT_FIELD);
		// The project subfield is only updated when the client subfield exists. The group's own
		// inherited flags are left unchanged.
		if(minorField != null)
		{
			minorField.setRequiredOffForm(bRequired);
			minorField = _formData.getField(FormData.PROJECT_FIELD);
			minorField.setRequiredOffForm(bRequired);
		}
	}


	@Override
	/** 
	 * Sets whether this field is deemed to be required by the current form rule set.
	 * @param bRequired
	 */
	public void setRequiredByFormRules(boolean bRequired) {
		// set the same required value in both subfields (customer and project id)
		FormField minorField = _formData.getField(FormData.CLIENT_FIELD);
		if(minorField != null)
		{
			minorField.setRequiredByFormRules(bRequired);
			minorField = _formData.getField(FormData.PROJECT_FIELD);
			minorField.setRequiredByFormRules(bRequired);
		}
	}


	@Override
	/**
	 * Sets the form field visibility.
	 */
	public void setVisible(boolean bVisible)
	{
		// set the same visibility in both subfields (customer and project id)
		FormField minorField = _formData.getField(FormData.CLIENT_FIELD);
		if(minorField != null)
		{
			minorField.setVisible(bVisible);
			minorField = _formData.getField(FormData.PROJECT_FIELD);
			minorField.setVisible(bVisible);
		}
	}
	
	
	@Override
	/**
	 * Sets the default visibility.
	 */
	public void setVisibleDefault(boolean bVisibleDefault)
	{
		// set the same value in both subfields (customer and project id)
		FormField minorField = _formData.getField(FormData.CLIENT_FIELD);
		if(minorField != null)
		{
			minorField.setVisibleDefault(bVisibleDefault);
			minorField = _formData.getField(FormData.PROJECT_FIELD);
			minorField.setVisibleDefault(bVisibleDefault);
		}
	}
	
	@Override
	/**
	 * Sets the editable flag in both subfields.
	 */
	public void setEditable(boolean bEditable)
	{
		// Each subfield's setEditable reports its own change to the form data, so one call here
		// produces two notifications.
		FormField minorField = _formData.getField(FormData.CLIENT_FIELD);
		if(minorField != null)
		{
			minorField.setEditable(bEditable);
			minorField = _formData.getField(FormData.PROJECT_FIELD);
			minorField.setEditable(bEditable);
		}
	}
	
	
	@Override
	/**
	 * Sets the default editable state in both subfields.
	 */
	public void setEditableDefault(boolean bEditableDefault)
	{
		FormField minorField = _formData.getField(FormData.CLIENT_FIELD);
		if(minorField != null)
		{
			minorField.setEditableDefault(bEditableDefault);
			minorField = _formData.getField(FormData.PROJECT_FIELD);
			minorField.setEditableDefault(bEditableDefault);
		}
	}

	@Override
	/**
	 * Gets the text value associcated with a field.
	 * @return text value associated with a field
	 */
	public String getTextValue()
	{
		String retValue = "";
		if(_formData != null)
		{
			// The result is always "client:project", for example "0:0" when unset. It is "" only
			// when there is no form data.
			retValue = getIntValueForClient() + TEXT_VALUE_FIELD_SEPARATOR + getIntValueForProject();
		}
		return retValue;
	}

	@Override
	/**
	 * Sets a text value for the field.  
	 * <P>
	 * The text value must be in the format of customer id and project
	 * id separated by a colon, with both integer values present.
	 */
	public void setTextValue(String sTextValue)
	{		
		if(_formData != null && sTextValue != null)
		{
			// The text must hold two integer parts, for example "12:34". A non-integer part throws
			// NumberFormatException, a missing second part throws ArrayIndexOutOfBoundsException,
			// and extra parts are ignored. Output of getTextValue round-trips.
			String[] arrayOfIDs = sTextValue.split(TEXT_VALUE_FIELD_SEPARATOR);
			_formData.getField(FormData.CLIENT_FIELD).setIntValue(Integer.parseInt(arrayOfIDs[0]));
			_formData.getField(FormData.PROJECT_FIELD).setIntValue(Integer.parseInt(arrayOfIDs[1]));
		}
	}
};
