package com.brivania.java.android.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.ProjectDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.ui.EditingViewClientProjectTaskListActivity;
import com.brivania.java.android.ui.expense.EnvelopeListActivity;
import com.brivania.java.android.ui.expense.TicketEditActivity;
import com.brivania.java.android.ui.expense.TicketListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;
import host.Host;

public class ListRecordDialogTest extends Harness {
	@Test
	public void pullingAPickListDownBringsTheServersNewValuesAndThePickGoesIntoTheForm() throws Exception {
		ActivityController<TicketEditActivity> edit = hotelTicket();
		TicketEditActivity ticket = edit.get();
		FormField department = ticket.getFormData().getCustomFormFields().get(0);
		ticket.getListView().performItemClick(null, ticket._adapter.getVisiblePositionForFormField(department), 0);
		ListRecordDialog dialog = (ListRecordDialog) ShadowDialog.getLatestDialog();
		Host.turn();
		assertEquals("|Department||Engineering||Sales|Cancel|", texts(dialog.getWindow().getDecorView()));

		serverRecord("Department", "id", "300", "name", "Finance", "active", "1");
		dialog.onRefresh();
		assertTrue(Host.settle(60000));
		assertEquals("|Department||Engineering||Finance||Sales|Cancel|", texts(dialog.getWindow().getDecorView()));
		dialog.getListView().performItemClick(null, 1, 0);
		Host.turn();
		assertEquals("Finance", department.getTextValue());
	}

	@Test
	public void aSearchOnTheServerFindsCustomerProjectsAndThePickedOneIsStored() throws Exception {
		ActivityController<TicketEditActivity> edit = hotelTicket();
		serverRecord("Project", "id", "23", "name", "Globex Tax Review", "customerid", "11", "active", "1", "ta_include", "1", "te_include", "1", "currency", "USD");
		TicketEditActivity ticket = edit.get();
		ticket.getListView().performItemClick(null, ticket._adapter.getVisiblePositionForFormField(ticket.getFormData().getField(5)), 0);
		ActivityController<EditingViewClientProjectTaskListActivity> picker = Host.startNext(edit, EditingViewClientProjectTaskListActivity.class);
		picker.get().getListView().performItemClick(null, 1, 0);
		ListRecordWithSearchDialog dialog = (ListRecordWithSearchDialog) ShadowDialog.getLatestDialog();

		((SearchView) dialog.findViewById(R.id.searchTitle)).setQuery("globex inc", true);
		assertTrue(Host.settle(60000));
		assertEquals("|Project||Globex Audit|Globex Inc||Globex Tax Review|Globex Inc|Cancel|", texts(dialog.getWindow().getDecorView()));
		dialog.getListView().performItemClick(null, 1, 0);
		Host.turn();
		assertNotNull(DbHelper.getInstance().getRecordsWithWebId(ProjectDb.class, 23));
		assertTrue(shadowOf(picker.get()).clickMenuItem(R.id.menu_editing_accept));
		Host.returnResult(picker, edit);

		FormData form = edit.get().getFormData();
		assertEquals(11, form.getIntValue(FormData.CLIENT_FIELD));
		assertEquals(23, form.getIntValue(FormData.PROJECT_FIELD));
		assertEquals(0, form.getIntValue(FormData.PROJECT_TASK_FIELD));
	}

	/** The receipt "Hotel night" opened from the home screen, through the envelope and its receipts. */
	private ActivityController<TicketEditActivity> hotelTicket() {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		((LinearLayout) home.findViewById(R.id.dashboard_envelopes)).getChildAt(0).performClick();
		ActivityController<EnvelopeListActivity> envelopes = Robolectric.buildActivity(EnvelopeListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		Host.turn();
		envelopes.get().getListView().performItemClick(null, 0, 0);
		ActivityController<TicketListActivity> tickets = Host.startNext(envelopes, TicketListActivity.class);
		Host.turn();
		tickets.get().getListView().performItemClick(null, 1, 0);
		ActivityController<TicketEditActivity> edit = Host.startNext(tickets, TicketEditActivity.class);
		Host.turn();
		return edit;
	}

	/** A record the server gets after the sync. */
	@SuppressWarnings("unchecked")
	private void serverRecord(String type, String... fields) throws Exception {
		Field live = ApiServer.class.getDeclaredField("live");
		live.setAccessible(true);
		Map<String, String> record = new LinkedHashMap<>();
		for (int i = 0; i < fields.length; i += 2)
			record.put(fields[i], fields[i + 1]);
		record.put("updated", LocalDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		synchronized (server) {
			((Map<String, List<Map<String, String>>>) live.get(server)).get(type).add(record);
		}
	}

	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			out.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
