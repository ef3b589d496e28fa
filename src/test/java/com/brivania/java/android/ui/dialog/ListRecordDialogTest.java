/*
 * Checks the list-picking dialogs of the receipt form: a plain pick list refreshed by pulling
 * down, and a searchable project list whose query goes to the server. Both tests start from the
 * hotel ticket, add a record on the server, pick that record from the dialog, and check the value
 * that lands in the form.
 */
package com.brivania.java.android.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.SearchView;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.db.ProjectDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataTicket;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.ui.EditingViewClientProjectTaskListActivity;
import com.brivania.java.android.ui.expense.TicketEditActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

public class ListRecordDialogTest extends Harness {
	@Test
	public void pullingAPickListDownBringsTheServersNewValuesAndThePickGoesIntoTheForm() throws Exception {
		ActivityController<TicketEditActivity> edit = hotelTicket();
		TicketEditActivity ticket = edit.get();
		// The first custom field of this form is the department pick list, and tapping its row
		// opens the dialog.
		FormField department = ticket.getFormData().getCustomFormFields().get(0);
		tap(ticket, department.getFieldID());
		ListRecordDialog dialog = (ListRecordDialog) ShadowDialog.getLatestDialog();
		// The dialog text is its title, one entry per row, and the Cancel button.
		assertEquals("|Department||Engineering||Sales|Cancel|", texts(dialog));

		serverRecord("Department", "id", "300", "name", "Finance", "active", "1");
		// Calls the refresh handler directly, as the pull-down gesture would, and settle waits for
		// the server's reply.
		dialog.onRefresh();
		assertTrue(Host.settle(60000));
		assertEquals("|Department||Engineering||Finance||Sales|Cancel|", texts(dialog));
		// Finance now sits between the two older rows, so position 1 picks it: Engineering is 0,
		// Finance 1, Sales 2.
		dialog.getListView().performItemClick(null, 1, 0);
		Host.turn();
		assertEquals("Finance", department.getTextValue());
	}

	@Test
	public void aSearchOnTheServerFindsCustomerProjectsAndThePickedOneIsStored() throws Exception {
		ActivityController<TicketEditActivity> edit = hotelTicket();
		// Project 23 of customer 11 is added on the server only, so the device can reach it only
		// through the search.
		serverRecord("Project", "id", "23", "name", "Globex Tax Review", "customerid", "11", "active", "1", "ta_include", "1", "te_include", "1", "currency", "USD");
		tap(edit.get(), FormDataTicket.CLIENT_PROJECT_ROW);
		ActivityController<EditingViewClientProjectTaskListActivity> picker = Host.startNext(edit, EditingViewClientProjectTaskListActivity.class);
		// Row 1 of the client-project picker opens the project search dialog.
		picker.get().getListView().performItemClick(null, 1, 0);
		ListRecordWithSearchDialog dialog = (ListRecordWithSearchDialog) ShadowDialog.getLatestDialog();

		((SearchView) dialog.findViewById(R.id.searchTitle)).setQuery("globex inc", true);
		// setQuery with true submits the query, so no separate search press is needed; settle
		// waits for the results.
		assertTrue(Host.settle(60000));
		// Both projects match through their customer name. Position 1 is the new project 23,
		// position 0 the older one.
		assertEquals("|Project||Globex Audit|Globex Inc||Globex Tax Review|Globex Inc|Cancel|", texts(dialog));
		dialog.getListView().performItemClick(null, 1, 0);
		Host.turn();
		// Picking a search result stores that project on the device.
		assertNotNull(record(ProjectDb.class, 23));
		assertTrue(save(picker));
		Host.returnResult(picker, edit);

		FormData form = edit.get().getFormData();
		// The saved pick fills customer 11 and project 23 and leaves the task at 0.
		assertEquals(11, form.getIntValue(FormData.CLIENT_FIELD));
		assertEquals(23, form.getIntValue(FormData.PROJECT_FIELD));
		assertEquals(0, form.getIntValue(FormData.PROJECT_TASK_FIELD));
	}
}
