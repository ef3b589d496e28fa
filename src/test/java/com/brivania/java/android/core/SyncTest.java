/*
 * Drives the home screen's synchronisation against the stub server and checks what ends up in the
 * local database. It covers the status counts, the syncs that resuming starts according to the
 * last-sync and last-full-sync times, and the values of each record kind. It also covers
 * incremental changes and deletions, a timesheet added locally reaching the server, and a history
 * refresh. Changes made on the web are injected with onServer before a sync. Host.settle must
 * return true before the database is read, so each assertion sees the state after the background
 * work.
 */
package com.brivania.java.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.brivania.java.android.Harness;
import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.db.CategoryDb;
import com.brivania.java.android.db.CustFieldDb;
import com.brivania.java.android.db.CustomerDb;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.FlagDb;
import com.brivania.java.android.db.ItemDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.db.TimeDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.db.TimetypeDb;
import com.brivania.java.android.db.UserDb;
import com.brivania.java.android.db.VendorDb;
import com.brivania.java.android.db.ViewfilterDb;
import com.brivania.java.android.db.ViewfilterruleDb;
import com.brivania.java.android.form.FormDataTimesheet;
import com.brivania.java.android.ui.HistoryNotesListActivity;
import com.brivania.java.android.ui.timesheet.TaskListActivity;
import com.brivania.rwjsdk.OAParser.oaAction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Date;

import host.Host;

public class SyncTest extends Harness {
	@Test
	public void theHomeScreenSynchronisesAndShowsTheCounts() throws Exception {
		OpenAir home = home(USER);
		// The mask 2 selects open timesheets; the count matches the Open|1 that the home screen
		// shows below.
		assertEquals(1, DbHelper.getInstance().getTimesheets(2).size());
		assertEquals(1, DbHelper.getInstance().getEnvelopes(8).size());
		shows(home, "Timesheets|Open|1|Rejected|0|Submitted|1|Approved|1|");
	}

	@Test
	public void comingBackToTheAppSyncsAgainByTheTimeOfTheLastSync() throws Exception {
		OpenAir home = home(USER);
		DbHelper db = DbHelper.getInstance();
		OpenAirApplication.activityResumed(home);
		// Resuming right after a sync must leave no work for Host.turn to run.
		assertEquals("back at once: no sync", 0, Host.turn());
		// back after ten idle minutes since the last sync: the app asks first
		long tenMinutesAgo = System.currentTimeMillis() - 600000;
		// Both the stored last-update time and the application's last-activity time are moved ten
		// minutes back, so the next resume counts as a return after idling.
		TimeDb time = db.getlastUpdate();
		time.setLast_update(new Date(tenMinutesAgo));
		time.save();
		OpenAirApplication.set_activityLastTime(tenMinutesAgo);
		OpenAirApplication.activityResumed(home);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Update data", shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.settle(120000));
		// The new last-update must be over a minute later than the backdated time, which proves
		// the confirmed sync wrote a fresh timestamp.
		assertTrue(db.getlastUpdate().getLast_update().getTime() > tenMinutesAgo + 60000);
		// a week after the last full sync every table is read again
		int customer = db.getRecordsWithWebId(CustomerDb.class, 10).getId();
		time = db.getlastUpdate();
		// 8 * 24 * 3600000 ms is eight days, more than the week after which a resume triggers the
		// full refresh announced by the toast.
		time.setFull_sync(new Date(System.currentTimeMillis() - 8 * 24 * 3600000L));
		time.save();
		OpenAirApplication.activityResumed(home);
		assertEquals("Regular data refresh", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.settle(120000));
		assertNotEquals(customer, db.getRecordsWithWebId(CustomerDb.class, 10).getId());
		assertEquals(1, db.getTimesheets(2).size());
	}

	@Test
	public void theSyncStoresTheValuesOfEveryKindTheServerSends() throws Exception {
		// Each record's fields are joined with '|', so one assertEquals compares the whole record
		// with the stub server's data.
		syncedAs(USER);
		DbHelper db = DbHelper.getInstance();
		UserDb user = db.getCurrentUser();
		assertEquals("Smith, John|USD|72", user.getName() + "|" + user.getCurrency() + "|" + user.getUser_locationid());
		ItemDb mileage = (ItemDb) db.getRecordsWithWebId(ItemDb.class, 62);
		assertEquals("Mileage|0.58|true|M|mile", mileage.getName() + "|" + mileage.getCost() + "|" + mileage.getCost_is_fixed() + "|" + mileage.getType() + "|" + mileage.getUnitm());
		CustFieldDb field = db.getCustomFields("Timesheet").get(0);
		// The dropdown's choices are kept as one newline-separated string.
		assertEquals("work_location|Work location|dropdown|Office\nHome\nClient site", field.getName() + "|" + field.getTitle() + "|" + field.getPicker() + "|" + field.getValuelist());
		int timesheet = db.getRecordsWithWebId(TimesheetDb.class, 100).getId();
		// The custom value is found by the local timesheet id, not the web id, and under the field
		// name with the __c suffix.
		assertEquals("Office", db.getCustomFieldValue("Timesheet", timesheet, "work_location__c").getVal());
		assertEquals("mm/dd/yyyy", db.getFlags(FlagDb.oaType.COMPANY).get("tm_date_format"));
		assertEquals("Expense report", AppSettings.getTerm("Envelope"));
		ViewfilterDb filter = (ViewfilterDb) db.getRecordsWithWebId(ViewfilterDb.class, 94);
		ViewfilterruleDb rule = (ViewfilterruleDb) db.getRecordsWithWebId(ViewfilterruleDb.class, 95);
		assertEquals("fm_rules_ticket|true|notes|M", filter.getName() + "|" + filter.getMatch_all() + "|" + filter.getFields() + "|" + filter.getAction());
		// The rule points to its filter by the filter's web id, 94.
		assertEquals("94|city|eq|Paris", rule.getViewfilterid() + "|" + rule.getField() + "|" + rule.getCondition() + "|" + rule.getValue());
		assertEquals("[Overtime, Regular]", values(db.populatePicker(new TimetypeDb(), null)));
	}

