package com.brivania.java.android.ui.expense;

import static com.brivania.java.android.ui.expense.EnvelopeListTest.awaitNext;
import static com.brivania.java.android.ui.expense.EnvelopeListTest.click;
import static com.brivania.java.android.ui.expense.EnvelopeListTest.envelopes;
import static com.brivania.java.android.ui.expense.EnvelopeListTest.tickets;
import static com.brivania.java.android.ui.expense.EnvelopeListTest.toast;
import static com.brivania.java.android.ui.expense.EnvelopeListTest.type;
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

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import host.Host;

public class EnvelopeEditTest extends Harness {
	@Test
	public void theNewEnvelopeRowAddsAnEnvelopeOnTheServerAndOpensItsReceipts() throws Exception {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		ActivityController<EnvelopeEditActivity> edit = Host.startNext(envelopes(home, 5), EnvelopeEditActivity.class);
		Host.turn();
		click(edit.get(), 0);
		type("Trip to Globex");
		shadowOf(edit.get()).clickMenuItem(R.id.menu_editing_accept);
		TicketListActivity tickets = awaitNext(edit, TicketListActivity.class).get();
		EnvelopeDb envelope = (EnvelopeDb) tickets.getFormData().getMainRecord();
		assertTrue(envelope.getWebid() > 200);
		assertTrue(texts(tickets), texts(tickets).contains("Trip to Globex|") && texts(tickets).contains("This envelope is empty."));
		assertTrue(Host.settle(60000));
		home.refresh();
		Host.turn();
		assertTrue(texts(home), texts(home).contains("Envelopes|Open|2|"));
	}

	@Test
	public void anEnvelopeNeedsANameAndLeavingANewOneDropsIt() throws Exception {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		ActivityController<EnvelopeEditActivity> edit = Host.startNext(envelopes(home, 5), EnvelopeEditActivity.class);
		Host.turn();
		assertEquals(3, DbHelper.getInstance().getRecords(EnvelopeDb.class).size());
		shadowOf(edit.get()).clickMenuItem(R.id.menu_editing_accept);
		Host.turn();
		assertEquals("Name missing. Required fields are marked by an asterisk.", toast());
		assertNull(shadowOf(edit.get()).getNextStartedActivity());
		shadowOf(edit.get()).clickMenuItem(android.R.id.home);
		Intent list = shadowOf(edit.get()).getNextStartedActivity();
		assertEquals(EnvelopeListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(2, list.getIntExtra("status", 0));
		assertEquals(2, DbHelper.getInstance().getRecords(EnvelopeDb.class).size());
	}

	@Test
	public void anEnvelopeEditedFromItsReceiptsIsModifiedOnTheServer() throws Exception {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		ActivityController<TicketListActivity> tickets = tickets(home, 0);
		tickets.get().findViewById(R.id.envelope_header).performClick();
		ActivityController<EnvelopeEditActivity> edit = Host.startNext(tickets, EnvelopeEditActivity.class);
		Host.turn();
		assertTrue(texts(edit.get()), texts(edit.get()).contains("Edit Envelopes|") && texts(edit.get()).contains("Kick-off meeting|"));
		click(edit.get(), 1);
		type("Board meeting");
		shadowOf(edit.get()).clickMenuItem(R.id.menu_editing_accept);
		TicketListActivity again = awaitNext(edit, TicketListActivity.class).get();
		// a stale local copy is read again from the server when the receipts are refreshed
		EnvelopeDb envelope = (EnvelopeDb) DbHelper.getInstance().getRecordsWithWebId(EnvelopeDb.class, 200);
		envelope.setTrip_reason("stale");
		envelope.save();
		again.onRefresh();
		assertTrue(Host.settle(60000));
		envelope = (EnvelopeDb) DbHelper.getInstance().getRecordsWithWebId(EnvelopeDb.class, 200);
		assertEquals("Board meeting", envelope.getTrip_reason());
	}
}
