package com.brivania.java.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.ui.dialog.ListRecordDialog;
import com.brivania.java.android.ui.timesheet.TaskEditActivity;
import com.brivania.java.android.ui.timesheet.TaskListActivity;
import com.brivania.java.android.ui.timesheet.TimesheetListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

public class EditingViewClientProjectTaskListTest extends Harness {
	@Test
	public void theTimeEntryGetsTheProjectAndTaskPickedForIt() throws Exception {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		((LinearLayout) home.findViewById(R.id.dashboard_timesheets)).getChildAt(0).performClick();
		ActivityController<TimesheetListActivity> timesheets = Robolectric.buildActivity(TimesheetListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		ListView list = timesheets.get().getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ActivityController<TaskListActivity> entries = Host.startNext(timesheets, TaskListActivity.class);
		entries.get().findViewById(R.id.all_button).performClick();
		Host.turn();
		list = entries.get().getListView();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		ActivityController<TaskEditActivity> edit = Host.startNext(entries, TaskEditActivity.class);
		TaskEditActivity entry = edit.get();
		entry.getListView().performItemClick(null, entry._adapter.getVisiblePositionForFormField(entry.getFormData().getField(2)), 0);

		ActivityController<EditingViewClientProjectTaskListActivity> picker = Host.startNext(edit, EditingViewClientProjectTaskListActivity.class);
		Host.turn();
		assertTrue(texts(picker.get()), texts(picker.get()).contains("Customer|Acme Corp|Project|Acme Website|Project_task|Design|"));
		ListView rows = picker.get().getListView();
		assertEquals("|Project||<None>||Acme Mobile App||Acme Website|Cancel|", pick(rows, 1, null));
		pick(rows, 1, 1);
		assertTrue(texts(picker.get()), texts(picker.get()).contains("Project|Acme Mobile App|Project_task||"));
		assertEquals("|Project_task||<None>||Build|Cancel|", pick(rows, 2, 1));
		assertTrue(shadowOf(picker.get()).clickMenuItem(R.id.menu_editing_accept));
		Host.returnResult(picker, edit);

		FormData form = edit.get().getFormData();
		assertEquals(10, form.getIntValue(FormData.CLIENT_FIELD));
		assertEquals(21, form.getIntValue(FormData.PROJECT_FIELD));
		assertEquals(32, form.getIntValue(FormData.PROJECT_TASK_FIELD));
		assertTrue(texts(edit.get()), texts(edit.get()).contains("Customer|Acme Corp|Project|Acme Mobile App|Project_task|Build|"));
	}

	/** Opens the list of the picker's row; picks the item at the given position, if any. Answers the list's texts. */
	private static String pick(ListView rows, int row, Integer item) {
		rows.performItemClick(null, row, 0);
		Host.turn();
		ListRecordDialog dialog = (ListRecordDialog) ShadowDialog.getLatestDialog();
		StringBuilder texts = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), texts);
		if (item != null) {
			dialog.getListView().performItemClick(null, item, 0);
			Host.turn();
		}
		return texts.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			out.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
