/*
 * Tests the receipts list of an expense report: date grouping, the screens its rows, button and
 * menus open, downloading all attachments, and submitting or rejecting the report. The submit and
 * reject tests go through SubmitViewActivity, as the timesheet ones do. They check the report's
 * status letter, or its disappearance from the approver's data.
 */
package com.brivania.java.android.ui.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.form.FormDataSubmit;
import com.brivania.java.android.ui.HistoryNotesListActivity;
import com.brivania.java.android.ui.SubmitViewActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;

import host.Host;

public class TicketListTest extends Harness {
	@Test
	public void theReceiptsAreGroupedByDateAndLeadToTheirScreens() throws Exception {
		ActivityController<TicketListActivity> tickets = tickets(home(USER), 0);
		TicketListActivity screen = tickets.get();
		TicketDb hotel = record(TicketDb.class, 210);
		TicketDb meals = record(TicketDb.class, 211);
		ListAdapter list = screen.getListView().getAdapter();
		// Four rows: a date header, the hotel receipt, a second date header, and the meals
		// receipt. Headers are the receipts' dates in the default MEDIUM format, so the expected
		// text follows whatever locale the test runs in.
		assertEquals(4, list.getCount());
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(hotel.getDate()), list.getItem(0));
		assertEquals(hotel.getId(), ((TicketDb) list.getItem(1)).getId());
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(meals.getDate()), list.getItem(2));
		// The header shows the report's name, owner and total; the hotel row shows the customer,
		// project and task path, the quantity and the price.
		assertTrue(texts(screen), texts(screen).contains("Client visit Acme|Smith, John | ") && texts(screen).contains("|$245.50|")
				&& texts(screen).contains("|Hotel|Acme Corp   |   Acme Website   |   Design|1|$189.00|"));

		// Position 1 is the hotel receipt, not its date header.
		screen.getListView().performItemClick(null, 1, 0);
		ActivityController<TicketEditActivity> edit = Host.startNext(tickets, TicketEditActivity.class);
		shows(edit.get(), "Edit receipt|Hotel|");
		// Up leaves the form, and its result is handed back before the next action on the list.
		shadowOf(edit.get()).clickMenuItem(android.R.id.home);
		Host.returnResult(edit, tickets);

		screen.findViewById(R.id.toolbar_fab_plus).performClick();
		ActivityController<TicketEditActivity> add = Host.startNext(tickets, TicketEditActivity.class);
		shows(add.get(), "New receipt|Select Expense Item|");
		shadowOf(add.get()).clickMenuItem(android.R.id.home);
		Host.returnResult(add, tickets);

		// History opens the notes list for the report, identified by its class name and web id
		// 200.
		shadowOf(screen).clickMenuItem(R.id.menu_history);
		Intent history = shadowOf(screen).getNextStartedActivity();
		assertEquals(HistoryNotesListActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("Envelope", history.getStringExtra("classType"));
		assertEquals(200, history.getIntExtra("recordWebId", 0));

		// Up on the list finishes it with RESULT_OK and filterStatus 2 for the screen below.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra("filterStatus", 0));
	}

	@Test
	public void downloadAllFetchesTheAttachmentsOfTheReceipts() throws Exception {
		storage();
		TicketListActivity screen = tickets(home(USER), 0).get();
		TicketDb hotel = record(TicketDb.class, 210);
		AttachmentDb receipt = AttachmentDb.getAttachmentsList(AttachmentDb.constructParentId(hotel)).get(0);
		// At the start the hotel receipt's attachment has no local copy, and the download menu is
		// visible.
		assertFalse(AttachmentFileUtil.hasAttachmentLocalCopy(receipt));
		assertTrue(menu(screen).findItem(R.id.menu_downloadAll).isVisible());
		shadowOf(screen).clickMenuItem(R.id.menu_downloadAll);
		// The attachment is read afresh by id on each check, not taken from the instance loaded
		// above.
		assertTrue(Host.runUntil(() -> AttachmentFileUtil.hasAttachmentLocalCopy(AttachmentDb.getAttachment(receipt.getId())), 60000));
	}

	@Test
	public void submittingWarnsOfReceiptsWithoutAttachmentUnlessSubmittedOnWarning() throws Exception {
		ActivityController<TicketListActivity> tickets = tickets(home(USER), 0);
		ActivityController<SubmitViewActivity> submit = open(tickets, R.id.menu_submit);
		shadowOf(submit.get()).clickMenuItem(R.id.menu_submit);
		// Without the toggle the submit is refused with an error dialog, and report 200 stays O.
		assertTrue(Host.runUntil(() -> dialogs().contains("Error|Some receipts have no attachment.|"), 60000));
		assertEquals("O", record(EnvelopeDb.class, 200).getStatus());

		// With submit-on-warning on, the same report goes through: the report list starts with
		// status 2 and the local status becomes S.
		row(submit.get(), FormDataSubmit.FIELD_SUBMIT_ON_WARNING).findViewById(R.id.toggleButton).performClick();
		shadowOf(submit.get()).clickMenuItem(R.id.menu_submit);
		assertTrue(started(submit));
		Intent list = shadowOf(submit.get()).getNextStartedActivity();
		assertEquals(EnvelopeListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(2, list.getIntExtra("status", 0));
		assertTrue(Host.settle(60000));
		assertEquals("S", record(EnvelopeDb.class, 200).getStatus());
		// Returning the submit result finishes the receipts list.
		Host.returnResult(submit, tickets);
		assertTrue(tickets.get().isFinishing());
	}

	@Test
	public void theApproverRejectsWithNotesOnly() throws Exception {
		OpenAir home = home("mbrown");
		ActivityController<TicketListActivity> tickets = tickets(home, 4);
		shows(tickets.get(), "Conference travel|Smith, John | ");
		ActivityController<SubmitViewActivity> reject = open(tickets, R.id.menu_reject);
		// Rejecting with no notes shows the required-field message and starts nothing.
		shadowOf(reject.get()).clickMenuItem(R.id.menu_reject);
		Host.turn();
		shows(reject.get(), "Notes missing. Required fields are marked by an asterisk.");
		assertEquals(null, shadowOf(reject.get()).peekNextStartedActivity());

		enter(reject.get(), FormDataSubmit.FIELD_SUBMIT_NOTES, "Receipt missing");
		shadowOf(reject.get()).clickMenuItem(R.id.menu_reject);
		assertTrue(started(reject));
		// With notes, the rejection starts the next list with status 32, and report 201 is gone
		// from the approver's data.
		assertEquals(32, shadowOf(reject.get()).getNextStartedActivity().getIntExtra("status", 0));
		assertTrue(Host.settle(60000));
		assertEquals(null, record(EnvelopeDb.class, 201));
		home.refresh();
		Host.turn();
		// After the refresh every dashboard count for the approver is 0.
		shows(home, "Expense reports|Open|0|Rejected|0|Submitted|0|Approved|0|Waiting for my approval|0|");
	}
}
