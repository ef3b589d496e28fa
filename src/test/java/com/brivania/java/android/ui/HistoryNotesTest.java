package com.brivania.java.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.ui.timesheet.TaskListActivity;
import com.brivania.java.android.ui.timesheet.TimesheetListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import host.Host;

public class HistoryNotesTest extends Harness {
	/** A step of the approver's made on the web, straight on the server. */
	private void onTheWeb(String user, String commands) throws Exception {
		String xml = "<?xml version=\"1.0\"?><request API_version=\"1.0\" client=\"web\" client_ver=\"1.0\" namespace=\"default\" key=\"YOUR_API_KEY\"><Auth><Login><company>"
				+ COMPANY + "</company><user>" + user + "</user><password>" + PASSWORD + "</password></Login></Auth>" + commands + "</request>";
		HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + "/api.pl").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
		String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertFalse(answer, answer.matches(".*status=\"[1-9].*"));
	}

	@Test
	public void theHistoryOfASubmittedTimesheetShowsItsNotesAndAPullReadsNewOnes() throws Exception {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		((LinearLayout) home.findViewById(R.id.dashboard_timesheets)).getChildAt(2).performClick();
		ActivityController<TimesheetListActivity> list = Robolectric.buildActivity(TimesheetListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		ListView lv = list.get().getListView();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		ActivityController<TaskListActivity> tasks = Host.startNext(list, TaskListActivity.class);
		assertTrue(shadowOf(tasks.get()).clickMenuItem(R.id.menu_history));
		Intent intent = shadowOf(tasks.get()).peekNextStartedActivity();
		assertEquals("TimeSheet", intent.getStringExtra("classType"));
		assertEquals(101, intent.getIntExtra("recordWebId", 0));
		ActivityController<HistoryNotesListActivity> history = Host.startNext(tasks, HistoryNotesListActivity.class);
		Host.turn();
		String notes = texts(history.get());
		assertTrue(notes, notes.startsWith("History: Last week|"));
		assertTrue(notes, notes.contains("|Submitted by Smith, John|Audit week done.|"));

		onTheWeb("mbrown", "<Reject type=\"Timesheet\"><Timesheet><id>101</id></Timesheet><Approval><cc></cc><notes>Friday is missing</notes></Approval></Reject>");
		history.get().onRefresh();
		assertTrue(Host.settle(60000));
		Host.turn();
		notes = texts(history.get());
		assertTrue(notes, notes.contains("|Rejected by Brown, Mary.|Friday is missing|"));
		assertTrue(notes, notes.contains("|Submitted by Smith, John|Audit week done.|"));
	}
}
