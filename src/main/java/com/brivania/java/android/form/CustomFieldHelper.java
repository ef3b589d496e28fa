/*
 * Loads custom field definitions for one record type and their stored values for one associated
 * entity. It builds form fields for the editable definitions, opens the matching edit dialog on a
 * click, and converts values to and from text. populateCustomFields must run first: it fills the
 * definition map, keyed by local field id, and the value map, keyed by field name plus "__c".
 * Every later lookup goes through these maps after subtracting FormData.CUSTOM_ID_OFFSET from a
 * form field id. Values are held as strings and converted by the typed getters and setters. xml()
 * and saveTo() then emit every held value.
 */
package com.brivania.java.android.form;

import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.db.CustFieldDb;
import com.brivania.java.android.db.CustomFieldValueDb;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.ui.OpenAirListEditActivity;
import com.brivania.java.android.ui.dialog.DialogFactory;
import com.brivania.java.android.ui.editingrec.EditingRegisterViewRec;
import com.brivania.java.android.ui.editingrec.EditingStaticArrayViewRec;
import com.brivania.java.android.ui.editingrec.EditingViewRec;
import com.brivania.java.android.ui.list.ListRecord;
import com.brivania.java.android.utils.DateTimeHelper;
import com.brivania.rwjsdk.CustomField;
import com.brivania.rwjsdk.OAParser;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CustomFieldHelper implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Built by populateCustomFields and null before the first call. It stays empty when no
	 * FormData or no definitions are present.
	 */
	protected Vector<FormField> _customFormFields;
	/**
	 * Keyed by CustFieldDb.getId(). A form field id minus CUSTOM_ID_OFFSET gives the key back.
	 */
	protected HashMap<Integer, CustFieldDb> _customFieldsMap = new HashMap<Integer, CustFieldDb>();
	protected List<CustFieldDb> _customFields;
	/**
	 * Keyed by the field name with "__c" appended, and null until populateCustomFields runs. xml()
	 * and saveTo() dereference it without a check, so calling either one earlier throws
	 * NullPointerException.
	 */
	protected HashMap<String, CustomFieldValueDb> _customFieldValues;
	/**
	 * The date field being edited. It is set by setCurrentEditField and read by showDateDialog, so
	 * the setter must be called first.
	 */
	protected EditingViewRec _edit;
	protected FormData _formData;
	protected String _recordType;
	protected int _id;
	protected EntityDb _assocEntity;
	
	/**
	 * Only key presence is checked, so a picker missing from this map gets no form field at all.
	 */
	protected Map<String, Boolean> _supportedFieldTypes = new HashMap<String, Boolean>() {
		private static final long serialVersionUID = 4056404900292077975L;

		{ 
			put("numeric", true);
			put("hours", true);
			put("days", true);
			put("percent", true);
			put("date", true);
			put("text", true);
			put("textarea", true);
			put("check", true);
			put("radio", true);
			put("dropdown", true);
			put("droptext", true);
			put("selector", true);
			put("pick", true);
		}
	};

	/**
	 * formData may be null. In that case populateCustomFields still loads definitions and values
	 * but builds no form fields.
	 */
	public CustomFieldHelper(FormData formData, String recordType, int id, EntityDb child, OpenAirListEditActivity activity) {
		_formData = formData;
		_recordType = recordType;
		_id = id;
		_assocEntity = child;
	}
	
	/**
	 * Passes null FormData, giving a helper used only for value lookups and conversions.
	 */
	public CustomFieldHelper(String recordType, int id, EntityDb child, OpenAirListEditActivity activity) {
		this(null, recordType, id, child, activity);
	}
	
	public void populateCustomFields() {
		FormField formField;
		// Cleared so a repeated call does not keep definitions from an earlier load. A null list
		// from DbHelper leaves the map empty.
		_customFieldsMap.clear();
		_customFields = DbHelper.getInstance().getCustomFields(_recordType);
		if (_customFields != null) {
			Iterator<CustFieldDb> i = _customFields.iterator();
			while (i.hasNext()) {
				CustFieldDb cf = i.next();
				_customFieldsMap.put(cf.getId(), cf);
			}
		}
		
		// Load the stored values for the fields
		_customFieldValues = DbHelper.getInstance().getCustomFieldValues(_recordType, _assocEntity == null ? -1 : _assocEntity.getId());

		// Create custom form fields elements
		_customFormFields = new Vector<FormField>();
        // Form fields need both definitions and a FormData; otherwise the vector stays empty.
        if (_customFields != null && _formData != null) {
        	Iterator<CustFieldDb> i = _customFields.iterator();
        	while (i.hasNext()) {
        		CustFieldDb cf = i.next();
        		String picker = cf.getPicker();
        		// A field is shown only when its picker is supported, active is "1" and
        		// hidden_data_entry is not "1". The active and hidden values must be non-null for
        		// these equals calls.
        		if (_supportedFieldTypes.containsKey(picker) && cf.getActive().equals("1") && !cf.getHidden_data_entry().equals("1")) {
        			if (picker.equals("check")) {
        				// The form id is the local id plus CUSTOM_ID_OFFSET. For example, local id
        				// 12 maps to 12 + offset, and processClick subtracts the offset to find
        				// the definition again.
        				formField = new FormFieldToggle(_formData, cf.getId() + FormData.CUSTOM_ID_OFFSET,"custom_" + cf.getWebid(), cf.getTitle());
        				if (cf.getRequired().equals("1")) formField.setRequiredOffForm(true);
        				// A default tick is applied only while adding a new record, and only when
        				// the definition's checked value is "1".
        				if (_formData.isAddingNew() && cf.getChecked() != null && cf.getChecked().equals("1")) formField.setBoolValue(true);
    					_customFormFields.add(formField);
        			} else if (picker.equals("date")) {
        				formField = new FormFieldDate(_formData, cf.getId() + FormData.CUSTOM_ID_OFFSET, "custom_" + cf.getWebid(), cf.getTitle(), SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM));
        				if (cf.getRequired().equals("1")) formField.setRequiredOffForm(true);
    					_customFormFields.add(formField);       				
        			} else if (picker.equals("pick")) {
        				formField = new FormFieldRegisterRecord(_formData, cf.getId() + FormData.CUSTOM_ID_OFFSET, "custom_" + cf.getWebid(), cf.getTitle(), cf.getTableNameFromPickListSource());
        				_customFormFields.add(formField);         				
        			} else {
    					formField = new FormField(_formData, cf.getId() + FormData.CUSTOM_ID_OFFSET, "custom_" + cf.getWebid(), cf.getTitle());
    					_customFormFields.add(formField);
        			}
					// formField is always assigned by one of the branches above. This line is the
					// only place pick and plain fields become required; for check and date it
					// repeats the earlier call.
					if (formField != null && cf.getRequired().equals("1")) formField.setRequiredOffForm(true);
        		}
        	}        	
        }
	}
	
	public Vector<FormField> getCustomFormFields() {
		return _customFormFields;
	}
	
	/**
	 * Does nothing when the form id maps to no definition or values were never loaded. A missing
	 * stored value is edited as "".
	 */
	public void processClick(FormField formField, OpenAirListEditActivity activity) {
		EditingViewRec edit = new EditingViewRec();
		edit._editFieldType = formField.getFieldID();
		CustFieldDb cf = _customFieldsMap.get(edit._editFieldType - FormData.CUSTOM_ID_OFFSET);
		if (cf != null && _customFieldValues != null) {
			CustomFieldValueDb cfv = _customFieldValues.get(cf.getName() + "__c");
			String picker = cf.getPicker();
			edit._textValue = cfv != null ? cfv.getVal() : "";
			if (picker.equals("text") ||
				picker.equals("textarea") ||
				picker.equals("numeric") ||
				picker.equals("hours") ||
				picker.equals("days") ||
				picker.equals("percent") ||
				picker.equals("currency")) {
				edit._editTitle = formField.getDisplayName();
				edit._editType = EditingViewRec.EditType.TextView;
				// text gets 3 lines and textarea 5. The numeric pickers keep one editor but switch
				// to decimal input.
				if (picker.equals("text")) {
					edit._numLines = 3;
				} else if (picker.equals("textarea")) {
					edit._numLines = 5;
				} else {
					edit._editType = EditingViewRec.EditType.NumericDecimal;
				}
				edit.populateData(false);
				DialogFactory.showEditTextDialog(activity, edit, formField.getFieldID());
			} else if (picker.equals("date")) {
				edit._editTitle = formField.getDisplayName();
				edit._editType = EditingViewRec.EditType.Date;
				edit._pickerItemType = "Date";
				edit._dateValue = DateTimeHelper.dateFromOAString(cfv != null ? cfv.getVal() : "");
				// The edit record must be stored before showDateDialog, which reads _edit rather
				// than taking it as an argument.
				setCurrentEditField(edit);
				showDateDialog(OpenAirListEditActivity.CUSTOM_DATE_DIALOG_ID, activity);
			} else if (picker.equals("dropdown") || 
					picker.equals("droptext") ||
					picker.equals("radio") ||
					picker.equals("selector")) {
				// Each line of the value list becomes one choice, used as both id and label;
				// "Red\nBlue" yields two records. The current selection comes from the form
				// field's text, not from the stored value.
				String[] vals = cf.getValuelist().split("\n");
				ArrayList<ListRecord> array = new ArrayList<ListRecord>();
				for (int i = 0; i < vals.length; i++) {
					array.add(new ListRecord(vals[i], vals[i]));
				}
				boolean isRequired = formField.isRequired();
				EditingStaticArrayViewRec editSA = new EditingStaticArrayViewRec(array, isRequired);
				editSA._textValue = formField.getTextValue();
				editSA._editTitle = formField.getDisplayName();
				editSA._editFieldType = formField.getFieldID();
				editSA._editType = EditingViewRec.EditType.List;
				// droptext opens an editable list, selector opens check boxes, and dropdown and
				// radio open a single-choice picker.
				if (picker.equals("droptext")) {
					DialogFactory.showEditViewListEditDialog(activity, editSA);
				} else if (picker.equals("selector")) {
					DialogFactory.showEditViewCheckBoxDialog(activity, editSA);
				} else {
					DialogFactory.showPickerIdListDialog(activity, editSA);
				}
			} else if (picker.equals("pick")) {
				EditingViewRec edit1 = new EditingRegisterViewRec(cf.getTableNameFromPickListSource());
				edit1._editFieldType = formField.getFieldID();
				edit1._textValue = cfv != null ? cfv.getVal() : "";
				edit1._editTitle = formField.getDisplayName();
				edit1.populateData(false);
				DialogFactory.showPickerIdListDialog(activity, edit1);
			}
		}
	}
	
	// Dialog id 5 is the date picker
	public void showDateDialog(int id, OpenAirListEditActivity activity) {
		// Any other id is ignored. The edit record must already be set through
		// setCurrentEditField.
		if (id == OpenAirListEditActivity.CUSTOM_DATE_DIALOG_ID) {
			EditingViewRec.getDateFieldEditIntent(this._edit, AppSettings.getTerm("Date"), this._edit._dateValue, activity);
			DialogFactory.showDatePickerDialog(activity, this._edit);
		}
	}
	
	public void setCurrentEditField(EditingViewRec edit) {
		this._edit = edit;
	}

	public CustomFieldValueDb getValue(String name) {
		// The name must already include the "__c" suffix. The result is null before
		// populateCustomFields or for an unknown name.
		return _customFieldValues != null ? _customFieldValues.get(name) : null;
	}

	// Returns the picker type of the field
	public String getRecordTypeForField(int fieldID) {
		String retVal = "";
		// Returns "" when the definition is unknown or values were never loaded, even if the
		// definition itself exists.
		CustFieldDb cf = _customFieldsMap.get(fieldID - FormData.CUSTOM_ID_OFFSET);
		if (cf != null && _customFieldValues != null) {
			retVal = cf.getPicker();
		}
		return retVal;
	}
	
	// Returns the stored text value of the field
	public String getTextValueForField(int fieldID) {
		String retVal = "";
		CustFieldDb cf = _customFieldsMap.get(fieldID - FormData.CUSTOM_ID_OFFSET);
		if (cf != null && _customFieldValues != null) {
			CustomFieldValueDb cfv = _customFieldValues.get(cf.getName() + "__c");
			if (cfv != null) retVal = cfv.getVal();
		}
		return retVal;
	}

	public void setTextValueToField(int fieldID, String textValue) {
		CustFieldDb cf = _customFieldsMap.get(fieldID - FormData.CUSTOM_ID_OFFSET);
		// Unknown fields, or values not yet loaded, make this a silent no-op. The first write to a
		// field creates its value entry, tied to the entity id or -1 and typed by the definition's
		// association. The change lives only in the in-memory map.
		if (cf != null && _customFieldValues != null) {
			CustomFieldValueDb cfv = _customFieldValues.get(cf.getName() + "__c");
			if (cfv == null) {
				cfv = new CustomFieldValueDb();
				cfv.setAssoc_item_cntr(_assocEntity == null ? -1 : _assocEntity.getId());
				cfv.setName(cf.getName() + "__c");
				cfv.setType(cf.getAssociation());
				_customFieldValues.put(cf.getName() + "__c", cfv);
			}
			cfv.setVal(textValue);
		}
	}
	
	public int getIntValueForField(int fieldID) {
		int retValue = 0;
		String strValue = getTextValueForField(fieldID);
		// Empty or non-integer text yields 0: "12" gives 12, while "1.5" throws
		// NumberFormatException inside and gives 0.
		if (strValue != null) {
			try {
				if (strValue.length() > 0) {
					retValue = Integer.parseInt(strValue);
				}
			} catch (NumberFormatException e) {
				
			}
		}
		return retValue;
	}

	public void setIntValueToField(int fieldID, int intValue) {
		setTextValueToField(fieldID, String.valueOf(intValue));
	}
	
	public Date getDateValueForField(int fieldID) {
		String strValue = getTextValueForField(fieldID);
		Date retVal = null;
		// Empty text gives null rather than a parsed date.
		if (strValue.length() > 0) {
			retVal = DateTimeHelper.dateFromOAString(strValue);
		}
		return retVal;
	}
	
	public void setDateValueToField(int fieldID, java.util.Date dateValue) {
		if (dateValue == null) {
			setTextValueToField(fieldID, "");
			return;
		}
		// Stored as java.sql.Date text in yyyy-mm-dd form. A null date clears the field to "".
		java.sql.Date sqlDate = new java.sql.Date(dateValue.getTime());
		setTextValueToField(fieldID, sqlDate.toString());		
	}
	
	public boolean getBoolValueForField(int fieldID) {
		String strValue = getTextValueForField(fieldID);
		boolean retVal = false;
		// Only exact "1" counts as true, so "0", "" and "true" all give false.
		if (strValue != null && strValue.equals("1")) retVal = true;
		return retVal;
	}
	
	public void setBoolValueToField(int fieldID, boolean boolValue) {
		setTextValueToField(fieldID, boolValue ? "1" : "0");
	}
	
	public  String xml() {
		String xml = "";
		// Builds one element per held value, with the name as the tag and the escaped value as
		// content. The order follows HashMap iteration, and an empty map gives "".
		Collection<CustomFieldValueDb> col = _customFieldValues.values();
		Iterator<CustomFieldValueDb> i = col.iterator();
		while (i.hasNext()) {
			CustomFieldValueDb cfv = i.next();
			xml += String.format("<%s>%s</%s>", cfv.getName(), OAParser.EscapeXML(cfv.getVal()), cfv.getName());
		}
		return xml;
	}

	public  void saveTo(EntityDb entityDb) {
		// Adds every held value to the entity, including values that were loaded but never edited.
		Collection<CustomFieldValueDb> col = _customFieldValues.values();
		Iterator<CustomFieldValueDb> i = col.iterator();
		while (i.hasNext()) {
			CustomFieldValueDb cfv = i.next();
			CustomField cf = new CustomField(cfv.getName(), cfv.getVal());
			entityDb.addCustomField(cf);
		}
	}
}
