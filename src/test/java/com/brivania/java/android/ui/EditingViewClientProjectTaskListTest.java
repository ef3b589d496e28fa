/*
 * Follows a time entry from the task list into its editor and through the customer, project and
 * task picker. It then checks that the chosen project and task come back as the form's ids and
 * labels. The pick helper opens a row's list dialog, captures its texts and optionally picks an
 * item. Choosing a new project empties the task, and the task row then offers <None> and Build.
 */
package com.brivania.java.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataTask;
import com.brivania.java.android.ui.dialog.ListRecordDialog;
import com.brivania.java.android.ui.timesheet.TaskEditActivity;
import com.brivania.java.android.ui.timesheet.TaskListActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

public class EditingViewClientProjectTaskListTest extends Harness {
	@Test
	public void theTimeEntryGetsTheProjectAndTaskPickedForIt() throws Exception {
		ActivityController<TaskListActivity> entries = entries(home(USER), 0);
		entries.get().findViewById(R.id.all_button).performClick();
		Host.turn();
		ListView list = entries.get().getListView();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		ActivityController<TaskEditActivity> edit = Host.startNext(entries, TaskEditActivity.class);
		tap(edit.get(), FormDataTask.CLIENT_PROJECT_TASK_ROW);

		ActivityController<EditingViewClientProjectTaskListActivity> picker = next(edit, EditingViewClientProjectTaskListActivity.class);
		shows(picker.get(), "Customer|Acme Corp|Project|Acme Website|Task|Design|");
		ListView rows = picker.get().getListView();
		// Row 1 is the project row; its list puts <None> first, so item 1 in the next call is Acme
		// Mobile App.
		assertEquals("|Project||<None>||Acme Mobile App||Acme Website|Cancel|", pick(rows, 1, null));
		pick(rows, 1, 1);
		shows(picker.get(), "Project|Acme Mobile App|Task||");
		assertEquals("|Task||<None>||Build|Cancel|", pick(rows, 2, 1));
		assertTrue(save(picker));
		Host.returnResult(picker, edit);

		FormData form = edit.get().getFormData();
		// The form holds web ids: 10 is Acme Corp's, and 21 and 32 belong to the picked project
		// and task.
		assertEquals(10, form.getIntValue(FormData.CLIENT_FIELD));
		assertEquals(21, form.getIntValue(FormData.PROJECT_FIELD));
		assertEquals(32, form.getIntValue(FormData.PROJECT_TASK_FIELD));
		shows(edit.get(), "Customer|Acme Corp|Project|Acme Mobile App|Task|Build|");
	}

	/** Opens the list of the picker's row; picks the item at the given position, if any. Answers the list's texts. */
	private static String pick(ListView rows, int row, Integer item) {
		// Host.turn after each click lets the dialog open or close before the next step.
		rows.performItemClick(null, row, 0);
		Host.turn();
		ListRecordDialog dialog = (ListRecordDialog) ShadowDialog.getLatestDialog();
		// The texts are read before any pick, so they describe the list as it was offered.
		String texts = texts(dialog);
		if (item != null) {
			dialog.getListView().performItemClick(null, item, 0);
			Host.turn();
		}
		return texts;
	}
}
