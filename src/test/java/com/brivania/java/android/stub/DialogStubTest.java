/*
 * Exercises the stub host activities, which record what their dialogs report. The dialogs are a
 * list dialog, a web view dialog, and a list dialog with an editable text. Each dialog is shown,
 * its pending work is run with Host.turn, and a view in it is clicked. Then the host's accept and
 * dismiss flags and its result are read.
 */
package com.brivania.java.android.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.ui.dialog.ListRecordDialog;
import com.brivania.java.android.ui.dialog.ListRecordWithCustomDialog;
import com.brivania.java.android.ui.dialog.OAWebViewDialog;
import com.brivania.java.android.ui.list.ListRecord;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import host.Host;

public class DialogStubTest extends Harness {
	@Test
	public void theStubHostsShowTheirDialogsAndRecordAcceptDismissAndResult() throws Exception {
		DialogStubActivity host = Robolectric.buildActivity(DialogStubActivity.class).setup().get();
		ListRecordDialog list = host.createListRecordDialog();
		list.setData(records());
		list.show();
		Host.turn();
		// Position 1 is the second record, so the result carries that record's id, 2.
		list.getListView().performItemClick(null, 1, 0);
		assertTrue(host.isAcceptCalled());
		assertEquals(2, host.getDialogResult().getInt());
		// The dismiss flag is checked only after idle(1), once the queued dismissal has run.
		idle(1);
		assertTrue(host.isDismissCalled());

		OAWebViewDialog web = host.createWebViewDialog();
		web.show();
		Host.turn();
		web.findViewById(R.id.cancelButton).performClick();
		assertTrue(host.isDismissCalled() && !web.isShowing());

		CustomDialogStubActivity customHost = Robolectric.buildActivity(CustomDialogStubActivity.class).setup().get();
		ListRecordWithCustomDialog custom = customHost.createListRecordCustomDialog();
		custom.setData(records());
		custom.show();
		Host.turn();
		// Picking row 0 copies its name into the edit text; type then replaces it, and the edited
		// text becomes the string result instead of the record's name.
		custom.getListView().performItemClick(null, 0, 0);
		assertEquals("One", ((EditText) custom.findViewById(R.id.editText)).getText().toString());
		type("One and a half");
		idle(1);
		assertTrue(customHost.isAcceptCalled() && customHost.isDismissCalled());
		assertEquals("One and a half", customHost.getDialogResult().getString());
	}

	private static ArrayList<ListRecord> records() {
		ArrayList<ListRecord> data = new ArrayList<ListRecord>();
		data.add(new ListRecord(1, "One"));
		data.add(new ListRecord(2, "Two"));
		return data;
	}
}
