/*
 * Drives the entries of the open timesheet with web id 100, "This week", through its list screen.
 * The tests cover showing the entries by day or all at once, pulls that take up server changes and
 * deletions, a new entry from a template, an edit with save-and-new, and deleting selected
 * entries. onServer changes the server's data between steps, and Host.settle and Host.runUntil
 * wait up to 60000 ms for background work before the screen and the stored records are checked.
 * thisWeek keeps its controller in _tasks so that later steps can start from it or return results
 * to it.
 */
package com.brivania.java.android.ui.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.TaskDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataTask;
import com.brivania.java.android.ui.EditingViewClientProjectTaskListActivity;
import com.brivania.java.android.ui.dialog.ListRecordDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** A phone of today's height: the week's calendar leaves room for the day's entries. */
@Config(qualifiers = "h800dp")
public class TaskListTest extends Harness {
	/**
	 * Set by thisWeek; next and Host.returnResult need it, so each test that uses them calls
	 * thisWeek first.
	 */
	private ActivityController<TaskListActivity> _tasks;

	/** The entries of the open timesheet "This week", opened from the home screen and its list. */
	private TaskListActivity thisWeek() {
		_tasks = entries(home(USER), 0);
		Host.turn();
		return _tasks.get();
	}

	/** The hours of the time picker that the entry's time opens. */
	private static void hours(TaskEditActivity edit, int hours) {
		// The subheader's right side opens the time picker; setting the minutes to 0 gives whole
		// hours, so 3 becomes 3.0 decimal hours.
		edit.findViewById(R.id.edit_view_subheader_right).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((TimePicker) picker.findViewById(R.id.timePicker1)).setHour(hours);
		((TimePicker) picker.findViewById(R.id.timePicker1)).setMinute(0);
		picker.findViewById(R.id.acceptButton).performClick();
		Host.turn();
	}

	/**
	 * Gives null once the record is gone, which the deletion test waits for.
	 */
	private static TaskDb entry(int webId) {
		return record(TaskDb.class, webId);
	}

	@Test
	public void theEntriesShowByDayOrAllAndAPullReadsTheServer() throws Exception {
		TaskListActivity tasks = thisWeek();
		String byDay = texts(tasks);
		// The week's total is 14.50 hrs, while the day view at first lists only day 0's 8h 0m and
		// not day 1's heading.
		assertTrue(byDay, byDay.startsWith("This week|") && byDay.contains("|14.50 hrs|"));
		assertTrue(byDay, byDay.contains("|" + day(tasks, 0) + "|8h 0m|"));
		assertFalse(byDay, byDay.contains(day(tasks, 1)));
		// Tuesday tapped in the week's calendar
		GridView week = tasks.findViewById(R.id.gridview);
		week.performItemClick(week.getChildAt(1), 1, 1);
		Host.turn();
		String tuesday = texts(tasks);
		assertTrue(tuesday, tuesday.contains("|" + day(tasks, 1) + "|6h 30m|Development|") && !tuesday.contains(day(tasks, 0)));

		tasks.findViewById(R.id.all_button).performClick();
		Host.turn();
		String all = texts(tasks);
		// The "All" row shows customer, project and task joined by three spaces, a bar and three
		// spaces, and the test matches this literally.
		assertTrue(all, all.contains("|Design|Acme Corp   |   Acme Website   |   Design|8h 0m|") && all.contains("|" + day(tasks, 1) + "|6h 30m|"));

		// Entry 111 goes from 6h 30m to 2 hours on the server, so after the pull the total becomes
		// 14.50 − 6.50 + 2 = 10.00.
		onServer(USER, "<Modify type=\"Task\"><Task><id>111</id><decimal_hours>2</decimal_hours><hours>2</hours><minutes>0</minutes></Task></Modify>");
		tasks.onRefresh();
		assertTrue(Host.settle(60000));
		// The stored record is checked before Host.turn(), and the screen only after it.
		assertEquals(2, entry(111).getHours(), 0.001);
		Host.turn();
		shows(tasks, "|" + day(tasks, 1) + "|2h 0m|", "|10.00 hrs|");

		// deleted on the web: the next pull drops it
		onServer(USER, "<Delete type=\"Task\"><Task><id>111</id></Task></Delete>");
		tasks.onRefresh();
		assertTrue(Host.settle(60000));
		Host.turn();
		// Dropping the 2-hour entry leaves 10.00 − 2 = 8.00 hrs and one entry in timesheet 100.
		assertTrue(texts(tasks), !texts(tasks).contains(day(tasks, 1)) && texts(tasks).contains("|8.00 hrs|"));
		assertEquals(1, record(TimesheetDb.class, 100).getTasks().size());
	}

	/** The heading of the list for the day of the week (0 = first day of the timesheet). */
	private static String day(TaskListActivity tasks, int n) {
		TimesheetDb ts = record(TimesheetDb.class, 100);
		// The heading is the timesheet's start plus n days in milliseconds (n = 1 adds
		// 86,400,000), formatted in the US locale as "EEEE, MMMM d, yyyy".
		return new java.text.SimpleDateFormat("EEEE, MMMM d, yyyy", java.util.Locale.US).format(new java.util.Date(ts.getStarts().getTime() + n * 24 * 3600 * 1000L));
	}

