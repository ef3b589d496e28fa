/*
 * Shows the history notes of one record, chosen by the web id and class type passed in the intent
 * extras. onCreate reads the extras, hooks up swipe-to-refresh and fills the list from DbHelper
 * through refresh(). A pull-down starts the "updateHistoryNotes" sync task. When a sync finishes,
 * syncTaskFinished reloads the list from the database on the UI thread. The inner adapter keeps
 * the last query result and draws each note as a colored first word of the action with the date,
 * then the full action and the notes.
 */
package com.brivania.java.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.HistoryNotesDb;
import com.brivania.java.android.service.SyncService;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;
import com.brivania.java.android.ui.adaptor.OAListAdapter;
import com.brivania.java.android.ui.dialog.DialogResult;

import java.util.List;

public class HistoryNotesListActivity extends OpenAirListActivity implements
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * refresh() uses this without a null check, so it has to be assigned before the first
	 * refresh() call in onCreate.
	 */
	private EfficientAdapter _edp = null;
	SwipeRefreshLayout _swipeLayout;
	/**
	 * Together with _classType, this selects the notes read from the database and the notes
	 * requested from the server. It stays 0 when the intent carries no extras.
	 */
	int _recordWebId = 0;
	String _classType;
	/**
	 * Starts as "", but if extras exist without a "name" key, Bundle.getString sets it to null.
	 */
	String _name = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_empty);

		_supportLongClickOnList = false;

		// With no extras at all, the fields keep their defaults: web id 0, class type null and
		// name "".
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			_filterStatus = extras.getInt("status");
			_classType = extras.getString("classType");
			_recordWebId = extras.getInt("recordWebId");
			_name = extras.getString("name");
		}

		// The layout may have no swipe container, so the listener is only attached when the view
		// exists.
		_swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (_swipeLayout != null) {
			_swipeLayout.setOnRefreshListener(this);
		}

		// This runs after the extras are read because initUIComponents writes _name into the
		// subheader text.
		initUIComponents();

		setStatusDisplayHandler(new StatusDisplayHandler(this, this, false));
		_edp = new EfficientAdapter(this);
		setListAdapter(_edp);

		// Populate the adapters
		refresh();

		// onResume makes the same registration, so this activity is also current again after
		// returning from another screen.
		OpenAirApplication.getInstance().set_currentActivity(this);
	}

	@Override
	public void initUIComponents() {
		super.initUIComponents();

		TextView listType = (TextView) findViewById(R.id.list_subheader_column1);
		if (listType != null) {
			listType.setText(_name);
		}

		RelativeLayout view = (RelativeLayout) findViewById(R.id.list_subheader_layout);
		if (view != null)
			view.setVisibility(View.GONE);

		// The update zone of the shared list layout is hidden, and the subheader layout above is
		// hidden too.
		View updateZone = findViewById(R.id.update_zone);
		if (updateZone != null)
			updateZone.setVisibility(View.GONE);
	}

	@Override
	public String getListLabel() {
		StringBuffer labelText = new StringBuffer();
		// The whole string, record name included, is passed to getTerm rather than only the fixed
		// prefix.
		labelText.append(AppSettings.getTerm("History: " + _name));

		return labelText.toString();
	}

	@Override
	public void syncTaskFinished(final boolean syncResult) {
		super.syncTaskFinished(syncResult);
		// The runnable goes to the UI thread because refresh() changes the adapter data and calls
		// notifyDataSetChanged.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh();
				// Only a successful sync posts a message: the last status text with " done"
				// appended.
				if (syncResult)
					NotificationCenter.sendMessage(
							NotificationCenter.getLastNotifiedStatusMessage()
									+ " done",
							Connector.oaEnd);
			}
		});
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		// The spinner is cleared right after the sync task is started, not when the sync ends. The
		// list itself is reloaded later, in syncTaskFinished.
		updateList(_recordWebId, _classType);

		if (_swipeLayout != null) {
			_swipeLayout.setRefreshing(false);
		}
	}

	/**
	 * Wraps the record's web id and class type in an UpdateRequestData and hands it to SyncService
	 * under the task name "updateHistoryNotes".
	 */
	private void updateList(int webId, String classType) {
		// Update our list
		Connector.UpdateRequestData data = new Connector.UpdateRequestData(webId, classType);
		SyncService.runSyncTask(this, "updateHistoryNotes",
				data);
	}

	@Override
	protected boolean onMenuHome() {
		// Closes the screen but returns false, and OpenAirActivity passes that result back as the
		// value of onOptionsItemSelected.
		finish();
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		OpenAirApplication.getInstance().set_currentActivity(this);
	}

	@Override
	public void refresh() {
		// populateData replaces the data with a fresh query, and only then is the view told to
		// redraw.
		_edp.populateData();
		_edp.notifyDataSetChanged();

	}

	@Override
	public void refreshOnStatusChange(final int status) {
		super.refreshOnStatusChange(status);

	}

	@Override
	public void onDialogResult(int requestCode, int dialogId,
			DialogResult result) {
		super.onDialogResult(requestCode, dialogId, result);
	}

	@Override
	public boolean isContentHistory() {
		return false;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// data adapter for history notes
	//
	private class EfficientAdapter extends OAListAdapter {
		private LayoutInflater mInflater;
		private List<HistoryNotesDb> _data = null;

		public EfficientAdapter(Context context) {
			super(context, HistoryNotesListActivity.this._filterStatus, AppSettings
					.getTerm("HistoryNotes"));
		}

		/**
		 * Each call runs a new database query for the current web id and class type; nothing is
		 * cached between calls.
		 */
		public void populateData() {
			_data = DbHelper.getInstance().getHistoryNotes(_recordWebId,
					_classType);
		}

		@Override
		public int getDataCount() {
			// A null list and an empty list both count as zero rows.
			return (_data != null && _data.size() > 0) ? _data.size() : 0;
		}

		@Override
		public Object getItem(int position) {

			// An out-of-range position returns null instead of throwing, and getView then leaves
			// the row unbound.
			if ((_data != null) && (_data.size() > 0)) {
				try {
					return _data.get(position);
				} catch (IndexOutOfBoundsException e) {
				}
			}
			return null;
		}

		@Override
		public int getItemViewType(int position) {
			int itemType = super.getItemViewType(position);

			// Any row type the base adapter doesn't recognize is drawn as a history row.
			if (itemType == OAAdapterFactory.ITEM_TYPE_UNKNOWN)
				itemType = OAAdapterFactory.ITEM_LIST_TYPE_HISTORY;

			return itemType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			HistoryNotesDb historyNotes = (HistoryNotesDb) getItem(position);

			int listItemType = getItemViewType(position);

			if (listItemType == OAAdapterFactory.ITEM_LIST_TYPE_HISTORY) {
				if (convertView == null) {
					// A new view comes from OAAdapterFactory, and its tag is read back below as
					// the ViewHolder. Recycled views keep their existing holder.
					convertView = OAAdapterFactory.getHistoryNotesListItemView();
				}

				holder = (ViewHolder) convertView.getTag();

				// Then bind all of the views to a record
				if (historyNotes != null) {
					// The action is split at the first space into at most two parts. For example,
					// "Approved by admin" gives "Approved", which is colored by theme and shown
					// before the date. An action that starts with a space gives an empty first
					// word.
					String[] arr = historyNotes.getAction().split(" ", 2);
					String s;
					if (arr[0].isEmpty())
						s = "";
					else
						s = arr[0];
					holder.topText
							.setText(Html
									.fromHtml("<font color="
											+ UIDataProvider
													.getThemeHexColorString(s,
															getResources())
											+ "><b>"
											+ s
											+ "</color></b></font><font><b>  &middot;  </b></font>"
											+ historyNotes.getDate()));
					holder.bottomText.setText(Html
							.fromHtml(historyNotes.getAction()));
					holder.valueText.setText(Html.fromHtml(historyNotes
							.getNotes()));
				}
			} else {
				// Every other row type goes to the base adapter, with "No History Notes" as its
				// empty text.
				setEmptyLabelText("No History Notes");
				convertView = super.getView(position, convertView, parent);
			}

			return convertView;
		}
	}
}
