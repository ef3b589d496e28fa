/*
 * Tests the receipt form and its price screen. It covers entering price, quantity, currency and
 * date, the required price, save-and-new, exchange rates from the server, and the project's
 * expense policy. Each test walks the form as a user would: price opens the price screen and set
 * carries its result back. The two-argument save waits for the form to close and returns to the
 * receipts list, and added then finds the stored receipt by its server id.
 */
package com.brivania.java.android.ui.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.form.FormDataTicket;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import apiserver.ApiServer;

import host.Host;

public class TicketEditTest extends Harness {
	@Test
	public void aNewReceiptIsAddedOnTheServerAndCountsInTheEnvelopesTotal() throws Exception {
		ActivityController<TicketListActivity> tickets = tickets(home(USER), 0);
		ActivityController<TicketEditActivity> edit = newTicket(tickets);
		// The expense item button opens a list in which Hotel is picked.
		edit.get().findViewById(R.id.edit_view_expense_item).performClick();
		pick("Hotel");
		ActivityController<EditingPriceCurrencyRate> price = price(edit);
		enter(price.get(), FormDataTicket.PRICE_ROW, "150");
		enter(price.get(), FormDataTicket.QTY_ROW, "2");
		// 150 times 2 shows as $300.00 on the price screen before it returns.
		shows(price.get(), "Price|$300.00|");
		set(price, edit);
		// The form's price header shows both factors and their product.
		shows(edit.get(), "New receipt|Hotel|", "150.00 x 2.00|PRICE *|$300.00|");
		save(edit, tickets);
		TicketDb added = added();
		assertEquals(300, added.getTotal(), 0.001);
		// the envelope's total as the server sums it up, read when the receipts are refreshed
		EnvelopeDb envelope = record(EnvelopeDb.class, 200);
		// Zeroing the local total proves that the $545.50 shown after the refresh comes from the
		// server: the earlier 245.50 plus this receipt's 300.
		envelope.setTotal(0);
		envelope.save();
		tickets.get().onRefresh();
		assertTrue(Host.settle(60000));
		shows(tickets.get(), "|$545.50|");
	}

	@Test
	public void aReceiptNeedsAPriceAndSaveAndNewCarriesTheCity() throws Exception {
		ActivityController<TicketListActivity> tickets = tickets(home(USER), 0);
		ActivityController<TicketEditActivity> edit = newTicket(tickets);
		// Saving without a price shows a toast and stays on the form.
		save(edit);
		assertEquals("Price missing. Required fields are marked by an asterisk.", toast());
		ActivityController<EditingPriceCurrencyRate> price = price(edit);
		enter(price.get(), FormDataTicket.PRICE_ROW, "42");
		set(price, edit);
		tap(edit.get(), FormDataTicket.LOCATION_ROW);
		type("Boston");
		// Save-and-create stores this receipt and opens a fresh form.
		shadowOf(edit.get()).clickMenuItem(R.id.menu_editing_save_and_create);
		TicketEditActivity next = awaitNext(edit, TicketEditActivity.class).get();
		FormDataTicket form = (FormDataTicket) next.getFormData();
		// The new form keeps the city and gets reference number 4, but has no expense item yet.
		assertEquals("Boston", form.getTextValue(FormDataTicket.LOCATION_ROW));
		assertEquals("4", form.getTextValue(FormDataTicket.REF_NUM_ROW));
		shows(next, "New receipt|Select Expense Item|");
		// The first receipt was saved with cost 42.
		assertEquals(42, added().getCost(), 0.001);
	}