	@Test
	public void aSecondSyncReadsWhatChangedAndDropsWhatTheServerDeleted() throws Exception {
		syncedAs(USER);
		DbHelper db = DbHelper.getInstance();
		// The local id is kept to prove that the modified timesheet is updated in place rather
		// than replaced.
		int timesheet = db.getRecordsWithWebId(TimesheetDb.class, 100).getId();
		// a row the server did not change: gone locally, it is not read again
		db.getRecordsWithWebId(CategoryDb.class, 56).delete();
		// meanwhile, on the web
		onServer(USER, "<Modify type='Timesheet'><Timesheet><id>100</id><name>Week on site</name></Timesheet></Modify>"
				+ "<Add type='Task'><Task><timesheetid>100</timesheetid><date>" + date(LocalDate.now().with(DayOfWeek.MONDAY)) + "</date>"
				+ "<decimal_hours>2</decimal_hours><customerid>10</customerid><projectid>20</projectid><projecttaskid>30</projecttaskid>"
				+ "<timetypeid>50</timetypeid><description>Workshop</description></Task></Add>"
				+ "<Delete type='Envelope'><Envelope><id>200</id></Envelope></Delete>"
				+ "<Modify type='Vendor'><Vendor><id>68</id><name>Delta</name></Vendor></Modify><Delete type='Vendor'><Vendor><id>69</id></Vendor></Delete>");
		fullSync();
		TimesheetDb ts = (TimesheetDb) db.getRecordsWithWebId(TimesheetDb.class, 100);
		assertEquals(timesheet, ts.getId());
		// The total of 16.5 hours includes the 2 hours of the task added on the server, which
		// makes the third task.
		assertEquals("Week on site|16.5|3", ts.getName() + "|" + ts.getTotal() + "|" + ts.getTasks().size());
		assertTrue(ts.getTasks().stream().anyMatch(t -> "Workshop".equals(t.getDescription())));
		assertNull(db.getRecordsWithWebId(EnvelopeDb.class, 200));
		// Ticket 210 must be gone as well, although only envelope 200 was deleted on the server.
		assertNull(db.getRecordsWithWebId(TicketDb.class, 210));
		// Vendor 68 was renamed and vendor 69 deleted, which leaves Delta as the only vendor in
		// the picker.
		assertEquals("[Delta]", values(db.populatePicker(new VendorDb(), null)));
		assertNull(db.getRecordsWithWebId(CategoryDb.class, 56));
	}

	@Test
	public void aTimesheetAddedInTheAppIsInTheServersAnswerToTheNextRead() throws Exception {
		syncedAs(USER);
		FormDataTimesheet form = FormDataTimesheet.createFormForNewTimesheet();
		assertTrue(form.processForm(oaAction.oaAdd));
		assertTrue(Host.settle(60000));
		// Once the add has reached the server, the row carries a web id from the server's answer,
		// above the stub's existing timesheets 100 and 101.
		int webid = DbHelper.getInstance().getRecordWithId(TimesheetDb.class, form.getTimesheetId()).getWebid();
		assertTrue(webid > 100);
		// the "refresh all" setting: the next sync empties the tables and reads everything again
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("setting_refresh_all", true).commit();
		fullSync();
		// After the tables are emptied and read again, the added timesheet returns as a second
		// open timesheet in a new row, so its local id differs from the form's.
		assertEquals(2, DbHelper.getInstance().getTimesheets(2).size());
		TimesheetDb added = record(TimesheetDb.class, webid);
		assertNotEquals(form.getTimesheetId(), added.getId());
	}

	@Test
	public void pullingTheHistoryDownReadsItAgainThroughTheSyncService() throws Exception {
		home(USER);
		// The task list is opened by the timesheet's local id, which it receives as the
		// timesheetID extra.
		int timesheet = record(TimesheetDb.class, 101).getId();
		ActivityController<TaskListActivity> tasks = Robolectric.buildActivity(TaskListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TaskListActivity.class).putExtra("timesheetID", timesheet)).setup();
		Host.turn();
		shadowOf(tasks.get()).clickMenuItem(R.id.menu_history);
		HistoryNotesListActivity history = Host.startNext(tasks, HistoryNotesListActivity.class).get();
		shows(history, "Audit week done.");
		// meanwhile the approver rejects the timesheet
		onServer("mbrown", "<Reject type='Timesheet'><Timesheet><id>101</id></Timesheet><Approval><notes>Split the audit hours</notes></Approval></Reject>");
		history.onRefresh();
		assertTrue(Host.settle(60000));
		shows(history, "Split the audit hours");
	}

	/**
	 * Builds the stub server's Date element for midnight of the given day; the task above uses the
	 * Monday of the current week.
	 */
	private static String date(LocalDate d) {
		return String.format("<Date><year>%d</year><month>%d</month><day>%d</day><hour>0</hour><minute>0</minute><second>0</second></Date>",
				d.getYear(), d.getMonthValue(), d.getDayOfMonth());
	}
}
