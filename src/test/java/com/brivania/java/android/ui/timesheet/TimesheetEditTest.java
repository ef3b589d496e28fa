/*
 * Covers the timesheet form in four tests. A new timesheet from the open list's "+" is saved to
 * the server and opens its entries. Another is held back by an overlap prompt or a missing network
 * and then discarded when the form is left with Home. An existing timesheet's name is changed, and
 * a new one copies "This week" with each cell set to one hour. savedTimesheets and unsaved count
 * stored timesheets by web id, positive meaning known to the server and 0 meaning local only, so
 * each step can tell what was written.
 */
package com.brivania.java.android.ui.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.TaskDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.form.FormDataTimesheet;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.List;

import host.Host;

public class TimesheetEditTest extends Harness {
	/** The home screen's open timesheets, and the form of a new timesheet that their "+" opens. */
	private ActivityController<TimesheetEditActivity> newTimesheet() {
		ActivityController<TimesheetListActivity> list = timesheets(home(USER), 0);
		list.get().findViewById(R.id.toolbar_fab_plus).performClick();
		return Host.startNext(list, TimesheetEditActivity.class);
	}

	/**
	 * Counts, among the timesheets that getTimesheets(2) returns, those that carry a server web
	 * id.
	 */
	private static int savedTimesheets() {
		int n = 0;
		for (TimesheetDb ts : DbHelper.getInstance().getTimesheets(2))
			n += ts.getWebid() > 0 ? 1 : 0;
		return n;
	}

	/**
	 * Counts every stored timesheet still at web id 0, such as the one the open form holds.
	 */
	private static int unsaved() {
		int n = 0;
		for (Object ts : DbHelper.getInstance().getRecords(TimesheetDb.class))
			n += ((TimesheetDb) ts).getWebid() == 0 ? 1 : 0;
		return n;
	}

	@Test
	public void aNewTimesheetIsAddedOnTheServerAndItsEntriesOpen() throws Exception {
		ActivityController<TimesheetEditActivity> edit = newTimesheet();
		// the first week without a timesheet is offered
		shows(edit.get(), "New Timesheet|");
		// Read before the save so the new timesheet's start can be checked against this week's
		// end.
		TimesheetDb thisWeek = record(TimesheetDb.class, 100);
		assertTrue(save(edit));
		assertTrue(started(edit));
		Intent entries = shadowOf(edit.get()).getNextStartedActivity();
		assertEquals(TaskListActivity.class.getName(), entries.getComponent().getClassName());
		TimesheetDb added = (TimesheetDb) DbHelper.getInstance().getRecordWithId(TimesheetDb.class, entries.getIntExtra("timesheetID", 0));
		assertTrue(added.getWebid() > 100);
		assertEquals("O", added.getStatus());
		// The new start is exactly one day, 86,400,000 ms, after this week's end.
		assertEquals(thisWeek.getEnds().getTime() + 24 * 3600 * 1000L, added.getStarts().getTime());
		// Two saved timesheets means the existing one plus the new one.
		assertEquals(2, savedTimesheets());
	}

	@Test
	public void aNewTimesheetIsHeldBackForAnOverlapOrOfflineAndDroppedWithHome() throws Exception {
		ActivityController<TimesheetEditActivity> edit = newTimesheet();
		// the date picker moved to a day of this week, which has a timesheet
		tap(edit.get(), FormDataTimesheet.STARTS_ROW);
		// Today lies inside this week, which already has a timesheet, so the save raises the
		// overlap prompt.
		date(Calendar.getInstance());
		save(edit);
		AlertDialog overlap = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A timesheet was already created for this period. Would you like to proceed?", shadowOf(overlap).getMessage().toString());
		// Answering no cancels the save: no activity starts and the count stays 1.
		overlap.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.settle(60000));
		assertNull(shadowOf(edit.get()).peekNextStartedActivity());
		assertEquals(1, savedTimesheets());

