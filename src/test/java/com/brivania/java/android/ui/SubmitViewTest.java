/*
 * Drives the screen that submits, approves or rejects a timesheet, through Robolectric and the
 * harness's scripted server. Each test opens a timesheet's entries from home and reaches the
 * submit screen from a menu item. It fills form rows, clicks the menu action, then checks the next
 * started activity and the stored timesheet record. For approver actions it also checks what the
 * owning user finds after switching users. The field _tasks keeps the entries screen so that the
 * submit screen's result can be handed back to it.
 */
package com.brivania.java.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.form.FormDataSubmit;
import com.brivania.java.android.ui.timesheet.TaskListActivity;
import com.brivania.java.android.ui.timesheet.TimesheetListActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

public class SubmitViewTest extends Harness {
	/**
	 * Set by each test; Host.returnResult delivers the submit screen's result here, and the tests
	 * then check whether this screen finishes.
	 */
	private ActivityController<TaskListActivity> _tasks;

	private static boolean errorShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Used as a polling condition for Host.runUntil. It is true only while the latest alert
		// dialog is still showing and its title reads Error. String.valueOf turns a null title
		// into the text "null" instead of throwing.
		return dialog != null && dialog.isShowing() && "Error".equals(String.valueOf(shadowOf(dialog).getTitle()));
	}

	/** Another user logs in, stored as the login screen stores a change of user: all data is read afresh. */
	private void switchTo(String user) {
		loggedIn(user, PASSWORD);
		// The refresh flag and the emptied session are saved before fullSync runs, so the sync
		// works from the new user's stored settings.
		AppSettings.getInstance().set_settingRefreshAll(true);
		AppSettings.getInstance().cleanupSessionID();
		AppSettings.getInstance().save();
		fullSync();
	}

	@Test
	public void aTimesheetIsSubmittedForApproval() throws Exception {
		_tasks = entries(home(USER), 0);
		ActivityController<SubmitViewActivity> submit = open(_tasks, R.id.menu_submit);
		// texts() gives the screen's texts joined by "|", so the header must be the first text;
		// the same string is the failure message.
		assertTrue(texts(submit.get()), texts(submit.get()).startsWith("This week|"));
		enter(submit.get(), FormDataSubmit.FIELD_SUBMIT_NOTES, "Week done");
		assertTrue(shadowOf(submit.get()).clickMenuItem(R.id.menu_submit));
		// The submit goes to the server before any next screen starts, so this must hold before
		// the intent is read.
		assertTrue(started(submit));
		Intent next = shadowOf(submit.get()).getNextStartedActivity();
		assertEquals(TimesheetListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("status", 0));
		// the timesheet as the server has it now
		assertEquals("S", record(TimesheetDb.class, 100).getStatus());
		// After a successful submit, the returned result closes the entries screen; the refused
		// submit in the next test leaves it open.
		Host.returnResult(submit, _tasks);
		assertTrue(_tasks.get().isFinishing());
	}

	@Test
	public void aSubmitIsRefusedForABadAddressAndUnderTheMinimumHoursUnlessSubmittedOnWarning() throws Exception {
		// Task 110 is cut to 1 hour on the server, which puts the timesheet under the 8-hour
		// minimum named in the later error.
		onServer(USER, "<Modify type=\"Task\"><Task><id>110</id><decimal_hours>1</decimal_hours><hours>1</hours><minutes>0</minutes></Task></Modify>");
		_tasks = entries(home(USER), 0);
		ActivityController<SubmitViewActivity> submit = open(_tasks, R.id.menu_submit);
		// The second of the two ';'-separated addresses is invalid, which is enough to refuse the
		// whole submit.
		enter(submit.get(), FormDataSubmit.FIELD_SUBMIT_EMAILS, "boss@example.com;not an address");
		shadowOf(submit.get()).clickMenuItem(R.id.menu_submit);
		Host.turn();
		shows(submit.get(), "|An email address is not valid|");
		// Once everything has settled, no Error dialog means the bad address stopped the submit
		// before the server answered.
		assertTrue(Host.settle(60000));
		assertFalse(errorShown());

		enter(submit.get(), FormDataSubmit.FIELD_SUBMIT_EMAILS, "boss@example.com");
		assertTrue(shadowOf(submit.get()).clickMenuItem(R.id.menu_submit));
		assertTrue(Host.runUntil(SubmitViewTest::errorShown, 60000));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The timesheet has fewer than 8 hours.", shadowOf(error).getMessage().toString());
		// The server refused, so the timesheet keeps status O.
		assertEquals("O", record(TimesheetDb.class, 100).getStatus());
		// Confirming the error closes the submit screen even though nothing was submitted.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.turn();
		assertTrue(submit.get().isFinishing());
		// it asks for the timesheet list; the test goes back to the entries instead
		assertEquals(TimesheetListActivity.class.getName(), shadowOf(submit.get()).getNextStartedActivity().getComponent().getClassName());
		Host.returnResult(submit, _tasks);
		assertFalse(_tasks.get().isFinishing());

		submit = open(_tasks, R.id.menu_submit);
		// Turning on the submit-on-warning row lets the same under-minimum timesheet through on
		// the next try.
		row(submit.get(), FormDataSubmit.FIELD_SUBMIT_ON_WARNING).findViewById(R.id.toggleButton).performClick();
		assertTrue(shadowOf(submit.get()).clickMenuItem(R.id.menu_submit));
		assertTrue(started(submit));
		assertEquals("S", record(TimesheetDb.class, 100).getStatus());
	}

	@Test
	public void theApproverApprovesAWaitingTimesheet() throws Exception {
		// The approver's home is used here, and the entries come from index 4 of its list rather
		// than index 0.
		_tasks = entries(home("mbrown"), 4);
		assertTrue(texts(_tasks.get()), texts(_tasks.get()).startsWith("Last week|"));
		ActivityController<SubmitViewActivity> approve = open(_tasks, R.id.menu_approve);
		assertTrue(shadowOf(approve.get()).clickMenuItem(R.id.menu_approve));
		assertTrue(started(approve));
		assertEquals(32, shadowOf(approve.get()).getNextStartedActivity().getIntExtra("status", 0));
		// Once approved, the timesheet leaves the approver's local database.
		assertNull(record(TimesheetDb.class, 101));
		// the user finds it approved
		switchTo(USER);
		assertEquals("A", record(TimesheetDb.class, 101).getStatus());
	}

	@Test
	public void theApproverRejectsAWaitingTimesheetOnlyWithNotes() throws Exception {
		_tasks = entries(home("mbrown"), 4);
		ActivityController<SubmitViewActivity> reject = open(_tasks, R.id.menu_reject);
		shadowOf(reject.get()).clickMenuItem(R.id.menu_reject);
		Host.turn();
		shows(reject.get(), "|Notes missing. Required fields are marked by an asterisk.|");
		// After everything settles, no next screen has started and the waiting list still holds
		// its one timesheet, so the missing notes stopped the reject on the device.
		assertTrue(Host.settle(60000));
		assertNull(shadowOf(reject.get()).peekNextStartedActivity());
		assertEquals(1, DbHelper.getInstance().getTimesheets(32).size());

		enter(reject.get(), FormDataSubmit.FIELD_SUBMIT_NOTES, "Friday is missing");
		assertTrue(shadowOf(reject.get()).clickMenuItem(R.id.menu_reject));
		assertTrue(started(reject));
		// As with approval, the rejected timesheet leaves the approver's records, and only the
		// owner sees its new status R.
		assertNull(record(TimesheetDb.class, 101));
		switchTo(USER);
		assertEquals("R", record(TimesheetDb.class, 101).getStatus());
	}
}
