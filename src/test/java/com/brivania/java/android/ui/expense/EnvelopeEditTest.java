/*
 * Tests the expense report form: creating a report from the list's new row, the required name,
 * what leaving a new form does, and editing an existing report from its receipts screen. Each test
 * checks both the screen that follows and the records stored on the device or read back from the
 * server.
 */
package com.brivania.java.android.ui.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.form.FormDataEnvelope;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import host.Host;

public class EnvelopeEditTest extends Harness {
	@Test
	public void theNewEnvelopeRowAddsAnEnvelopeOnTheServerAndOpensItsReceipts() throws Exception {
		OpenAir home = home(USER);
		// The new-report form is the next activity the list starts.
		ActivityController<EnvelopeEditActivity> edit = next(envelopes(home, 5), EnvelopeEditActivity.class);
		tap(edit.get(), FormDataEnvelope.NAME_ROW);
		type("Trip to Globex");
		save(edit);
		// Saving moves on to the new report's receipts list, whose main record has a server id
		// above 200.
		TicketListActivity tickets = awaitNext(edit, TicketListActivity.class).get();
		EnvelopeDb envelope = (EnvelopeDb) tickets.getFormData().getMainRecord();
		assertTrue(envelope.getWebid() > 200);
		shows(tickets, "Trip to Globex|", "This expense report is empty.");
		assertTrue(Host.settle(60000));
		home.refresh();
		Host.turn();
		// The refreshed dashboard counts 2 open reports, including the new one.
		shows(home, "Expense reports|Open|2|");
	}

	@Test
	public void anEnvelopeNeedsANameAndLeavingANewOneDropsIt() throws Exception {
		OpenAir home = home(USER);
		ActivityController<EnvelopeEditActivity> edit = next(envelopes(home, 5), EnvelopeEditActivity.class);
		// With the new form open there are 3 report records. The count of 2 after leaving shows
		// that this total already includes the unsaved new one.
		assertEquals(3, DbHelper.getInstance().getRecords(EnvelopeDb.class).size());
		save(edit);
		Host.turn();
		// A save without a name only shows a toast and starts nothing.
		assertEquals("Name missing. Required fields are marked by an asterisk.", toast());
		assertNull(shadowOf(edit.get()).getNextStartedActivity());
		// Up on the toolbar starts the report list with status extra 2 and drops the unsaved
		// record.
		shadowOf(edit.get()).clickMenuItem(android.R.id.home);
		Intent list = shadowOf(edit.get()).getNextStartedActivity();
		assertEquals(EnvelopeListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(2, list.getIntExtra("status", 0));
		assertEquals(2, DbHelper.getInstance().getRecords(EnvelopeDb.class).size());
		// the form is gone: Back on the list does not return to it
		assertTrue(edit.get().isFinishing());
		// Back on a new form opens one list
		edit = next(envelopes(home, 5), EnvelopeEditActivity.class);
		edit.get().onBackPressed();
		assertEquals(EnvelopeListActivity.class.getName(), shadowOf(edit.get()).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity consumes each intent, so the null that follows rules out a second
		// list being started.
		assertNull(shadowOf(edit.get()).getNextStartedActivity());
		assertTrue(edit.get().isFinishing());
	}

	@Test
	public void anEnvelopeEditedFromItsReceiptsIsModifiedOnTheServer() throws Exception {
		OpenAir home = home(USER);
		ActivityController<TicketListActivity> tickets = tickets(home, 0);
		// Tapping the report header above the receipts opens the report's own form.
		tickets.get().findViewById(R.id.envelope_header).performClick();
		ActivityController<EnvelopeEditActivity> edit = next(tickets, EnvelopeEditActivity.class);
		shows(edit.get(), "Edit Expense reports|", "Kick-off meeting|");
		// The description row is stored as trip_reason, which the refresh check below reads back.
		tap(edit.get(), FormDataEnvelope.DESCRIPTION_ROW);
		type("Board meeting");
		save(edit);
		TicketListActivity again = awaitNext(edit, TicketListActivity.class).get();
		// a stale local copy is read again from the server when the receipts are refreshed
		EnvelopeDb envelope = record(EnvelopeDb.class, 200);
		envelope.setTrip_reason("stale");
		envelope.save();
		// The refresh replaces the stale local value with Board meeting, so the server kept the
		// edit.
		again.onRefresh();
		assertTrue(Host.settle(60000));
		envelope = record(EnvelopeDb.class, 200);
		assertEquals("Board meeting", envelope.getTrip_reason());
	}
}