	@Test
	public void aNewEntryFromATemplateIsAddedOnTheServerOnceItHasHours() throws Exception {
		TaskListActivity tasks = thisWeek();
		// The "+" button opens a ListRecordDialog of templates, from which "Development" is
		// picked.
		tasks.findViewById(R.id.toolbar_fab_plus).performClick();
		Host.turn();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ListRecordDialog);
		pick("Development");
		ActivityController<TaskEditActivity> edit = next(_tasks, TaskEditActivity.class);
		String form = texts(edit.get());
		// The template fills customer, project and task, while the required time starts at 00h
		// 00m.
		assertTrue(form, form.contains("|TIME *|00h 00m|") && form.contains("|Customer|Acme Corp|Project|Acme Website|Task|Development|"));

		// no hours: nothing is sent
		save(edit);
		// Saving with no hours sets an error that begins "Time for ", and after settling the form
		// is still open.
		assertTrue(edit.get().getFormData().getField(FormDataTask.TIME_ROW).getErrorMessage(), edit.get().getFormData().getField(FormDataTask.TIME_ROW).getErrorMessage().startsWith("Time for "));
		assertTrue(Host.settle(60000));
		assertFalse(edit.get().isFinishing());

		// 3 hours added to 14.50 give the 17.50 hrs checked below.
		hours(edit.get(), 3);
		assertTrue(save(edit));
		assertTrue(Host.runUntil(() -> edit.get().isFinishing(), 60000));
		// The result is handed back to the list activity kept in _tasks, which then shows the new
		// total.
		Host.returnResult(edit, _tasks);
		shows(tasks, "|17.50 hrs|");
		TaskDb added = null;
		// The new entry is taken to be the one with a web id above 113; if several match, the last
		// one wins.
		for (TaskDb task : record(TimesheetDb.class, 100).getTasks())
			if (task.getWebid() > 113)
				added = task;
		assertEquals(31, added.getProjecttaskid());
		assertEquals(3, added.getDecimal_hours(), 0.001);
	}

	@Test
	public void anEntryIsChangedOnTheServerAndSaveAndNewOpensACopy() throws Exception {
		TaskListActivity tasks = thisWeek();
		ListView lv = tasks.getListView();
		// Position 1 opens entry 110, the one with 08h 00m that the test changes.
		lv.performItemClick(null, 1, 0);
		ActivityController<TaskEditActivity> edit = Host.startNext(_tasks, TaskEditActivity.class);
		assertTrue(texts(edit.get()), texts(edit.get()).startsWith("Edit time entry|") && texts(edit.get()).contains("|08h 00m|"));

		tap(edit.get(), FormDataTask.CLIENT_PROJECT_TASK_ROW);
		// Customer, project and task are edited in their own activity, whose saved result is
		// returned to the entry form before the other fields are changed.
		ActivityController<EditingViewClientProjectTaskListActivity> cpt = Host.startNext(edit, EditingViewClientProjectTaskListActivity.class);
		tap(cpt.get(), FormData.PROJECT_TASK_FIELD);
		pick("Development");
		assertTrue(save(cpt));
		Host.returnResult(cpt, edit);
		tap(edit.get(), FormDataTask.TIME_TYPE_ROW);
		pick("Overtime");
		hours(edit.get(), 9);

		// Save-and-create finishes this form and starts another TaskEditActivity; "Development"
		// gave project task 31 and "Overtime" gave time type 51.
		assertTrue(shadowOf(edit.get()).clickMenuItem(R.id.menu_editing_save_and_create));
		assertTrue(started(edit));
		assertTrue(edit.get().isFinishing());
		TaskDb changed = entry(110);
		assertEquals(31, changed.getProjecttaskid());
		assertEquals(51, changed.getTimetypeid());
		assertEquals(9, changed.getDecimal_hours(), 0.001);
		// save and new: a copy not yet on the server
		Intent next = shadowOf(edit.get()).getNextStartedActivity();
		assertEquals(TaskEditActivity.class.getName(), next.getComponent().getClassName());
		// The copy is found by the local id in the "taskID" extra; a web id of 0 shows that it is
		// not yet on the server.
		TaskDb copy = (TaskDb) DbHelper.getInstance().getRecordWithId(TaskDb.class, next.getIntExtra("taskID", 0));
		assertEquals(0, copy.getWebid());
		assertEquals(31, copy.getProjecttaskid());
	}

	@Test
	public void selectedEntriesAreDeletedOnTheServer() throws Exception {
		TaskListActivity tasks = thisWeek();
		tasks.findViewById(R.id.all_button).performClick();
		// Checkboxes are visible only in select mode, which the menu item turns on.
		assertTrue(shadowOf(tasks).clickMenuItem(R.id.menu_select));
		Host.turn();
		ListView lv = tasks.getListView();
		// Only rows that are laid out as children are visited; ticking the two visible boxes gives
		// "2 selected" and opens no entry.
		for (int i = 0; i < lv.getChildCount(); i++) {
			android.widget.CheckBox box = lv.getChildAt(i).findViewById(R.id.selected);
			if (box != null && box.getVisibility() == android.view.View.VISIBLE)
				touch(box);
		}
		assertTrue(texts(tasks), texts(tasks).startsWith("2 selected|"));
		assertNull(shadowOf(tasks).peekNextStartedActivity());
		assertTrue(shadowOf(tasks).clickMenuItem(R.id.menu_delete));
		confirm();
		// The test first waits for both local records to disappear, then settles so that the
		// server calls finish before the total reads 0.00.
		assertTrue(Host.runUntil(() -> entry(110) == null && entry(111) == null, 60000));
		assertTrue(Host.settle(60000));
		shows(tasks, "|0.00 hrs|");
		// a read from the server brings neither back
		tasks.onRefresh();
		assertTrue(Host.settle(60000));
		assertTrue(record(TimesheetDb.class, 100).getTasks().isEmpty());
		shows(tasks, "|0.00 hrs|");
	}
}
