/*
 * A picker record for customer, project or project-task fields whose lists come from
 * CPTController. Each query is scoped by the module, the selected parent and the currently
 * selected item. A server refresh starts a sync task chosen by field type, and other field types
 * start nothing. A local refresh picks the query from the runtime class of the picker source and
 * ignores filter IDs.
 */
package com.brivania.java.android.ui.editingrec;

import com.brivania.java.android.app.CPTController;
import com.brivania.java.android.db.CustomerDb;
import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.db.ProjectDb;
import com.brivania.java.android.db.ProjecttaskDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.service.SyncService;

import java.util.List;

public class EditingPickerViewCPTRec extends EditingPickerViewRec {

	private int _module = 0;
	
	/**
	 * Parent selection passed to the project and project-task queries; the customer query does not
	 * use it.
	 */
	private int _selectedParent = 0;
	
	public EditingPickerViewCPTRec(int fieldType, String fieldName, String listItemType, EntityDb pickerSource, List<Integer> filterIDs,
			int module, int selectedParent, int selectedItem) {
		super(fieldType, fieldName, listItemType, pickerSource, filterIDs);

		_module = module;
		_selectedParent = selectedParent;
        // The selection must be stored before any refresh, because refreshDataSource passes it to
        // every CPTController query.
        setSelectedPickerId(selectedItem);
	}

	public void populateData(boolean updateFromServer) {
		if(updateFromServer) {
			switch(_editFieldType) {
			case FormData.CLIENT_FIELD:
                SyncService.runSyncTask(_dialogRecord, "updateCPT", null);
                break;
			case FormData.PROJECT_FIELD:
                SyncService.runSyncTask(_dialogRecord, "updateCPT", null);
				break;
			case FormData.PROJECT_TASK_FIELD:
				SyncService.runSyncTask(_dialogRecord, "updateProjectTasks", null);
				break;
		    default:
		    	break;
			}
		} else {
			refreshDataSource();
		}
	}
	
	/**
	 * The given IDs are neither stored nor used, so callers passing filters get the same module-
	 * and parent-scoped list.
	 */
	public void refreshDataSource(List<Integer> filterIDs) {
		refreshDataSource();
	}
	
	public void refreshDataSource() {
        int selectedItemId = getSelectedPickerId();
        // When the source is none of the three types, _listPickerValues is left unchanged.
        if (_pickerSource instanceof CustomerDb) {
            _listPickerValues = CPTController.getAvailableCustomers(_module, selectedItemId);
        } else if (_pickerSource instanceof ProjectDb) {
            _listPickerValues = CPTController.getAvailableProjects(_module, _selectedParent, selectedItemId);
        } else if (_pickerSource instanceof ProjecttaskDb) {
            _listPickerValues = CPTController.getAvailableProjectTasks(_module, _selectedParent, selectedItemId);
        }
	}

}
