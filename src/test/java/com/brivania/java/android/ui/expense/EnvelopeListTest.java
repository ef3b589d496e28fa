/*
 * Tests the report lists opened from the dashboard: which reports each status filter shows,
 * opening a report's receipts, and deleting selected reports where the list allows it. Deletion is
 * checked in the local database, on the screen, and in the dashboard counts after a refresh.
 */
package com.brivania.java.android.ui.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EnvelopeDb;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import host.Host;

public class EnvelopeListTest extends Harness {
	@Test
	public void aDashboardRowListsTheEnvelopesOfItsStatusAndOpensTheirReceipts() throws Exception {
		OpenAir home = home(USER);
		String submitted = texts(envelopes(home, 2).get());
		// Filter 2 lists Conference travel and not report 200, while filter 0 lists the reverse,
		// together with report 200's $245.50 total.
		assertTrue(submitted, submitted.contains("Submitted Expense reports|") && submitted.contains("Conference travel|") && !submitted.contains("Client visit Acme"));
		ActivityController<EnvelopeListActivity> open = envelopes(home, 0);
		String listed = texts(open.get());
		assertTrue(listed, listed.contains("Open Expense reports|") && listed.contains("Client visit Acme|") && listed.contains("$245.50|") && !listed.contains("Conference travel"));
		// Position 0 opens the receipts of report 200.
		open.get().getListView().performItemClick(null, 0, 0);
		TicketListActivity tickets = Host.startNext(open, TicketListActivity.class).get();
		assertEquals(200, tickets.getFormData().getMainRecordWebId());
	}

	@Test
	public void selectedEnvelopesAreDeletedOnTheServerOnlyFromEditableLists() throws Exception {
		OpenAir home = home(USER);
		// The select menu is hidden on the filter 2 list, so its reports cannot be picked for
		// deletion.
		assertFalse(menu(envelopes(home, 2).get()).findItem(R.id.menu_select).isVisible());
		EnvelopeListActivity list = envelopes(home, 0).get();
		// The report is looked up before the delete so that its receipts can be checked afterwards
		// by local id.
		EnvelopeDb envelope = DbHelper.getInstance().getEnvelopes(2).get(0);
		shadowOf(list).clickMenuItem(R.id.menu_select);
		Host.turn();
		list.getListView().getChildAt(0).findViewById(R.id.selected).performClick();
		shadowOf(list).clickMenuItem(R.id.menu_delete);
		confirm();
		// The delete is awaited in the database first; settle then lets the remaining work finish
		// before the receipts and the screen are checked.
		assertTrue(Host.runUntil(() -> DbHelper.getInstance().getEnvelopes(2).isEmpty(), 60000));
		assertTrue(Host.settle(60000));
		// The report's receipts are deleted with it.
		assertEquals(0, DbHelper.getInstance().getTicketsForEnvelope(envelope.getId()).size());
		shows(list, "No open expense reports.");
		// back home: the dashboard counts that the server sends after every write
		home.refresh();
		Host.turn();
		shows(home, "Expense reports|Open|0|");
	}
}