		// With no network, saying yes to the prompt ends with the "No Internet connection!"
		// status, the form still open and nothing added.
		network(null);
		save(edit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> "No Internet connection!".equals(NotificationCenter.getLastNotifiedStatusMessage()), 60000));
		assertTrue(Host.settle(60000));
		assertNull(shadowOf(edit.get()).peekNextStartedActivity());
		assertFalse(edit.get().isFinishing());
		assertEquals(1, savedTimesheets());

		// left with Home: the form's unsaved timesheet goes, the list comes back
		assertEquals(1, unsaved());
		assertTrue(shadowOf(edit.get()).clickMenuItem(android.R.id.home));
		// Home removes the form's local timesheet and starts the timesheet list.
		assertEquals(0, unsaved());
		assertEquals(TimesheetListActivity.class.getName(), shadowOf(edit.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(edit.get().isFinishing());
	}

	@Test
	public void theHeaderOfATimesheetIsRenamedOnTheServer() throws Exception {
		ActivityController<TaskListActivity> tasks = entries(home(USER), 0);
		tasks.get().findViewById(R.id.tasks_subheader_name).performClick();
		ActivityController<TimesheetEditActivity> edit = Host.startNext(tasks, TimesheetEditActivity.class);
		assertTrue(texts(edit.get()), texts(edit.get()).startsWith("Edit Timesheet|"));
		// An existing timesheet's start date cannot be edited.
		assertFalse(edit.get().getFormData().getField(FormDataTimesheet.STARTS_ROW).isEditable());

		tap(edit.get(), FormDataTimesheet.NAME_ROW);
		type("Week of the release");
		assertTrue(save(edit));
		// the saved timesheet's entries open again
		assertTrue(started(edit));
		ActivityController<TaskListActivity> saved = Host.startNext(edit, TaskListActivity.class);
		assertTrue(texts(saved.get()), texts(saved.get()).startsWith("Week of the release|"));
		// a read of the timesheet from the server keeps the new name
		saved.get().onRefresh();
		assertTrue(Host.settle(60000));
		assertEquals("Week of the release", record(TimesheetDb.class, 100).getName());
	}

	@Test
	public void aNewTimesheetCopiesTheEntriesOfAnother() throws Exception {
		ActivityController<TimesheetEditActivity> edit = newTimesheet();
		tap(edit.get(), FormDataTimesheet.CLONE_FROM_ROW);
		ActivityController<TimesheetCloneActivity> copy = Host.startNext(edit, TimesheetCloneActivity.class);
		tap(copy.get(), FormDataTimesheet.SOURCE_TIMESHEET_ROW);
		pick("This week");
		tap(copy.get(), FormDataTimesheet.CHANGE_HOURS_ROW);
		// Two entries in the source, each set to 1 hour, give the two copied entries and the 2.0
		// total checked below.
		pick("Set each cell to 1 hour");
		shows(copy.get(), "This week|", "|Set each cell to 1 hour|");
		assertTrue(save(copy));
		Host.returnResult(copy, edit);
		shows(edit.get(), "|Copy From|This week|");

		assertTrue(save(edit));
		assertTrue(started(edit));
		TimesheetDb added = (TimesheetDb) DbHelper.getInstance().getRecordWithId(TimesheetDb.class,
				shadowOf(edit.get()).getNextStartedActivity().getIntExtra("timesheetID", 0));
		List<TaskDb> copied = added.getTasks();
		assertEquals(2, copied.size());
		for (TaskDb task : copied) {
			// Each copied entry also received a server web id.
			assertTrue(task.getWebid() > 0);
			assertEquals(1.0, task.getDecimal_hours(), 0.001);
		}
		// The first copied entry is dated on the new timesheet's start day.
		assertEquals(added.getStarts(), copied.get(0).getDate());
		assertEquals(2.0, added.getTotal(), 0.001);
	}
}
