package com.brivania.java.android.ui.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.TimesheetDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import host.Host;

public class TimesheetListTest extends Harness {
	/** The list the home screen's timesheet row (0 open, 1 rejected, 2 submitted, 3 approved, 4 waiting) opens. */
	private ActivityController<TimesheetListActivity> list(OpenAir home, int row) {
		((LinearLayout) home.findViewById(R.id.dashboard_timesheets)).getChildAt(row).performClick();
		return Robolectric.buildActivity(TimesheetListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
	}

	/** A step made on the web, straight on the server. */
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
	public void theDashboardRowListsTheTimesheetsOfItsStatusAndOpensTheirEntries() throws Exception {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		ActivityController<TimesheetListActivity> submitted = list(home, 2);
		String shown = texts(submitted.get());
		assertTrue(shown, shown.startsWith("Submitted Timesheets|") && shown.contains("|Last week|") && shown.contains("|8.00 hrs|") && !shown.contains("This week"));
		// approved on the web meanwhile: a pull reads the list of the status from the server
		onTheWeb("mbrown", "<Approve type=\"Timesheet\"><Timesheet><id>101</id></Timesheet><Approval><cc></cc><notes></notes></Approval></Approve>");
		submitted.get().onRefresh();
		assertTrue(Host.settle(60000));
		Host.turn();
		assertFalse(texts(submitted.get()), texts(submitted.get()).contains("|Last week|"));
		assertEquals("A", ((TimesheetDb) DbHelper.getInstance().getRecordsWithWebId(TimesheetDb.class, 101)).getStatus());

		ActivityController<TimesheetListActivity> open = list(home, 0);
		assertTrue(texts(open.get()), texts(open.get()).contains("|This week|") && texts(open.get()).contains("|14.50 hrs|"));
		ListView lv = open.get().getListView();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent entries = shadowOf(open.get()).getNextStartedActivity();
		assertEquals(TaskListActivity.class.getName(), entries.getComponent().getClassName());
		assertEquals(DbHelper.getInstance().getRecordsWithWebId(TimesheetDb.class, 100).getId(), entries.getIntExtra("timesheetID", 0));
	}

	@Test
	public void anOpenTimesheetIsDeletedOnTheServerButNotWhileOffline() throws Exception {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		ActivityController<TimesheetListActivity> open = list(home, 0);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		deleteFirst(open.get());
		assertTrue(texts(open.get()), Host.runUntil(() -> texts(open.get()).contains("No Internet connection!"), 60000));
		assertEquals(1, DbHelper.getInstance().getTimesheets(2).size());

		shadowOf(cm).setActiveNetworkInfo(network);
		deleteFirst(open.get());
		assertTrue(Host.runUntil(() -> DbHelper.getInstance().getTimesheets(2).isEmpty(), 60000));
		assertTrue(Host.settle(60000));
		assertNull(DbHelper.getInstance().getRecordsWithWebId(TimesheetDb.class, 100));
		// the dashboard counts are read from the server after the write
		home.refresh();
		Host.turn();
		assertTrue(texts(home), texts(home).contains("Timesheets|Open|0|"));
	}

	/** Long press on the first row selects it; Delete and its confirmation. */
	private static void deleteFirst(TimesheetListActivity list) {
		ListView lv = list.getListView();
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_delete));
		ShadowDialog.getLatestDialog().findViewById(R.id.acceptButton).performClick();
	}
}
