package com.brivania.java.android.ui.expense;

import static com.brivania.java.android.ui.expense.EnvelopeListTest.dialogs;
import static com.brivania.java.android.ui.expense.EnvelopeListTest.enter;
import static com.brivania.java.android.ui.expense.EnvelopeListTest.menu;
import static com.brivania.java.android.ui.expense.EnvelopeListTest.row;
import static com.brivania.java.android.ui.expense.EnvelopeListTest.tickets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.ui.HistoryNotesListActivity;
import com.brivania.java.android.ui.SubmitViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;

import host.Host;

public class TicketListTest extends Harness {
	@Test
	public void theReceiptsAreGroupedByDateAndLeadToTheirScreens() throws Exception {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		ActivityController<TicketListActivity> tickets = tickets(home, 0);
		TicketListActivity screen = tickets.get();
		TicketDb hotel = (TicketDb) DbHelper.getInstance().getRecordsWithWebId(TicketDb.class, 210);
		TicketDb meals = (TicketDb) DbHelper.getInstance().getRecordsWithWebId(TicketDb.class, 211);
		ListAdapter list = screen.getListView().getAdapter();
		assertEquals(4, list.getCount());
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(hotel.getDate()), list.getItem(0));
		assertEquals(hotel.getId(), ((TicketDb) list.getItem(1)).getId());
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(meals.getDate()), list.getItem(2));
		assertTrue(texts(screen), texts(screen).contains("Client visit Acme|Smith, John | ") && texts(screen).contains("|$245.50|")
				&& texts(screen).contains("|Hotel|Acme Corp   |   Acme Website   |   Design|1|$189.00|"));

		screen.getListView().performItemClick(null, 1, 0);
		ActivityController<TicketEditActivity> edit = Host.startNext(tickets, TicketEditActivity.class);
		assertTrue(texts(edit.get()), texts(edit.get()).contains("Edit ticket|Hotel|"));
		shadowOf(edit.get()).clickMenuItem(android.R.id.home);
		Host.returnResult(edit, tickets);

		screen.findViewById(R.id.toolbar_fab_plus).performClick();
		ActivityController<TicketEditActivity> add = Host.startNext(tickets, TicketEditActivity.class);
		assertTrue(texts(add.get()), texts(add.get()).contains("New ticket|Select Expense Item|"));
		shadowOf(add.get()).clickMenuItem(android.R.id.home);
		Host.returnResult(add, tickets);

		shadowOf(screen).clickMenuItem(R.id.menu_history);
		Intent history = shadowOf(screen).getNextStartedActivity();
		assertEquals(HistoryNotesListActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("Envelope", history.getStringExtra("classType"));
		assertEquals(200, history.getIntExtra("recordWebId", 0));

		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra("filterStatus", 0));
	}

	@Test
	public void downloadAllFetchesTheAttachmentsOfTheReceipts() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		TicketListActivity screen = tickets(home, 0).get();
		TicketDb hotel = (TicketDb) DbHelper.getInstance().getRecordsWithWebId(TicketDb.class, 210);
		AttachmentDb receipt = AttachmentDb.getAttachmentsList(AttachmentDb.constructParentId(hotel)).get(0);
		assertFalse(AttachmentFileUtil.hasAttachmentLocalCopy(receipt));
		assertTrue(menu(screen).findItem(R.id.menu_downloadAll).isVisible());
		shadowOf(screen).clickMenuItem(R.id.menu_downloadAll);
		assertTrue(Host.runUntil(() -> AttachmentFileUtil.hasAttachmentLocalCopy(AttachmentDb.getAttachment(receipt.getId())), 60000));
	}

	@Test
	public void submittingWarnsOfReceiptsWithoutAttachmentUnlessSubmittedOnWarning() throws Exception {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		ActivityController<TicketListActivity> tickets = tickets(home, 0);
		shadowOf(tickets.get()).clickMenuItem(R.id.menu_submit);
		ActivityController<SubmitViewActivity> submit = Host.startNext(tickets, SubmitViewActivity.class);
		Host.turn();
		shadowOf(submit.get()).clickMenuItem(R.id.menu_submit);
		assertTrue(Host.runUntil(() -> dialogs().contains("Error|Some receipts have no attachment.|"), 60000));
		assertEquals("O", ((EnvelopeDb) DbHelper.getInstance().getRecordsWithWebId(EnvelopeDb.class, 200)).getStatus());

		row(submit.get(), 602).findViewById(R.id.toggleButton).performClick();
		shadowOf(submit.get()).clickMenuItem(R.id.menu_submit);
		assertTrue(Host.runUntil(() -> shadowOf(submit.get()).peekNextStartedActivity() != null, 60000));
		Intent list = shadowOf(submit.get()).getNextStartedActivity();
		assertEquals(EnvelopeListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(2, list.getIntExtra("status", 0));
		assertTrue(Host.settle(60000));
		assertEquals("S", ((EnvelopeDb) DbHelper.getInstance().getRecordsWithWebId(EnvelopeDb.class, 200)).getStatus());
		Host.returnResult(submit, tickets);
		assertTrue(tickets.get().isFinishing());
	}

	@Test
	public void theApproverRejectsWithNotesOnly() throws Exception {
		loggedIn("mbrown", PASSWORD);
		OpenAir home = home();
		ActivityController<TicketListActivity> tickets = tickets(home, 4);
		assertTrue(texts(tickets.get()), texts(tickets.get()).contains("Conference travel|Smith, John | "));
		shadowOf(tickets.get()).clickMenuItem(R.id.menu_reject);
		ActivityController<SubmitViewActivity> reject = Host.startNext(tickets, SubmitViewActivity.class);
		Host.turn();
		shadowOf(reject.get()).clickMenuItem(R.id.menu_reject);
		Host.turn();
		assertTrue(texts(reject.get()), texts(reject.get()).contains("Notes missing. Required fields are marked by an asterisk."));
		assertEquals(null, shadowOf(reject.get()).peekNextStartedActivity());

		enter(reject.get(), 601, "Receipt missing");
		shadowOf(reject.get()).clickMenuItem(R.id.menu_reject);
		assertTrue(Host.runUntil(() -> shadowOf(reject.get()).peekNextStartedActivity() != null, 60000));
		assertEquals(32, shadowOf(reject.get()).getNextStartedActivity().getIntExtra("status", 0));
		assertTrue(Host.settle(60000));
		assertEquals(null, DbHelper.getInstance().getRecordsWithWebId(EnvelopeDb.class, 201));
		home.refresh();
		Host.turn();
		assertTrue(texts(home), texts(home).contains("Envelopes|Open|0|Rejected|0|Submitted|0|Approved|0|Waiting for my approval|0|"));
	}
}
