/*
 * A picker over a fixed list supplied at construction, marked as not updateable; populateData does
 * nothing, so the list never changes after construction.
 */
package com.brivania.java.android.ui.editingrec;

import com.brivania.java.android.ui.list.ListRecord;

import java.util.ArrayList;

public class EditingStaticArrayViewRec extends EditingViewRec {

	private static final long serialVersionUID = -1L;

	public EditingStaticArrayViewRec(ArrayList<ListRecord> arrayOfItems, boolean bMandatorySelection) {
		_bUpdateable = false;

		_listPickerStringValues = arrayOfItems;

		if(bMandatorySelection) {
			_editType = EditType.ListMandatorySelection;
		} else {
			_editType = EditType.List;
		}  
	}

	public void populateData(boolean updateFromServer) {
		// Not updateable
	}
}
