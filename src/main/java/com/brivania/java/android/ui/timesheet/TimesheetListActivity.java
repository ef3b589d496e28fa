package com.brivania.java.android.ui.timesheet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.db.UserDb;
import com.brivania.java.android.service.SyncService;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.StatusDisplayHandler;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;
import com.brivania.java.android.ui.adaptor.OAListAdapter;
import com.brivania.rwjsdk.OAParserException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Timesheets of one status (_filterStatus) from the local database. A tap opens the entries of a
 * timesheet; a swipe asks the server for the list of that status.
 */
public class TimesheetListActivity extends OpenAirListActivity implements SwipeRefreshLayout.OnRefreshListener, Connector.ConnectorListener, View.OnClickListener {

	/**
	 * Only TASK_LIST_ACTIVITY's result is read, in onActivityResult.
	 */
	private final int TIMESHEET_ADD_ACTIVITY = 1;
	private final int TASK_LIST_ACTIVITY = 2;

	private EfficientAdapter _edp = null;

	// set behavior if timesheets can be selected based on status
	private boolean _editable = true;

	SwipeRefreshLayout _swipeLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_empty);

		// get passed argument
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt gives 0 when "status" is missing.
			_filterStatus = extras.getInt("status");
		}

		initUIComponents();

		// enable swipe for refresh
		_swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (_swipeLayout != null) {
			_swipeLayout.setOnRefreshListener(this);
		}

		TextView listType = (TextView) findViewById(R.id.list_subheader_column1);
		if (listType != null) {
			listType.setText(AppSettings.getTerm("Timesheets"));
		}

		// check if content is readonly
		_editable = isContentEditable();

		this.setStatusDisplayHandler(new StatusDisplayHandler(this, this, false));

		_edp = new EfficientAdapter(this);
		setListAdapter(_edp);

		this.refresh();

		OpenAirApplication.getInstance().set_currentActivity(this);

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// An out-of-range position gives null, which showTaskListActivity ignores.
				TimesheetDb ts = (TimesheetDb) _edp.getItem(position);
				showTaskListActivity(ts);
			}
		});
	}

	// get custom label for list
	@Override
	public String getListLabel() {
		String selectionLabel = super.getListLabel();
		if (selectionLabel.isEmpty()) {
			selectionLabel = getListStatus(_filterStatus) + getListTermType("Timesheets");
		}
		return selectionLabel;
	}

	@Override
	protected void addRecord() {
		// start edit timesheet activity for a new timesheet
		Intent editTimesheetIntent = new Intent(this, TimesheetEditActivity.class);
		editTimesheetIntent.putExtra("timesheetID", 0); // 0 = add new
		editTimesheetIntent.putExtra("editing", false);
		startActivityForResult(editTimesheetIntent, TIMESHEET_ADD_ACTIVITY);
	}

	private void showTaskListActivity(TimesheetDb timesheet) {
		// load entries of the selected timesheet and display them in list
		if (timesheet != null) {
			Intent intent = new Intent(TimesheetListActivity.this, TaskListActivity.class);
			intent.putExtra("timesheetID", timesheet.getId());
			startActivityForResult(intent, TASK_LIST_ACTIVITY);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloaded on restart, not on resume: onCreate has already loaded the first time, and a
		// return from another screen goes through onRestart.
		this.refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		OpenAirApplication.getInstance().set_currentActivity(this);
	}

	@Override
	public void refresh() {
		_edp.populateData();
		_edp.notifyDataSetChanged();
	}

	@Override
	public void refreshOnStatusChange(int status) {
		super.refreshOnStatusChange(status);
		_editable = isContentEditable();
	}

	// this is a list of records - never offer history status
	@Override
	public boolean isContentHistory() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// refresh to the status the task list ended with
		if (resultCode == RESULT_OK && requestCode == TASK_LIST_ACTIVITY && data != null) {
			// The task list's result carries "filterStatus"; a non-null intent is taken to have
			// extras.
			this.refreshOnStatusChange(data.getExtras().getInt("filterStatus"));
		}
	}

	private void updateList() {
		// The request is keyed by the list's status; the outcome arrives in updateEnded.
		Connector.UpdateRequestData data = new Connector.UpdateRequestData(_filterStatus);
		SyncService.runSyncTask(Connector.UpdateType.UPDATE_LIST_OF_TIMESHEETS, data);
	}

	// Implementation of ConnectorListener interface
	@Override
	public void updateEnded(Connector.UpdateType updateType) {
		if (updateType == Connector.UpdateType.UPDATE_LIST_OF_TIMESHEETS) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TimesheetListActivity.this.refresh();
					if (_swipeLayout != null) {
						_swipeLayout.setRefreshing(false);
					}
				}
			});
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void processRecord(Object record) throws OAParserException {
		super.processRecord(record);

		if (_networkUpdateSuccess && record != null) {
			final ArrayList<EntityTranDb> dels = (ArrayList<EntityTranDb>) record;
			Connector con = new Connector();

			switch (_networkOperation) {
			case oaDelete:
				// Records are deleted on the server one per request. Only those the server deleted
				// are removed locally, and _networkUpdateSuccess ends with the last one's outcome.
				for (EntityTranDb ent : dels) {
					ArrayList<EntityTranDb> one_del = new ArrayList<EntityTranDb>();
					one_del.add(ent);
					_networkUpdateSuccess = con.deleteRecords(one_del);
					if (_networkUpdateSuccess) {
						ent.delete();
					}
				}

				// The list is rebuilt on the UI thread whichever thread this runs on.
				this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						TimesheetListActivity.this.refresh();
					}
				});
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh(); // allow handle selection mode
		updateList();
		// The spinner stops at once; updateEnded stops it again when the sync ends.
		if (_swipeLayout != null) {
			_swipeLayout.setRefreshing(false);
		}
	}

	// Inner adapter class used to replace individual view of ListView
	private class EfficientAdapter extends OAListAdapter {
		private List<TimesheetDb> _data = null;

		public EfficientAdapter(Context context) {
			super(context, _filterStatus, AppSettings.getTerm("timesheets"));
		}

		public void populateData() {
			_data = DbHelper.getInstance().getTimesheets(_filterStatus);
		}

		@Override
		public int getDataCount() {
			return (_data == null) ? 0 : _data.size();
		}

		@Override
		public Object getItem(int position) {
			if (_data == null) {
				return null; // no items available
			}
			try {
				return _data.get(position);
			} catch (IndexOutOfBoundsException e) {
				return null; // position out of range - ignore this
			}
		}

		@Override
		public int getItemViewType(int position) {
			// A type from the parent wins; only an unknown type becomes a timesheet row. Rows of
			// other types are drawn by super.getView.
			int itemType = super.getItemViewType(position);
			if (itemType == OAAdapterFactory.ITEM_TYPE_UNKNOWN) {
				itemType = OAAdapterFactory.ITEM_LIST_TYPE_TIMESHEET;
			}
			return itemType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final TimesheetDb ts = (TimesheetDb) getItem(position);

			if (getItemViewType(position) == OAAdapterFactory.ITEM_LIST_TYPE_TIMESHEET) {

				if (convertView == null) {
					convertView = OAAdapterFactory.getTimesheetListItemView();
				}

				OpenAirListActivity.ViewHolder holder = (OpenAirListActivity.ViewHolder) convertView.getTag();

				if (ts != null) {
					// Cleared before setChecked, so the listener of the row's previous timesheet
					// does not fire for this one.
					holder.selected.setOnCheckedChangeListener(null);
					holder.topText.setText(ts.getDisplayName());
					holder.selected.setVisibility(View.GONE);
					holder.padding.setVisibility(View.VISIBLE);

					if (_editable && _selectModeActive) {
						holder.selected.setChecked(isItemSelected(ts));
						holder.selected.setVisibility(View.VISIBLE);
						holder.padding.setVisibility(View.GONE);
						holder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								updateSelectedItems(ts, isChecked);
								refreshToolbarState();
							}
						});
					}

					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
					StringBuilder details = new StringBuilder();
					// The start date, then " - " and the end date, each only when set.
					if (ts.getStarts() != null) details.append(dateFormat.format(ts.getStarts()));
					if (ts.getEnds() != null) details.append(" - ").append(dateFormat.format(ts.getEnds()));

					UserDb user = (UserDb) DbHelper.getInstance().getRecordsWithWebId(UserDb.class, ts.getUserid());
					// user may not be available locally
					if (user != null) {
						details.append("   |   ").append(user.getName());
					}
					holder.bottomText.setText(details.toString());

					// Locale.US keeps the decimal point whatever the device's locale: a total of
					// 7.5 shows as "7.50 hrs".
					holder.valueText.setText(String.format(Locale.US, "%.2f hrs", ts.getTotal()));
				}
			} else {
				convertView = super.getView(position, convertView, parent);
			}

			return convertView;
		}
	}

}
