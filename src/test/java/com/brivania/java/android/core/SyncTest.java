package com.brivania.java.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivania.java.android.Harness;
import com.brivania.java.android.db.DbHelper;

import org.junit.Test;

public class SyncTest extends Harness {
	@Test
	public void theHomeScreenSynchronisesAndShowsTheCounts() throws Exception {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		assertEquals(1, DbHelper.getInstance().getTimesheets(2).size());
		assertEquals(1, DbHelper.getInstance().getEnvelopes(8).size());
		assertTrue(texts(home), texts(home).contains("Timesheets|Open|1|Rejected|0|Submitted|1|Approved|1|"));
	}
}
