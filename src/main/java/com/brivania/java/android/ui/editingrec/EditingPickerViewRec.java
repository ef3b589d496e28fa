/*
 * A generic list picker record backed by an EntityDb source and optional filter IDs, with a plain
 * List edit type. A local refresh asks DbHelper.populatePicker for the ListRecords, and a server
 * refresh starts the "updateListData" sync task with the dialog as its target.
 */
package com.brivania.java.android.ui.editingrec;

import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.service.SyncService;

import java.util.List;

public class EditingPickerViewRec extends EditingViewRec {

	private static final long serialVersionUID = -1L;

	protected EntityDb _pickerSource;
    protected List<Integer> _filterIDs;

    public EditingPickerViewRec(int fieldType, String fieldName, String listItemType, EntityDb pickerSource, List<Integer> filterIDs) {
		_editFieldType = fieldType;
		_editTitle = fieldName;
		_pickerItemType = listItemType;
		_pickerSource = pickerSource;
        _filterIDs = filterIDs;

		_editType = EditType.List;
	}
	
	public void populateData(boolean updateFromServer) {
		if(updateFromServer) {
            SyncService.runSyncTask(_dialogRecord, "updateListData", null);
		} else {
			refreshDataSource(_filterIDs);
		}
	}

	public void refreshDataSource(List<Integer> filterIDs) {
        // Storing the filters means a later populateData(false) reuses the most recent ones.
        _filterIDs = filterIDs;
		_listPickerValues = DbHelper.getInstance().populatePicker(_pickerSource, _filterIDs);
	}
}
