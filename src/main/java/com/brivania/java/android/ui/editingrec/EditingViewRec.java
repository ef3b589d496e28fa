/*
 * A Serializable description of one field being edited: its title, field type, value slots for
 * each kind of edit (date, time, text), picker lists, selection and edit type. Static factories
 * fill a record for a text, list, time or date edit; the time and date ones also build an Intent
 * that carries the record under "editrec". Subclasses override populateData and refreshDataSource
 * to fill one of the two picker lists. The dialog set through setDialogRecord is the target those
 * subclasses pass to their sync tasks. The picker selection is tracked separately by ID and by
 * index.
 */
package com.brivania.java.android.ui.editingrec;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.ui.dialog.DatePickerDialog;
import com.brivania.java.android.ui.dialog.ListRecordDialog;
import com.brivania.java.android.ui.dialog.TimePickerDialog;
import com.brivania.java.android.ui.list.ListRecord;

import java.io.Serializable;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditingViewRec implements Serializable {
		
	private static final long serialVersionUID = -2932822891491633715L;
	/**
	 * Null until setDialogRecord is called; subclasses hand it to SyncService as the target of
	 * server refreshes.
	 */
	public ListRecordDialog _dialogRecord = null;
	/**
	 * Only EditingStaticArrayViewRec clears this flag.
	 */
	protected boolean _bUpdateable = true;
	
	public Date _dateValue;
	public Time _timeValue;
	public String _textValue;
    public String _editTitle;
    public int _editFieldType;
    /**
     * Starts at -1, before any index has been set.
     */
    public int _selectedPickerIndex = -1;
    public String _pickerItemType;
    /**
     * Filled by the entity-backed pickers, EditingPickerViewRec and EditingPickerViewCPTRec.
     */
    public ArrayList<ListRecord> _listPickerValues;
    /**
     * Filled by the currency, register and static-array records.
     */
    public ArrayList<ListRecord> _listPickerStringValues;
    protected int _selectedPickerId;

    public EditType _editType;
    public boolean _isNegative;
    public int _numLines;

	public void setDialogRecord(ListRecordDialog dialog) {
		_dialogRecord = dialog;
	}
	
    public enum EditType {
        Normal,
        Date,
        LimitedDate,
        Time,
        TextView,
        List,
		ListMandatorySelection,
		ListPopulate,
        Numeric,
        NumericDecimal,
        Currency
    }

    public static int getInputType(EditType type) {
        // Returns -1 for null and for every type without a case; NumericDecimal yields the number
        // class plus the decimal flag, which OATextInputDialog parses as a Double.
        int inputType = -1;
        if(type != null) {
            switch (type) {
                case Numeric:
                    inputType = InputType.TYPE_CLASS_NUMBER;
                    break;
                case NumericDecimal:
                    inputType = InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL;
                    break;
                case TextView:
                    inputType = InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    break;
            }
        }

        return inputType;
    }

	static public EditingViewRec getTextFieldEditRec(EditingViewRec edit,
			String fieldName, String fieldOriginalValue,
			int numLines, Activity parentActivity) {
        // The passed record is filled in and returned rather than copied, so the caller's record
        // changes.
        EditingViewRec fieldData = edit;

		fieldData._editTitle = fieldName;
		fieldData._textValue = fieldOriginalValue;
		fieldData._numLines = numLines;
		fieldData._editType = EditType.TextView;
		
		return fieldData;
	}

    static public EditingPickerViewRec getListEditRec(int fieldType,
                                               String fieldName, String listItemType, EntityDb listSource, int fieldOriginalId, List<Integer> filterIDs) {

        // A new record is built here, and the original ID is set after construction.
        EditingPickerViewRec fieldData = new EditingPickerViewRec(fieldType, fieldName, listItemType, listSource, filterIDs);
        fieldData.setSelectedPickerId(fieldOriginalId);

        return fieldData;
    }

	static public EditingStaticArrayViewRec getListEditRec(ArrayList<ListRecord> arrayOfItems, boolean bMandatorySelection, int fieldOriginalId) {

		EditingStaticArrayViewRec fieldData = new EditingStaticArrayViewRec(arrayOfItems, bMandatorySelection);
        fieldData.setSelectedPickerId(fieldOriginalId);

        return fieldData;
	}
	static public Intent getTimeFieldEditIntent(EditingViewRec edit,
                                         String fieldName, Time fieldOriginalValue, boolean isNegative,
                                          Activity parentActivity) {
        EditingViewRec fieldData = edit;

		fieldData._editTitle = fieldName;
		fieldData._timeValue = fieldOriginalValue;
		fieldData._editType = EditType.Time;
		fieldData._isNegative = isNegative;

		Intent intent = new Intent(parentActivity, TimePickerDialog.class);
		// The record travels as a Serializable extra; the negative flag is stored both in the
		// record and as a separate extra.
		intent.putExtra("editrec", fieldData);
		intent.putExtra("is_negative", isNegative);
		return intent;
	}

    static public Intent getDateFieldEditIntent(EditingViewRec edit,
                                                String fieldName, Date fieldOriginalValue, Activity parentActivity) {
        EditingViewRec fieldData = edit;

        fieldData._editTitle = fieldName;
        fieldData._dateValue = fieldOriginalValue;
        fieldData._editType = EditType.Date;

        Intent intent = new Intent(parentActivity, DatePickerDialog.class);
        intent.putExtra("editrec", fieldData);
        return intent;
    }

	/**
	 * Subclasses with a data source override this to start a server sync or reload locally.
	 */
	public void populateData(boolean updateFromServer) {
		// Do nothing by default
	}

	public boolean isUpdateable() {
		return _bUpdateable;
	}

	public void setSelectedPickerId(int selectedPickerId) {
		_selectedPickerId = selectedPickerId;
	}

	public int getSelectedPickerId() {
		return _selectedPickerId;
	}
	
	public void setSelectedPickerIndex(int selectedPickerIndex) { this._selectedPickerIndex = selectedPickerIndex; }
	public int get_selectedPickerIndex() { return this._selectedPickerIndex; }

	public void setTextValue(String textValue) {
		_textValue = textValue;
	}

    public String getTextValue() { return _textValue; }

    /**
     * The filtered form delegates to the unfiltered one, so a subclass may override either form.
     */
    public void refreshDataSource(List<Integer> filterIDs) { refreshDataSource(); }
    public void refreshDataSource() { }
}
