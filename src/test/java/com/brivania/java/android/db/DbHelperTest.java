/*
 * Checks DbHelper's queries and its database setup. It covers the status bit masks and pickers
 * over rows saved directly in the test, and the creation of an empty encrypted database with its
 * own key on the first start. It also covers the move of an older plain openair.db into the
 * encrypted database. The timesheet helper saves a row with only the fields that the filters look
 * at. names turns a result list into a bracketed string, so one comparison checks the exact set
 * and order.
 */
package com.brivania.java.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.brivania.java.android.Harness;
import com.brivania.java.android.db.EntityTranDb.eSyncStatus;
import com.brivania.java.android.keychain.OAKeyChain;
import com.brivania.java.android.ui.settings.OpenSourceActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DbHelperTest extends Harness {
	@Test
	public void savedRecordsAreListedByTheScreensStatusFiltersAndPickers() throws Exception {
		syncedAs(USER);
		DbHelper db = DbHelper.getInstance();
		// Each row targets one filter: status R, a timesheet of user 2 with waiting set, status X,
		// and an unsent dummy with web id 0.
		timesheet(900, "Rejected week", "R", 1, 0, eSyncStatus.oatSyncFromWeb);
		timesheet(901, "Week of Mary", "S", 2, 1, eSyncStatus.oatSyncFromWeb);
		timesheet(902, "Closed week", "X", 1, 0, eSyncStatus.oatSyncFromWeb);
		timesheet(0, "", "O", 1, 0, eSyncStatus.oatSyncDummy);
		EnvelopeDb envelope = new EnvelopeDb();
		envelope.setName("Rejected trip");
		envelope.setStatus("R");
		envelope.save();
		// Mask 2 still lists only the synced This week, so neither the X row nor the dummy's O
		// status counts as open.
		assertEquals("[This week]", names(db.getTimesheets(2)));
		assertEquals("[Rejected week]", names(db.getTimesheets(4)));
		assertEquals("[Last week]", names(db.getTimesheets(8)));
		assertEquals(2, db.getTimesheets(16).size());
		assertEquals("[Week of Mary]", names(db.getTimesheets(32)));
		// 62 is 2|4|8|16|32, and its six rows equal the 1+1+1+2+1 returned by the single bits, so
		// the masks combine without overlap.
		assertEquals(6, db.getTimesheets(62).size());
		assertEquals("[Rejected trip]", names(db.getEnvelopes(4)));
		// 2|4|8 is 14, and the envelope saved above with status R is one of the three rows it
		// selects.
		assertEquals(3, db.getEnvelopes(2 | 4 | 8).size());
		// pickers: active records only, limited to the filter list when there is one; the user's own timesheets
		TimetypeDb holiday = new TimetypeDb();
		holiday.setWebid(52);
		holiday.setName("Holiday");
		// Active 0 makes Holiday inactive, so the picker leaves it out even where its web id 52 is
		// in the filter list.
		holiday.setActive("0");
		holiday.save();
		assertEquals("[Overtime, Regular]", values(db.populatePicker(new TimetypeDb(), null)));
		// The filter list admits web ids 51 and 52 only; 52 is inactive, so Overtime must be web
		// id 51.
		assertEquals("[Overtime]", values(db.populatePicker(new TimetypeDb(), Arrays.asList(51, 52))));
		assertEquals(5, db.populatePicker(new TimesheetDb(), null).size());
	}

	@Test
	public void aFreshInstallGetsAnEmptyEncryptedDatabaseWithItsOwnKey() {
		assertFalse(DbHelper.encryptedDatabaseExists());
		// Starting any activity, here the open source screen, is enough to create the database.
		start(OpenSourceActivity.class, new Intent(RuntimeEnvironment.getApplication(), OpenSourceActivity.class));
		assertTrue(DbHelper.isDatabaseAccessible());
		assertNotNull(OAKeyChain.getInstance().getOfflineStoragePassword());
		assertTrue(DbHelper.getInstance().getRecords(CustomerDb.class).isEmpty());
	}

	@Test
	public void thePlainDatabaseOfAnOlderVersionIsMovedIntoTheEncryptedOne() {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase plain = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("openair.db"), null);
		// The column dropped and the table dropped_table travel with the customer row; the
		// assertions require only that the move succeeds and keeps the row.
		plain.execSQL("CREATE TABLE customer (id INTEGER PRIMARY KEY AUTOINCREMENT, webid INTEGER, name VARCHAR, active VARCHAR, dropped VARCHAR)");
		plain.execSQL("INSERT INTO customer (webid, name, active, dropped) VALUES (10, 'Acme Corp', '1', 'x')");
		plain.execSQL("CREATE TABLE dropped_table (id INTEGER)");
		plain.close();
		start(OpenSourceActivity.class, new Intent(context, OpenSourceActivity.class));
		// After the move the plain file no longer exists, and the copied row is read back by its
		// web id.
		assertFalse(DbHelper.unencryptedDatabaseExists());
		assertTrue(DbHelper.isDatabaseAccessible());
		assertEquals("Acme Corp", record(CustomerDb.class, 10).getName());
	}

	/**
	 * Saves a timesheet that carries only the web id, name, status, owner, waiting flag and sync
	 * status, the fields the filters above check.
	 */
	private static void timesheet(int webid, String name, String status, int userid, int waiting, eSyncStatus sync) {
		TimesheetDb ts = new TimesheetDb();
		ts.setWebid(webid);
		ts.setName(name);
		ts.setStatus(status);
		ts.setUserid(userid);
		ts.setWaiting(waiting);
		ts.setSyncStatus(sync);
		ts.save();
	}

	private static String names(List<? extends EntityDb> records) {
		List<String> names = new ArrayList<String>();
		for (EntityDb r : records)
			names.add(r.getName());
		return names.toString();
	}
}
