package com.brivania.java.android.form;

import com.brivania.rwjsdk.Viewfilterrule;

/**
 * Represents a group of customer and project and task fields in a form.  
 * <P>
 * Extends FormFieldCustomProject to make the group of fields (accessed from
 * within the form) behave as a single unit. The task subfield has field ID 502.
 */
public class FormFieldCustomProjectTask extends FormFieldCustomProject 
{	
	public FormFieldCustomProjectTask(FormData formData, int iFieldID)
	{
		super(formData, iFieldID);
	}
	
	public String getDisplayNameForTask() {
		return getDisplayNameForSubField(FormData.PROJECT_TASK_FIELD);
	}

	public String getFieldNameForTask() {
		return getFieldNameForSubField(FormData.PROJECT_TASK_FIELD);
	}
	
	public boolean isRequiredTask() {
		return isRequiredSubField(FormData.PROJECT_TASK_FIELD);
	}

	public boolean isRequiredByFormRulesTask() {
		return isRequiredByFormRulesSubField(FormData.PROJECT_TASK_FIELD);
	}

	public boolean isVisibleTask() {
		return isVisibleSubField(FormData.PROJECT_TASK_FIELD);
	}
	
	@Override
	public boolean isEditable() {
		return super.isEditable() || isEditableTask();
	}

	public boolean isEditableTask() {
		return isEditableSubField(FormData.PROJECT_TASK_FIELD);
	}

	public String getTextValueForTask() {
		return getTextValueForSubField(FormData.PROJECT_TASK_FIELD);
	}

	public int getIntValueForTask() {
		return getIntValueForSubField(FormData.PROJECT_TASK_FIELD);
	}

	/**
	 * For the custom project task group, this function is required to return true only 
	 * when all three subfields are empty.
	 */
	boolean isFieldEmpty()
	{
		int clientId = getIntValueForClient();
		int projectId = getIntValueForProject();
		int taskId = getIntValueForTask();
		
		return (clientId == 0 && projectId == 0 && taskId == 0);
	}

	/**
	 * Clears the contents of the field, 
	 */	
	public void clearField()
	{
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
		minorField = _formData.getField(FormData.PROJECT_TASK_FIELD);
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
	public boolean checkFormRuleCondition(Viewfilterrule viewfilterrule)
	{
		boolean result = false;
		String condition = viewfilterrule.getCondition();
		String value = viewfilterrule.getValue();
		
		// the task id is not part of the compared value
		int custId = getIntValueForClient();
		int projId = getIntValueForProject();
		String fieldValue;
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
	
	@Override
	protected String getDisplayNameForSubField(int iSubFieldID) {
		String retValue = "";
		FormField minorField = _formData.getField(iSubFieldID);
		if(minorField != null)
		{
			retValue = minorField.getDisplayName();
		}
		return retValue;
	}
	
	@Override
	protected String getFieldNameForSubField(int iSubFieldID) {
		String retValue = "";
		FormField minorField = _formData.getField(iSubFieldID);
		if(minorField != null)
		{
			retValue = minorField.getFieldName();
		}
		return retValue;
	}
	
	@Override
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
	
	@Override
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
	
	@Override
	protected boolean isRequiredSubField(int iSubFieldID) {
		boolean retValue = true;
		FormField minorField = _formData.getField(iSubFieldID);
		if(minorField != null)
		{
			retValue = minorField.isRequired();
		}
		return retValue;
	}
	
	@Override
	protected boolean isRequiredByFormRulesSubField(int iSubFieldID) {
		boolean retValue = true;
		FormField minorField = _formData.getField(iSubFieldID);
		if(minorField != null)
		{
			retValue = minorField.isRequiredByFormRules();
		}
		return retValue;
	}

	@Override
	protected boolean isVisibleSubField(int iSubFieldID) {
		boolean retValue = false;
		FormField minorField = _formData.getField(iSubFieldID);
		if(minorField != null)
		{
			retValue = minorField.isVisible();
		}
		return retValue;
	}

	@Override
	protected boolean isEditableSubField(int iSubFieldID) {
		boolean retValue = true;
		FormField minorField = _formData.getField(iSubFieldID);
		if(minorField != null)
		{
			retValue = minorField.isEditable();
		}
		return retValue;
	}

	// the setters give the task subfield the same value as the customer and project subfields
	@Override
	public void setRequiredOffForm(boolean bRequired)
	{
		super.setRequiredOffForm(bRequired);
		FormField minorField = _formData.getField(FormData.PROJECT_TASK_FIELD);
		if(minorField != null)
		{
			minorField.setRequiredOffForm(bRequired);
		}
	}

	@Override
	public void setRequiredByFormRules(boolean bRequired)
	{
		super.setRequiredByFormRules(bRequired);
		FormField minorField = _formData.getField(FormData.PROJECT_TASK_FIELD);
		if(minorField != null)
		{
			minorField.setRequiredByFormRules(bRequired);
		}
	}

	@Override
	public void setVisible(boolean bVisible)
	{
		super.setVisible(bVisible);
		FormField minorField = _formData.getField(FormData.PROJECT_TASK_FIELD);
		if(minorField != null)
		{
			minorField.setVisible(bVisible);
		}
	}

	@Override
	public void setVisibleDefault(boolean bVisibleDefault)
	{
		super.setVisibleDefault(bVisibleDefault);
		FormField minorField = _formData.getField(FormData.PROJECT_TASK_FIELD);
		if(minorField != null)
		{
			minorField.setVisibleDefault(bVisibleDefault);
		}
	}

	@Override
	public void setEditable(boolean bEditable)
	{
		super.setEditable(bEditable);
		FormField minorField = _formData.getField(FormData.PROJECT_TASK_FIELD);
		if(minorField != null)
		{
			minorField.setEditable(bEditable);
		}
	}

	@Override
	public void setEditableDefault(boolean bEditableDefault)
	{
		super.setEditableDefault(bEditableDefault);
		FormField minorField = _formData.getField(FormData.PROJECT_TASK_FIELD);
		if(minorField != null)
		{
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
			retValue = getIntValueForClient() + TEXT_VALUE_FIELD_SEPARATOR + getIntValueForProject() + TEXT_VALUE_FIELD_SEPARATOR + getIntValueForTask();
		}
		return retValue;
	}

	@Override
	/**
	 * Sets a text value for the field.  
	 * <P>
	 * The text value must be in the format of customer id, project id and
	 * task id separated by colons, with all three integer values present.
	 */
	public void setTextValue(String sTextValue)
	{		
		if(_formData != null && sTextValue != null)
		{
			String[] arrayOfIDs = sTextValue.split(TEXT_VALUE_FIELD_SEPARATOR);
			_formData.getField(FormData.CLIENT_FIELD).setIntValue(Integer.parseInt(arrayOfIDs[0]));
			_formData.getField(FormData.PROJECT_FIELD).setIntValue(Integer.parseInt(arrayOfIDs[1]));
			_formData.getField(FormData.PROJECT_TASK_FIELD).setIntValue(Integer.parseInt(arrayOfIDs[2]));
		}
	}
};
