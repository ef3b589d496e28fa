package com.brivania.java.android.ui.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.TaskDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.ui.OpenAirListEditActivity;
import com.brivania.java.android.ui.adaptor.OAListEditAdapter;
import com.brivania.java.android.ui.adaptor.SeparatedListEditAdapter;
import com.brivania.java.android.ui.dialog.ListRecordDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import host.Host;

public class TimesheetEditTest extends Harness {
	private ActivityController<TimesheetListActivity> _list;

	/** The home screen's open timesheets, and the form of a new timesheet that their "+" opens. */
	private ActivityController<TimesheetEditActivity> newTimesheet() {
		OpenAir home = home();
		((LinearLayout) home.findViewById(R.id.dashboard_timesheets)).getChildAt(0).performClick();
		_list = Robolectric.buildActivity(TimesheetListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		_list.get().findViewById(R.id.toolbar_fab_plus).performClick();
		return Host.startNext(_list, TimesheetEditActivity.class);
	}

	/** A tap on the row of the form field. */
	static void tap(OpenAirListEditActivity edit, int fieldId) {
		ListView lv = edit.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter() instanceof SeparatedListEditAdapter ? ((SeparatedListEditAdapter) lv.getAdapter()).getVisibleItem(i)
					: ((OAListEditAdapter) lv.getAdapter()).getFormFieldOnPosition(i);
			if (item instanceof FormField && ((FormField) item).getFieldID() == fieldId) {
				lv.performItemClick(null, i, 0);
				Host.turn();
				return;
			}
		}
		throw new AssertionError("no field " + fieldId);
	}

	/** A tap on the row of the open list dialog that shows the text. */
	static void pick(String text) {
		ListRecordDialog dialog = (ListRecordDialog) ShadowDialog.getLatestDialog();
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (String.valueOf(adapter.getItem(i)).contains(text)) {
				dialog.getListView().performItemClick(null, i, 0);
				Host.turn();
				return;
			}
		throw new AssertionError("no " + text);
	}

	static boolean save(ActivityController<? extends OpenAirListEditActivity> edit) {
		return shadowOf(edit.get()).clickMenuItem(R.id.menu_editing_accept);
	}

	private static int savedTimesheets() {
		int n = 0;
		for (TimesheetDb ts : DbHelper.getInstance().getTimesheets(2))
			n += ts.getWebid() > 0 ? 1 : 0;
		return n;
	}

	private static int unsaved() {
		int n = 0;
		for (Object ts : DbHelper.getInstance().getRecords(TimesheetDb.class))
			n += ((TimesheetDb) ts).getWebid() == 0 ? 1 : 0;
		return n;
	}

	@Test
	public void aNewTimesheetIsAddedOnTheServerAndItsEntriesOpen() throws Exception {
		loggedIn(USER, PASSWORD);
		ActivityController<TimesheetEditActivity> edit = newTimesheet();
		// the first week without a timesheet is offered
		assertTrue(texts(edit.get()), texts(edit.get()).contains("New Timesheet|"));
		TimesheetDb thisWeek = (TimesheetDb) DbHelper.getInstance().getRecordsWithWebId(TimesheetDb.class, 100);
		assertTrue(save(edit));
		assertTrue(Host.runUntil(() -> shadowOf(edit.get()).peekNextStartedActivity() != null, 60000));
		Intent entries = shadowOf(edit.get()).getNextStartedActivity();
		assertEquals(TaskListActivity.class.getName(), entries.getComponent().getClassName());
		TimesheetDb added = (TimesheetDb) DbHelper.getInstance().getRecordWithId(TimesheetDb.class, entries.getIntExtra("timesheetID", 0));
		assertTrue(added.getWebid() > 100);
		assertEquals("O", added.getStatus());
		assertEquals(thisWeek.getEnds().getTime() + 24 * 3600 * 1000L, added.getStarts().getTime());
		assertEquals(2, savedTimesheets());
	}