	@Test
	public void aForeignReceiptTakesTheServersRateOfItsDate() throws Exception {
		ActivityController<TicketListActivity> tickets = tickets(home(USER), 0);
		ActivityController<TicketEditActivity> edit = newTicket(tickets);
		edit.get().findViewById(R.id.edit_view_subheader_left).performClick();
		Calendar threeDaysAgo = Calendar.getInstance();
		// Three days before today, chosen on the date header.
		threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
		date(threeDaysAgo);
		ActivityController<EditingPriceCurrencyRate> price = price(edit);
		enter(price.get(), FormDataTicket.PRICE_ROW, "150");
		enter(price.get(), FormDataTicket.QTY_ROW, "2");
		// Turning on foreign receipt and choosing EUR shows the price as €300.00, with 150 as the
		// unit price.
		row(price.get(), FormDataTicket.CURRENCY_FOREIGN_RECEIPT).findViewById(R.id.toggleButton).performClick();
		Host.turn();
		tap(price.get(), FormDataTicket.CURRENCY);
		pick("EUR");
		// no rate of that day on the device: the latest one known, until the server's is asked for
		shows(price.get(), "Price|€300.00|150.000|2.00|Currency *|EUR|", "|1.090000000|Refresh|");
		// the server does not answer: the refresh says it failed
		int port = server.getPort();
		server.stop();
		row(price.get(), FormDataTicket.CURRENCY_RATE).findViewById(R.id.currencyRateRefreshButton).performClick();
		assertTrue(Host.settle(60000));
		assertTrue(dialogs(), dialogs().contains("Failed to refresh the exchange rate"));
		// After this restart the rate refresh succeeds and reads 1.08.
		server = new ApiServer(port, "stubs/server/data.xml").start();
		row(price.get(), FormDataTicket.CURRENCY_RATE).findViewById(R.id.currencyRateRefreshButton).performClick();
		assertTrue(Host.settle(60000));
		shows(price.get(), "|1.080000000|Refresh|");
		set(price, edit);
		save(edit, tickets);
		TicketDb added = added();
		assertEquals("EUR", added.getCurrency_symbol());
		assertEquals("USD", added.getCurrency());
		assertEquals(150, added.getCurrency_cost(), 0.001);
		// 324 is 300 euros times the 1.08 rate. The total is in USD, while currency_cost keeps the
		// 150 euro unit price.
		assertEquals(324, added.getTotal(), 0.001);
	}

	@Test
	public void theExpensePolicyOfTheProjectCapsTheHotelPrice() throws Exception {
		ActivityController<TicketEditActivity> edit = hotelTicket();
		// The policy menu opens a dialog titled Expense policy.
		shadowOf(edit.get()).clickMenuItem(R.id.oa_expense_policy_menu_item);
		assertTrue(dialogs(), dialogs().contains("Expense policy|"));
		ActivityController<EditingPriceCurrencyRate> price = price(edit);
		enter(price.get(), FormDataTicket.PRICE_ROW, "250");
		set(price, edit);
		// The 250 entered is shown as 200 on the form, already capped before the save.
		shows(edit.get(), "Edit receipt|Hotel|", "200.00 x 1.00|PRICE *|$200.00|");
		save(edit);
		assertTrue(Host.runUntil(() -> edit.get().isFinishing(), 60000));
		assertTrue(Host.settle(60000));
		// The saved receipt 210 keeps the capped 200.
		assertEquals(200, record(TicketDb.class, 210).getTotal(), 0.001);
	}

	/** The receipt added on the server to the envelope "Client visit Acme" (its own receipts are 210 and 211). */
	private static TicketDb added() {
		EnvelopeDb envelope = record(EnvelopeDb.class, 200);
		// The report's receipts are walked in list order, and the last one with a web id above 212
		// wins; the result is null when none qualifies.
		TicketDb added = null;
		for (TicketDb ticket : DbHelper.getInstance().getTicketsForEnvelope(envelope.getId()))
			if (ticket.getWebid() > 212)
				added = ticket;
		return added;
	}

	/** The price, quantity and currency screen of the ticket's price header. */
	private static ActivityController<EditingPriceCurrencyRate> price(ActivityController<TicketEditActivity> edit) {
		// The right-hand subheader is the price header.
		edit.get().findViewById(R.id.edit_view_subheader_right).performClick();
		return next(edit, EditingPriceCurrencyRate.class);
	}

	private static void set(ActivityController<EditingPriceCurrencyRate> price, ActivityController<TicketEditActivity> edit) {
		// The price screen is saved first, so that it has a result to hand back to the form.
		save(price);
		Host.returnResult(price, edit);
	}

	private static void save(ActivityController<TicketEditActivity> edit, ActivityController<TicketListActivity> tickets) {
		save(edit);
		// Waits for the form to finish and for pending work to settle before the form's result
		// goes to the list.
		assertTrue(Host.runUntil(() -> edit.get().isFinishing(), 60000));
		assertTrue(Host.settle(60000));
		Host.returnResult(edit, tickets);
	}
}
