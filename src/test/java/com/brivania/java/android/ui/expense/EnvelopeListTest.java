package com.brivania.java.android.ui.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.list.BaseListRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class EnvelopeListTest extends Harness {
	@Test
	public void aDashboardRowListsTheEnvelopesOfItsStatusAndOpensTheirReceipts() throws Exception {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		String submitted = texts(envelopes(home, 2).get());
		assertTrue(submitted, submitted.contains("Submitted Envelopes|") && submitted.contains("Conference travel|") && !submitted.contains("Client visit Acme"));
		ActivityController<EnvelopeListActivity> open = envelopes(home, 0);
		String listed = texts(open.get());
		assertTrue(listed, listed.contains("Open Envelopes|") && listed.contains("Client visit Acme|") && listed.contains("$245.50|") && !listed.contains("Conference travel"));
		open.get().getListView().performItemClick(null, 0, 0);
		TicketListActivity tickets = Host.startNext(open, TicketListActivity.class).get();
		assertEquals(200, tickets.getFormData().getMainRecordWebId());
	}

	@Test
	public void selectedEnvelopesAreDeletedOnTheServerOnlyFromEditableLists() throws Exception {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		assertFalse(menu(envelopes(home, 2).get()).findItem(R.id.menu_select).isVisible());
		EnvelopeListActivity list = envelopes(home, 0).get();
		EnvelopeDb envelope = DbHelper.getInstance().getEnvelopes(2).get(0);
		shadowOf(list).clickMenuItem(R.id.menu_select);
		Host.turn();
		list.getListView().getChildAt(0).findViewById(R.id.selected).performClick();
		shadowOf(list).clickMenuItem(R.id.menu_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.acceptButton).performClick();
		assertTrue(Host.runUntil(() -> DbHelper.getInstance().getEnvelopes(2).isEmpty(), 60000));
		assertTrue(Host.settle(60000));
		assertEquals(0, DbHelper.getInstance().getTicketsForEnvelope(envelope.getId()).size());
		assertTrue(texts(list), texts(list).contains("No open envelopes."));
		// back home: the dashboard counts that the server sends after every write
		home.refresh();
		Host.turn();
		assertTrue(texts(home), texts(home).contains("Envelopes|Open|0|"));
	}

	// ---- helpers of the expense tests (EnvelopeEditTest, TicketListTest, TicketEditTest use them too)

	/** The envelope list that the dashboard's envelope row opens: 0 open, 1 rejected, 2 submitted, 3 approved, 4 waiting, 5 new. */
	static ActivityController<EnvelopeListActivity> envelopes(OpenAir home, int row) {
		((LinearLayout) home.findViewById(R.id.dashboard_envelopes)).getChildAt(row).performClick();
		ActivityController<EnvelopeListActivity> list = Robolectric.buildActivity(EnvelopeListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		Host.turn();
		return list;
	}

	/** The receipts of the first envelope of the dashboard's row. */
	static ActivityController<TicketListActivity> tickets(OpenAir home, int row) {
		ActivityController<EnvelopeListActivity> list = envelopes(home, row);
		list.get().getListView().performItemClick(null, 0, 0);
		ActivityController<TicketListActivity> tickets = Host.startNext(list, TicketListActivity.class);
		Host.turn();
		return tickets;
	}

	/** Waits for the activity that a background save asks for, then starts it. */
	static <T extends Activity> ActivityController<T> awaitNext(ActivityController<?> from, Class<T> type) {
		assertTrue("started " + type.getSimpleName(), Host.runUntil(() -> shadowOf(from.get()).peekNextStartedActivity() != null, 60000));
		ActivityController<T> next = Host.startNext(from, type);
		Host.turn();
		return next;
	}

	static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Taps the list row of the form field. */
	static void click(OpenAirListActivity activity, int fieldId) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof FormField && ((FormField) list.getAdapter().getItem(i)).getFieldID() == fieldId) {
				list.performItemClick(null, i, 0);
				Host.turn();
				return;
			}
		throw new AssertionError("no field " + fieldId);
	}

	/** The visible row view of the form field. */
	static View row(OpenAirListActivity activity, int fieldId) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			Object item = list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
			if (item instanceof FormField && ((FormField) item).getFieldID() == fieldId)
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + fieldId);
	}

	/** Types into the edit text of the field's row. */
	static void enter(OpenAirListActivity activity, int fieldId, String text) {
		((EditText) row(activity, fieldId).findViewById(R.id.editText)).setText(text);
		Host.turn();
	}

	/** Types into the open text dialog and accepts it. */
	static void type(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText(text);
		dialog.findViewById(R.id.acceptButton).performClick();
		Host.turn();
	}

	/** Picks the value in the open list dialog. */
	static void pick(String value) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.openair_list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof BaseListRecord && value.equals(((BaseListRecord) list.getAdapter().getItem(i)).getRecordValue())) {
				list.performItemClick(null, i, 0);
				Host.turn();
				return;
			}
		throw new AssertionError("no " + value);
	}

	/** The texts of the dialogs shown so far, one line each. */
	static String dialogs() {
		StringBuilder out = new StringBuilder();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			collect(dialog.getWindow().getDecorView(), out);
			out.append('\n');
		}
		return out.toString();
	}

	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view instanceof TextView)
			out.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
