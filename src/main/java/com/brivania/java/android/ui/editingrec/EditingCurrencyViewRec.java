/*
 * A currency picker record that always requires a selection, working in either foreign or company
 * mode. A server refresh starts a sync task with the dialog as its target: currency rates in
 * foreign mode, the user company otherwise. A local refresh loads the string-valued picker list
 * from DbHelper.
 */
package com.brivania.java.android.ui.editingrec;

import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.service.SyncService;

public class EditingCurrencyViewRec extends EditingViewRec {

	private static final long serialVersionUID = -1L;
    private boolean _bForeign;

    public EditingCurrencyViewRec(boolean bForeign) {
        _bForeign = bForeign;
        _editTitle = "Currency";

        _pickerItemType = "Currency";

		_editType = EditType.ListMandatorySelection;
    }

    public void populateData(boolean updateFromServer) {
        if(updateFromServer) {
            if(_bForeign) {
                SyncService.runSyncTask(_dialogRecord, "updateCurrencyRates", null);
            } else {
                SyncService.runSyncTask(_dialogRecord, "updateUserCompany", null);
            }
        } else {
            // This branch is reached only when updateFromServer is false, so getCurrencyList
            // receives false.
            refreshDataSource(updateFromServer);
        }
    }

    public void refreshDataSource(boolean updateFromServer) {
        if(_bForeign) {
            _listPickerStringValues = DbHelper.getInstance().getForeignCurrencyList();
        } else {
            _listPickerStringValues = DbHelper.getInstance().getCurrencyList(updateFromServer);
        }
    }
}
