package com.brivania.java.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brivania.java.android.Harness;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.TimesheetDb;

import org.junit.Test;

public class SyncTest extends Harness {
	@Test
	public void fullSyncFillsTheLocalTables() throws Exception {
		syncedAs(USER);
		DbHelper db = DbHelper.getInstance();
		assertFalse(db.getTimesheets(2).isEmpty());
	}
}
