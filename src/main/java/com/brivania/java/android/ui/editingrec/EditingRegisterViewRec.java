/*
 * A list picker over register list records named by a source string, which is also passed as the
 * argument to the server sync task. A local refresh reads the list ID from the record's text value
 * and loads the matching string-valued list from DbHelper.
 */
package com.brivania.java.android.ui.editingrec;

import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.service.SyncService;

public class EditingRegisterViewRec extends EditingViewRec {

	private static final long serialVersionUID = -1L;

	protected String _pickerSource;

	public EditingRegisterViewRec(String pickerSource) {
		_pickerSource = pickerSource;

	    _editType = EditType.List;
	}



	public void populateData(boolean updateFromServer) {
		if(updateFromServer) {
            SyncService.runSyncTask(_dialogRecord, "updateRegisterListRecords", _pickerSource);
		} else {
			refreshDataSource();
		}
	}

	public void refreshDataSource() {
        // Null or non-numeric text makes parseInt throw, which leaves the list ID at 0.
        int listid = 0;
        try {
            listid = Integer.parseInt(_textValue);
        } catch (NumberFormatException e) {
            // Not a number so no list id
        }
		_listPickerStringValues = DbHelper.getInstance().getRegisterListRecords(_pickerSource, listid);
	}
}