	@Test
	public void aNewTimesheetIsHeldBackForAnOverlapOrOfflineAndDroppedWithHome() throws Exception {
		loggedIn(USER, PASSWORD);
		ActivityController<TimesheetEditActivity> edit = newTimesheet();
		// the date picker moved to a day of this week, which has a timesheet
		tap(edit.get(), 0);
		Dialog picker = ShadowDialog.getLatestDialog();
		Calendar today = Calendar.getInstance();
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.id.acceptButton).performClick();
		Host.turn();
		save(edit);
		AlertDialog overlap = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A timesheet was already created for this period. Would you like to proceed?", shadowOf(overlap).getMessage().toString());
		overlap.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.settle(60000));
		assertNull(shadowOf(edit.get()).peekNextStartedActivity());
		assertEquals(1, savedTimesheets());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		save(edit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> "No Internet connection!".equals(NotificationCenter.getLastNotifiedStatusMessage()), 60000));
		assertTrue(Host.settle(60000));
		assertNull(shadowOf(edit.get()).peekNextStartedActivity());
		assertFalse(edit.get().isFinishing());
		assertEquals(1, savedTimesheets());

		// left with Home: the form's unsaved timesheet goes, the list comes back
		assertEquals(1, unsaved());
		assertTrue(shadowOf(edit.get()).clickMenuItem(android.R.id.home));
		assertEquals(0, unsaved());
		assertEquals(TimesheetListActivity.class.getName(), shadowOf(edit.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theHeaderOfATimesheetIsRenamedOnTheServer() throws Exception {
		loggedIn(USER, PASSWORD);
		OpenAir home = home();
		((LinearLayout) home.findViewById(R.id.dashboard_timesheets)).getChildAt(0).performClick();
		ActivityController<TimesheetListActivity> list = Robolectric.buildActivity(TimesheetListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		ListView lv = list.get().getListView();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		ActivityController<TaskListActivity> tasks = Host.startNext(list, TaskListActivity.class);
		tasks.get().findViewById(R.id.tasks_subheader_name).performClick();
		ActivityController<TimesheetEditActivity> edit = Host.startNext(tasks, TimesheetEditActivity.class);
		assertTrue(texts(edit.get()), texts(edit.get()).startsWith("Edit Timesheet|"));
		assertFalse(edit.get().getFormData().getField(0).isEditable());

		tap(edit.get(), 1);
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.editText)).setText("Week of the release");
		name.findViewById(R.id.acceptButton).performClick();
		Host.turn();
		assertTrue(save(edit));
		// the saved timesheet's entries open again
		assertTrue(Host.runUntil(() -> shadowOf(edit.get()).peekNextStartedActivity() != null, 60000));
		ActivityController<TaskListActivity> saved = Host.startNext(edit, TaskListActivity.class);
		assertTrue(texts(saved.get()), texts(saved.get()).startsWith("Week of the release|"));
		// a read of the timesheet from the server keeps the new name
		saved.get().onRefresh();
		assertTrue(Host.settle(60000));
		assertEquals("Week of the release", ((TimesheetDb) DbHelper.getInstance().getRecordsWithWebId(TimesheetDb.class, 100)).getName());
	}

	@Test
	public void aNewTimesheetCopiesTheEntriesOfAnother() throws Exception {
		loggedIn(USER, PASSWORD);
		ActivityController<TimesheetEditActivity> edit = newTimesheet();
		tap(edit.get(), 2);
		ActivityController<TimesheetCloneActivity> copy = Host.startNext(edit, TimesheetCloneActivity.class);
		tap(copy.get(), 8);
		pick("This week");
		tap(copy.get(), 9);
		pick("Set each cell to 1 hour");
		assertTrue(texts(copy.get()), texts(copy.get()).contains("This week|") && texts(copy.get()).contains("|Set each cell to 1 hour|"));
		assertTrue(save(copy));
		Host.returnResult(copy, edit);
		assertTrue(texts(edit.get()), texts(edit.get()).contains("|Copy From|This week|"));

		assertTrue(save(edit));
		assertTrue(Host.runUntil(() -> shadowOf(edit.get()).peekNextStartedActivity() != null, 60000));
		TimesheetDb added = (TimesheetDb) DbHelper.getInstance().getRecordWithId(TimesheetDb.class,
				shadowOf(edit.get()).getNextStartedActivity().getIntExtra("timesheetID", 0));
		List<TaskDb> copied = added.getTasks();
		assertEquals(2, copied.size());
		for (TaskDb task : copied) {
			assertTrue(task.getWebid() > 0);
			assertEquals(1.0, task.getDecimal_hours(), 0.001);
		}
		assertEquals(added.getStarts(), copied.get(0).getDate());
		assertEquals(2.0, added.getTotal(), 0.001);
	}
}
