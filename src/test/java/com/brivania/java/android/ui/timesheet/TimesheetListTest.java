/*
 * Lists timesheets by status from the home dashboard rows, using row 2 for submitted and row 0 for
 * open. An approval made on the server as another user removes "Last week" from the submitted list
 * after a pull and stores status "A". Tapping an open timesheet starts its entries with its local
 * id. A delete fails while offline, showing a message and keeping the record, then succeeds once
 * the earlier network info is restored, after which the dashboard shows 0 open timesheets.
 */
package com.brivania.java.android.ui.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.TimesheetDb;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import host.Host;

public class TimesheetListTest extends Harness {
	@Test
	public void theDashboardRowListsTheTimesheetsOfItsStatusAndOpensTheirEntries() throws Exception {
		OpenAir home = home(USER);
		ActivityController<TimesheetListActivity> submitted = timesheets(home, 2);
		String shown = texts(submitted.get());
		assertTrue(shown, shown.startsWith("Submitted Timesheets|") && shown.contains("|Last week|") && shown.contains("|8.00 hrs|") && !shown.contains("This week"));
		// approved on the web meanwhile: a pull reads the list of the status from the server
		onServer("mbrown", "<Approve type=\"Timesheet\"><Timesheet><id>101</id></Timesheet><Approval><cc></cc><notes></notes></Approval></Approve>");
		submitted.get().onRefresh();
		assertTrue(Host.settle(60000));
		Host.turn();
		assertFalse(texts(submitted.get()), texts(submitted.get()).contains("|Last week|"));
		assertEquals("A", record(TimesheetDb.class, 101).getStatus());

		ActivityController<TimesheetListActivity> open = timesheets(home, 0);
		shows(open.get(), "|This week|", "|14.50 hrs|");
		ListView lv = open.get().getListView();
		// getView builds a row view for position 0, so the click reaches the listener as a tap
		// would.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent entries = shadowOf(open.get()).getNextStartedActivity();
		assertEquals(TaskListActivity.class.getName(), entries.getComponent().getClassName());
		// The intent carries the timesheet's local id, not its web id 100.
		assertEquals(record(TimesheetDb.class, 100).getId(), entries.getIntExtra("timesheetID", 0));
	}

	@Test
	public void anOpenTimesheetIsDeletedOnTheServerButNotWhileOffline() throws Exception {
		OpenAir home = home(USER);
		ActivityController<TimesheetListActivity> open = timesheets(home, 0);
		// The returned network info is kept so it can be restored for the second delete.
		NetworkInfo had = network(null);
		deleteFirst(open.get());
		assertTrue(texts(open.get()), Host.runUntil(() -> texts(open.get()).contains("No Internet connection!"), 60000));
		// The offline delete leaves the timesheet stored.
		assertEquals(1, DbHelper.getInstance().getTimesheets(2).size());

		network(had);
		deleteFirst(open.get());
		assertTrue(Host.runUntil(() -> DbHelper.getInstance().getTimesheets(2).isEmpty(), 60000));
		assertTrue(Host.settle(60000));
		assertNull(record(TimesheetDb.class, 100));
		// the dashboard counts are read from the server after the write
		home.refresh();
		Host.turn();
		shows(home, "Timesheets|Open|0|");
	}

	/** Long press on the first row selects it; Delete and its confirmation. */
	private static void deleteFirst(TimesheetListActivity list) {
		ListView lv = list.getListView();
		// The long-click listener is called directly with a null view to select row 0 before
		// Delete is chosen.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_delete));
		confirm();
	}
}
