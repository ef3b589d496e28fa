/*
 * List-based dialog: after the base wiring it looks up a ListView in the subclass layout, makes it
 * clickable and sends item clicks to onItemClick, which is empty here for subclasses to fill.
 * refreshData loads a record's data off the UI thread and hands it back to updateEnded.
 */
package com.brivania.java.android.ui.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivania.java.android.R;
import com.brivania.java.android.ui.editingrec.EditingViewRec;

class CustomListDialog extends CustomDialog implements
	AdapterView.OnItemClickListener
{
	ListView _listView = null;
	protected int _module = -1;

	public CustomListDialog(Context context, CustomDialogInterface dialogListener)
	{
		super(context, dialogListener);
		// Replaces the base default title "Edit"; setTitle can still override it.
		_titleText = "Make your selection";
		
	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void initUIComponents() {
		super.initUIComponents();

		_listView = (ListView) findViewById(R.id.openair_list_view);

		if (_listView != null) {
			_listView.setOnItemClickListener(this);
			_listView.setFocusable(true);
			_listView.setClickable(true);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	protected void updateEnded(EditingViewRec result) {
	}

	/**
	 * @param listAdapter the list adapter to set
	 */
	public void setListAdapter(ListAdapter listAdapter) {

		// The list view exists only after initUIComponents has run, so an adapter set earlier is
		// dropped.
		if (_listView != null) {
			_listView.setAdapter(listAdapter);
		}

	}

	public ListView getListView() {

		return _listView;
	}

	protected class refreshData extends AsyncTask<EditingViewRec, Void, EditingViewRec>
	{
		@Override
		protected EditingViewRec doInBackground(EditingViewRec... item) {

			// Runs on a background thread and uses only the first record passed to execute.
			item[0].populateData(true);

			return item[0];
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(EditingViewRec result) {
			// onPostExecute runs on the UI thread, so an updateEnded override may update views.
			CustomListDialog.this.updateEnded(result);
		}
	}
}
