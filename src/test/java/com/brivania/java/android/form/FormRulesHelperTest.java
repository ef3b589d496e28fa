package com.brivania.java.android.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.ui.expense.EnvelopeListActivity;
import com.brivania.java.android.ui.expense.TicketEditActivity;
import com.brivania.java.android.ui.expense.TicketListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** The server's rules of the ticket form (stubs/server/data.xml): in Paris the notes are required and the reference number hidden. */
public class FormRulesHelperTest extends Harness {
	@Test
	public void theServersRulesChangeTheTicketFormWhileTheirConditionHolds() throws Exception {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		((LinearLayout) home.findViewById(R.id.dashboard_envelopes)).getChildAt(0).performClick();
		ActivityController<EnvelopeListActivity> envelopes = Robolectric.buildActivity(EnvelopeListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		Host.turn();
		envelopes.get().getListView().performItemClick(null, 0, 0);
		ActivityController<TicketListActivity> tickets = Host.startNext(envelopes, TicketListActivity.class);
		tickets.get().findViewById(R.id.toolbar_fab_plus).performClick();
		TicketEditActivity ticket = Host.startNext(tickets, TicketEditActivity.class).get();
		Host.turn();
		FormData form = ticket.getFormData();
		assertEquals("New York", form.getTextValue(FormDataTicket.LOCATION_ROW));
		assertTrue(texts(ticket), texts(ticket).contains("|Reference #|"));
		assertFalse(form.getField(FormDataTicket.NOTES_ROW).isRequired());

		city(ticket, "Paris");
		assertFalse(texts(ticket), texts(ticket).contains("|Reference #|"));
		assertTrue(form.getField(FormDataTicket.NOTES_ROW).isRequired());

		city(ticket, "Rome");
		assertTrue(texts(ticket), texts(ticket).contains("|Reference #|"));
		assertFalse(form.getField(FormDataTicket.NOTES_ROW).isRequired());
	}

	private static void city(TicketEditActivity ticket, String city) {
		ticket.getListView().performItemClick(null, ticket._adapter.getVisiblePositionForFormField(ticket.getFormData().getField(FormDataTicket.LOCATION_ROW)), 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText(city);
		dialog.findViewById(R.id.acceptButton).performClick();
		Host.turn();
	}
}
