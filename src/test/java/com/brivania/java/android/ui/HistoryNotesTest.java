/*
 * Opens the history of the submitted timesheet from its task list menu and checks the intent
 * extras and the notes shown. It then has the approver reject the timesheet on the stub server and
 * refreshes the history. After the refresh, the notes must hold both the new rejection and the
 * earlier submission note. The history is therefore extended by the refresh, not replaced.
 */
package com.brivania.java.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.ui.timesheet.TaskListActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import host.Host;

public class HistoryNotesTest extends Harness {
	@Test
	public void theHistoryOfASubmittedTimesheetShowsItsNotesAndAPullReadsNewOnes() throws Exception {
		ActivityController<TaskListActivity> tasks = entries(home(USER), 2);
		assertTrue(shadowOf(tasks.get()).clickMenuItem(R.id.menu_history));
		// peekNextStartedActivity leaves the intent queued, so next can still start the history
		// screen from it.
		Intent intent = shadowOf(tasks.get()).peekNextStartedActivity();
		assertEquals("TimeSheet", intent.getStringExtra("classType"));
		assertEquals(101, intent.getIntExtra("recordWebId", 0));
		ActivityController<HistoryNotesListActivity> history = next(tasks, HistoryNotesListActivity.class);
		String notes = texts(history.get());
		assertTrue(notes, notes.startsWith("History: Last week|"));
		assertTrue(notes, notes.contains("|Submitted by Smith, John|Audit week done.|"));

		onServer("mbrown", "<Reject type=\"Timesheet\"><Timesheet><id>101</id></Timesheet><Approval><cc></cc><notes>Friday is missing</notes></Approval></Reject>");
		history.get().onRefresh();
		assertTrue(Host.settle(60000));
		Host.turn();
		notes = texts(history.get());
		// The rejection's note appears after a line naming the approver.
		assertTrue(notes, notes.contains("|Rejected by Brown, Mary.|Friday is missing|"));
		assertTrue(notes, notes.contains("|Submitted by Smith, John|Audit week done.|"));
	}
}
