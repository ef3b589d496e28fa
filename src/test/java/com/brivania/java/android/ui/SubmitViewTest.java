package com.brivania.java.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.ui.timesheet.TaskListActivity;
import com.brivania.java.android.ui.timesheet.TimesheetListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import host.Host;

public class SubmitViewTest extends Harness {
	private ActivityController<TaskListActivity> _tasks;

	/** The entries of the first timesheet of the home screen's timesheet row (0 open, 4 waiting for my approval). */
	private TaskListActivity entries(int row) {
		OpenAir home = home();
		((LinearLayout) home.findViewById(R.id.dashboard_timesheets)).getChildAt(row).performClick();
		ActivityController<TimesheetListActivity> list = Robolectric.buildActivity(TimesheetListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		ListView lv = list.get().getListView();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		_tasks = Host.startNext(list, TaskListActivity.class);
		return _tasks.get();
	}

	/** The submit / approve / reject screen that the menu item of the entries opens. */
	private ActivityController<SubmitViewActivity> open(int menuItem) {
		assertTrue(shadowOf(_tasks.get()).clickMenuItem(menuItem));
		ActivityController<SubmitViewActivity> submit = Host.startNext(_tasks, SubmitViewActivity.class);
		Host.turn();
		return submit;
	}

	/** Notes (row 1) typed in. */
	private static void notes(SubmitViewActivity submit, String text) {
		((EditText) submit.getListView().getChildAt(1).findViewById(R.id.editText)).setText(text);
	}

	private static boolean done(ActivityController<SubmitViewActivity> submit) {
		return Host.runUntil(() -> shadowOf(submit.get()).peekNextStartedActivity() != null, 60000);
	}

	private static boolean errorShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && "Error".equals(String.valueOf(shadowOf(dialog).getTitle()));
	}

	private static TimesheetDb timesheet(int webId) {
		return (TimesheetDb) DbHelper.getInstance().getRecordsWithWebId(TimesheetDb.class, webId);
	}

	/** A change made on the web by the user, straight on the server. */
	private void onTheWeb(String user, String commands) throws Exception {
		String xml = "<?xml version=\"1.0\"?><request API_version=\"1.0\" client=\"web\" client_ver=\"1.0\" namespace=\"default\" key=\"YOUR_API_KEY\"><Auth><Login><company>"
				+ COMPANY + "</company><user>" + user + "</user><password>" + PASSWORD + "</password></Login></Auth>" + commands + "</request>";
		HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + "/api.pl").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
		String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertFalse(answer, answer.matches(".*status=\"[1-9].*"));
	}

	/** Another user logs in, stored as the login screen stores a change of user: all data is read afresh. */
	private void switchTo(String user) {
		loggedIn(user, PASSWORD);
		AppSettings.getInstance().set_settingRefreshAll(true);
		AppSettings.getInstance().cleanupSessionID();
		AppSettings.getInstance().save();
		fullSync();
	}

	@Test
	public void aTimesheetIsSubmittedForApproval() throws Exception {
		loggedIn(USER, PASSWORD);
		entries(0);
		ActivityController<SubmitViewActivity> submit = open(R.id.menu_submit);
		assertTrue(texts(submit.get()), texts(submit.get()).startsWith("This week|"));
		notes(submit.get(), "Week done");
		assertTrue(shadowOf(submit.get()).clickMenuItem(R.id.menu_submit));
		assertTrue(done(submit));
		Intent next = shadowOf(submit.get()).getNextStartedActivity();
		assertEquals(TimesheetListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("status", 0));
		// the timesheet as the server has it now
		assertEquals("S", timesheet(100).getStatus());
		Host.returnResult(submit, _tasks);
		assertTrue(_tasks.get().isFinishing());
	}

	@Test
	public void aSubmitIsRefusedForABadAddressAndUnderTheMinimumHoursUnlessSubmittedOnWarning() throws Exception {
		onTheWeb(USER, "<Modify type=\"Task\"><Task><id>110</id><decimal_hours>1</decimal_hours><hours>1</hours><minutes>0</minutes></Task></Modify>");
		loggedIn(USER, PASSWORD);
		entries(0);
		ActivityController<SubmitViewActivity> submit = open(R.id.menu_submit);
		((EditText) submit.get().getListView().getChildAt(0).findViewById(R.id.editText)).setText("boss@example.com;not an address");
		shadowOf(submit.get()).clickMenuItem(R.id.menu_submit);
		Host.turn();
		assertTrue(texts(submit.get()), texts(submit.get()).contains("|An email address is not valid|"));
		assertTrue(Host.settle(60000));
		assertFalse(errorShown());

		((EditText) submit.get().getListView().getChildAt(0).findViewById(R.id.editText)).setText("boss@example.com");
		assertTrue(shadowOf(submit.get()).clickMenuItem(R.id.menu_submit));
		assertTrue(Host.runUntil(SubmitViewTest::errorShown, 60000));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The timesheet has fewer than 8 hours.", shadowOf(error).getMessage().toString());
		assertEquals("O", timesheet(100).getStatus());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.turn();
		assertTrue(submit.get().isFinishing());
		Host.returnResult(submit, _tasks);
		assertFalse(_tasks.get().isFinishing());

		submit = open(R.id.menu_submit);
		submit.get().getListView().getChildAt(2).findViewById(R.id.toggleButton).performClick();
		assertTrue(shadowOf(submit.get()).clickMenuItem(R.id.menu_submit));
		assertTrue(done(submit));
		assertEquals("S", timesheet(100).getStatus());
	}

	@Test
	public void theApproverApprovesAWaitingTimesheet() throws Exception {
		loggedIn("mbrown", PASSWORD);
		entries(4);
		assertTrue(texts(_tasks.get()), texts(_tasks.get()).startsWith("Last week|"));
		ActivityController<SubmitViewActivity> approve = open(R.id.menu_approve);
		assertTrue(shadowOf(approve.get()).clickMenuItem(R.id.menu_approve));
		assertTrue(done(approve));
		assertEquals(32, shadowOf(approve.get()).getNextStartedActivity().getIntExtra("status", 0));
		assertNull(timesheet(101));
		// the user finds it approved
		switchTo(USER);
		assertEquals("A", timesheet(101).getStatus());
	}

	@Test
	public void theApproverRejectsAWaitingTimesheetOnlyWithNotes() throws Exception {
		loggedIn("mbrown", PASSWORD);
		entries(4);
		ActivityController<SubmitViewActivity> reject = open(R.id.menu_reject);
		shadowOf(reject.get()).clickMenuItem(R.id.menu_reject);
		Host.turn();
		assertTrue(texts(reject.get()), texts(reject.get()).contains("|Notes missing. Required fields are marked by an asterisk.|"));
		assertTrue(Host.settle(60000));
		assertNull(shadowOf(reject.get()).peekNextStartedActivity());
		assertEquals(1, DbHelper.getInstance().getTimesheets(32).size());

		notes(reject.get(), "Friday is missing");
		assertTrue(shadowOf(reject.get()).clickMenuItem(R.id.menu_reject));
		assertTrue(done(reject));
		assertNull(timesheet(101));
		switchTo(USER);
		assertEquals("R", timesheet(101).getStatus());
	}
}
