/*
 * Moves the ticket form's location to Paris and away again, and checks that the server's rules
 * hold only while their condition is true. Each change is checked in both the FormData model and
 * the joined texts on screen. Leaving Paris must undo each rule's effect.
 */
package com.brivania.java.android.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivania.java.android.Harness;
import com.brivania.java.android.ui.expense.TicketEditActivity;

import org.junit.Test;

/** The server's rules of the ticket form (stubs/server/data.xml): in Paris the notes are required and the reference number hidden. */
public class FormRulesHelperTest extends Harness {
	@Test
	public void theServersRulesChangeTheTicketFormWhileTheirConditionHolds() throws Exception {
		TicketEditActivity ticket = newTicket(tickets(home(USER), 0)).get();
		FormData form = ticket.getFormData();
		assertEquals("New York", form.getTextValue(FormDataTicket.LOCATION_ROW));
		shows(ticket, "|Reference #|");
		assertFalse(form.getField(FormDataTicket.NOTES_ROW).isRequired());

		// Tapping the row opens its text entry, which type then fills in.
		tap(ticket, FormDataTicket.LOCATION_ROW);
		type("Paris");
		// Passing texts(ticket) as the message shows the whole screen if the label is still there.
		assertFalse(texts(ticket), texts(ticket).contains("|Reference #|"));
		assertTrue(form.getField(FormDataTicket.NOTES_ROW).isRequired());

		tap(ticket, FormDataTicket.LOCATION_ROW);
		type("Rome");
		shows(ticket, "|Reference #|");
		assertFalse(form.getField(FormDataTicket.NOTES_ROW).isRequired());
	}
}
