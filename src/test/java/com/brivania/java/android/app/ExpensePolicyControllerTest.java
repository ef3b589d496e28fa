/*
 * Tests the expense policy checks against synced data: which expense items a project's policy
 * allows, how a ticket form is validated and then changed to comply, and how the price limit is
 * converted into the ticket's currency. Each test syncs as USER first, then edits policy records
 * locally and saves them, so the controller calls that follow see the change.
 */
package com.brivania.java.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivania.java.android.Harness;
import com.brivania.java.android.db.ExpensePolicyDb;
import com.brivania.java.android.db.ExpensePolicyItemDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.form.FormDataTicket;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

/** The expense policy of project 20 "Acme Website": hotels (item 61) up to 200 USD; meals are item 63. */
public class ExpensePolicyControllerTest extends Harness {
	@Test
	public void onlyTheItemsOfTheProjectsPolicyAreAllowed() throws Exception {
		syncedAs(USER);
		assertTrue(ExpensePolicyController.hasProjectExpenseItem(20));
		assertFalse(ExpensePolicyController.hasProjectExpenseItem(22));
		// While the policy still allows every item, the allowed list is null rather than a list of
		// all the items.
		assertNull(ExpensePolicyController.getListOfAllowedExpenseItems(20));
		ExpensePolicyDb policy = record(ExpensePolicyDb.class, 76);
		policy.setAll_items_allowed(false);
		policy.save();
		// Once all_items_allowed is false, only the policy's item 61 remains; project 22 has no
		// policy item, so item 63 is still allowed there.
		assertEquals(Arrays.asList(61), ExpensePolicyController.getListOfAllowedExpenseItems(20));
		assertFalse(ExpensePolicyController.isItemAllowed(20, 63));
		assertTrue(ExpensePolicyController.isItemAllowed(22, 63));

		FormDataTicket meals = ticket(211);
		assertFalse(ExpensePolicyController.validate(meals));
		assertEquals("This item is not allowed by the expense policy.", meals.getField(FormDataTicket.ITEM_ROW).getErrorMessage());
		// Complying clears the disallowed item to 0 rather than picking an allowed one.
		ExpensePolicyController.updateFormToComplyWithExpensePolicy(meals);
		assertEquals(0, meals.getIntValue(FormDataTicket.ITEM_ROW));
	}

	@Test
	public void thePriceIsCappedAtTheMaximumOrSetToTheFixedPriceInTheTicketsCurrency() throws Exception {
		syncedAs(USER);
		assertEquals(200, ExpensePolicyController.getPriceMaxInCurrency(20, 61, "USD", new Date()), 0.001);
		// The 200 USD maximum divided by the rate 1.09 gives the EUR limit, about 183.49.
		assertEquals(200 / 1.09, ExpensePolicyController.getPriceMaxInCurrency(20, 61, "EUR", new Date()), 0.001);
		FormDataTicket hotel = ticket(210);
		assertTrue(ExpensePolicyController.validate(hotel));
		hotel.setDoubleValue(FormDataTicket.PRICE_ROW, 250);
		assertFalse(ExpensePolicyController.validate(hotel));
		assertEquals("The price does not meet the expense policy.", hotel.getField(FormDataTicket.PRICE_ROW).getErrorMessage());
		// The 250 over the limit is capped to the 200 maximum, and the price field stays editable.
		ExpensePolicyController.updateFormToComplyWithExpensePolicy(hotel);
		assertEquals(200, hotel.getDoubleValue(FormDataTicket.PRICE_ROW), 0.001);
		assertTrue(hotel.getField(FormDataTicket.PRICE_ROW).isEditableDefault());

		ExpensePolicyItemDb hotels = record(ExpensePolicyItemDb.class, 77);
		// A fixed price takes over from the maximum: the form gets 150, the price field is no
		// longer editable, and the form then validates.
		hotels.setPrice_fixed(150);
		hotels.save();
		assertFalse(ExpensePolicyController.validate(hotel));
		ExpensePolicyController.updateFormToComplyWithExpensePolicy(hotel);
		assertEquals(150, hotel.getDoubleValue(FormDataTicket.PRICE_ROW), 0.001);
		assertFalse(hotel.getField(FormDataTicket.PRICE_ROW).isEditableDefault());
		assertTrue(ExpensePolicyController.validate(hotel));
		String description = ExpensePolicyController.getDescription(20);
		assertTrue(description, description.contains("<b>Acme Corp:Acme Website</b>") && description.contains("Hotels up to 200 USD a night.")
				&& description.contains("<tr><td>Hotel</td><td>$150.00</td><td>Yes</td></tr>"));
		assertEquals("<h3 align=\"center\">No expense policy exists for this project.</h3>", ExpensePolicyController.getDescription(22));
	}

	/**
	 * Opens the form of an existing ticket, found by its server id through its local record.
	 */
	private static FormDataTicket ticket(int webId) {
		return FormDataTicket.createFormForExistingTicket(record(TicketDb.class, webId).getId());
	}
}
