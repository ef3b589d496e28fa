package com.brivania.java.android.ui.expense;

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
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.UserDb;
import com.brivania.java.android.service.SyncService;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.StatusDisplayHandler;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;
import com.brivania.java.android.ui.adaptor.OAListAdapter;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.rwjsdk.OAParserException;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class EnvelopeListActivity extends OpenAirListActivity implements SwipeRefreshLayout.OnRefreshListener, Connector.ConnectorListener, View.OnClickListener {

	private final int ENVELOPE_ADD_ACTIVITY = 1;
	private final int TICKET_LIST_ACTIVITY = 2;

	private EfficientAdapter _edp = null;

	// set behavior if reimbursements can be added and edited based on status or timesheet readonly state
	private boolean _editable = true;

	SwipeRefreshLayout _swipeLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean createNew = false;

		setContentView(R.layout.list_empty);

		// get passed argument
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			_filterStatus = extras.getInt("status");
		}

		initUIComponents();

		// enable swipe for refresh
		_swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (_swipeLayout != null) {
			_swipeLayout.setOnRefreshListener(this);
		}

		String expenseTerm = AppSettings.getTerm("Envelopes");
		if (expenseTerm != null) {
			TextView listType = (TextView) findViewById(R.id.list_subheader_column1);
			listType.setText(expenseTerm);
		}

		// status 64 requests creation of a new envelope
		if (_filterStatus == 64) {
			// set status to processing only to allow adding of the item
			// don't actually change the status
			createNew = true;
			// Rewrite the launch intent so that later reads of its "status" extra see 2 instead of
			// 64, not the creation request.
			Intent intent = new Intent(this.getIntent());
			intent.putExtra("status", 2);
			this.setIntent(intent);
			// From here on the list and adapter filter on status 2. The create request survives
			// only in createNew.
			_filterStatus = 2;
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
				EnvelopeDb env = (EnvelopeDb) _edp.getItem(position);
				showTicketListActivity(env);
			}
		});

		// The editor opens only after the adapter and click listener are in place, so its result
		// is handled by a fully set-up list.
		if (createNew) {
			addEnvelope();
		}

	}

	// get custom label for list
	@Override
	public String getListLabel() {
		String selectionLabel = super.getListLabel();
		// override default implementation (only if user didn't define a
		// selection during refresh())
		if (selectionLabel.isEmpty()) {
			StringBuffer labelText = new StringBuffer();
			labelText.append(getListStatus(_filterStatus));
			labelText.append(getListTermType("Envelopes"));
			selectionLabel = labelText.toString();
		}
		return selectionLabel;
	}

	@Override
	protected void addRecord() {
		addEnvelope();
	}

	private void addEnvelope() {
		// start edit envelope activity
		Intent editEnvelopeIntent = new Intent(this, EnvelopeEditActivity.class);
		// An envelope id of 0 asks the editor for a new envelope.
		editEnvelopeIntent.putExtra("envelopeID", 0); // 0 = add new
		// set readonly if envelope in edit mode is not editable
		editEnvelopeIntent.putExtra("readonly", !isContentEditable());
		startActivityForResult(editEnvelopeIntent, ENVELOPE_ADD_ACTIVITY);
	}

	private void showTicketListActivity(EnvelopeDb envelope) {
		// load entries from selected envelope and display them in list
		if (envelope != null) {
			Intent intent = new Intent(EnvelopeListActivity.this, TicketListActivity.class);
			intent.putExtra("envelopeID", envelope.getId());
			startActivityForResult(intent, TICKET_LIST_ACTIVITY);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads on return from another activity, picking up local edits made there.
		this.refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		OpenAirApplication.getInstance().set_currentActivity(this);
	}

	// used to force refresh of data (as example when returning from edit of
	// item)
	@Override
	public void refresh() {
		// Reads only the local database. Server data arrives through updateList.
		_edp.populateData();
		_edp.notifyDataSetChanged();
	}

	@Override
	public void refreshOnStatusChange(int status) {
		super.refreshOnStatusChange(status); // hand over
		// check if content is readonly
		_editable = isContentEditable();
	}

	// this is a list of records - never offer history status
	@Override
	public boolean isContentHistory() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) { // success

			Bundle bundle = data.getExtras();

			// Login results start a sync, and its updateEnded callback does the refresh.
			if (requestCode == OpenAirApplication.REQ_CODE_LOGIN || requestCode == OpenAirApplication.REQ_CODE_SSO_WEBVIEW) {
				// threaded update -> don't refresh here, wait for callback of
				// SyncService
			}
			// refresh to old status
			else if (requestCode == TICKET_LIST_ACTIVITY) {
				// The ticket list returns the status filter it ended on, and this list switches to
				// it.
				int status = bundle.getInt("filterStatus");
				this.refreshOnStatusChange(status);
			} else if (requestCode == ENVELOPE_ADD_ACTIVITY) {
				// open ticket list page with added envelope
				EnvelopeDb envelope = (EnvelopeDb) bundle.getSerializable("envelope");
				// A null envelope from the editor is ignored by showTicketListActivity.
				showTicketListActivity(envelope);
			}
		}

	}

	private void updateList() {

		// set statusfilter for update
		Connector.UpdateRequestData data = new Connector.UpdateRequestData(_filterStatus);
		SyncService.runSyncTask(Connector.UpdateType.UPDATE_LIST_OF_ENVELOPES, data);

	}

	// Implementation of ConnectorListener interface
	@Override
	public void updateEnded(Connector.UpdateType updateType) {
		if (updateType == Connector.UpdateType.UPDATE_LIST_OF_ENVELOPES) {
			// The sync callback may arrive off the UI thread, so the reload and the spinner reset
			// are posted to it.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					EnvelopeListActivity.this.refresh();
					// check if swipeLayout is valid object (only available in supported devices)
					if (_swipeLayout != null) {
						_swipeLayout.setRefreshing(false); // refresh of content is finished
					}
				}
			});
		}

	}

	@Override
	protected void processRecord(Object record) throws OAParserException {
		super.processRecord(record);

		if (_networkUpdateSuccess && record != null) { // record not null
			// Each record is sent to the server on its own. A local row is deleted only after its
			// own server delete succeeds, so a failure leaves just that row in place.
			final ArrayList<EntityTranDb> dels = (ArrayList<EntityTranDb>) record;
			Connector con = new Connector();

			// execute on network !
			switch (_networkOperation) {
			case oaDelete:
				for (EntityTranDb ent : dels) {
					ArrayList<EntityTranDb> one_del = new ArrayList<EntityTranDb>();
					one_del.add(ent);
					// A failed delete does not stop the loop. Once the loop ends,
					// _networkUpdateSuccess holds only the last record's result.
					_networkUpdateSuccess = con.deleteRecords(one_del);
					if (_networkUpdateSuccess) {
						ent.delete();
					}
				}

				// finally refresh the ui
				this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						EnvelopeListActivity.this.refresh();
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
		// check if swipeLayout is valid object (only available in supported devices)
		if (_swipeLayout != null) {
			// The spinner stops at once. updateEnded reloads the list when the sync task finishes.
			_swipeLayout.setRefreshing(false);
		}
	}

	@Override
	public void onDialogResult(int requestCode, int dialogId, DialogResult result) {
		// handle any customer events from dialog return here
		super.onDialogResult(requestCode, dialogId, result);
	}

	// Inner adapter class used to replace individual view of ListView
	private class EfficientAdapter extends OAListAdapter {
		private List<EnvelopeDb> _data = null;

		public EfficientAdapter(Context context) {
			// The adapter reads _filterStatus when it is built, so it must be created after the
			// extras are read.
			super(context, _filterStatus, AppSettings.getTerm("envelopes"));
		}

		public void populateData() {
			_data = DbHelper.getInstance().getEnvelopes(_filterStatus);
		}

		/*
		 * Method has to be implemented to retrieve number of elements.
		 */
		@Override
		public int getDataCount() {

			int count = 0;

			if (_data != null && _data.size() > 0) {
				count = _data.size();
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			if (_data == null || _data.size() == 0) {
				return null; // no items available
			} else {
				try {
					return _data.get(position);
				} catch (IndexOutOfBoundsException e) {
					// An out-of-range position yields null instead of throwing. The click handler
					// then passes null, which opens nothing.
					return null; // position out of range - ignore this
				}

			}
		}

		@Override
		public int getItemViewType(int position) {
			int itemType = super.getItemViewType(position); // call super class to return default -1 if it is no SectionItem

			// Only section headers get a type from the base class, so any unknown row is an
			// envelope row.
			if (itemType == OAAdapterFactory.ITEM_TYPE_UNKNOWN) {
				itemType = OAAdapterFactory.ITEM_LIST_TYPE_ENVELOPE; // this must be a normal data item
			}
			return itemType;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final EnvelopeDb env = (EnvelopeDb) getItem(position);

			// If an envelope item is being rendered, render it here; a SectionHeader is delegated to the Super class that implements this
			if (getItemViewType(position) == OAAdapterFactory.ITEM_LIST_TYPE_ENVELOPE) {

				if (convertView == null) {
					convertView = OAAdapterFactory.getEnvelopeListItemView();
				}

				OpenAirListActivity.ViewHolder holder = (OpenAirListActivity.ViewHolder) convertView.getTag();

				if (env != null) {

					// this causes problems with reuse of views because of invalid selection states
					if (holder.selected != null) {
						// Detach the listener before setChecked below. Otherwise a recycled view's
						// old listener would fire for the previous envelope.
						holder.selected.setOnCheckedChangeListener(null);
					}

					String envName = env.getDisplayName();

					holder.topText.setText(envName);
					// make checkbox invisible per default - is overwritten later during check of selected state
					holder.selected.setVisibility(View.GONE);
					// make padding visible
					holder.padding.setVisibility(View.VISIBLE);

					// check if selection mode is activated
					if (_editable && _selectModeActive) {

						// update checkstate of this listitem - visibility handled in setSelectMode()
						holder.selected.setChecked(isItemSelected(env));
						// avoid double click issue - make checkbox visible, but change visibility of padding
						holder.selected.setVisibility(View.VISIBLE);
						// The padding and the checkbox share the space. Only one is shown at a
						// time.
						holder.padding.setVisibility(View.GONE);

						// assign onChangeListener
						holder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								updateSelectedItems(env, isChecked);
								refreshToolbarState();
							}
						});
					}

					NumberFormat nfTotal = NumberFormat.getCurrencyInstance();
					// Totals always show two decimals, e.g. 12.5 formats as 12.50 with the
					// currency symbol.
					nfTotal.setMaximumFractionDigits(2);
					nfTotal.setMinimumFractionDigits(2);

					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
					String date = dateFormat.format(env.getDate());

					int currentUserId = env.getUserid();
					// Users are matched by web id. With no local match, only the date is shown.
					UserDb currentUser = (UserDb) DbHelper.getInstance().getRecordsWithWebId(UserDb.class, currentUserId);
					// user may not be available locally
					if (currentUser != null) {
						String userName = currentUser.getName();
						holder.bottomText.setText(date + "   |   " + userName);
					} else {
						holder.bottomText.setText(date);
					}

					// An empty code keeps the locale's default currency. A code that is not ISO
					// 4217 makes Currency.getInstance throw IllegalArgumentException.
					if (env.getBaseCurrency().length() > 0) {
						Currency cur = Currency.getInstance(env.getBaseCurrency());
						nfTotal.setCurrency(cur);
					}

					String value = nfTotal.format(env.getTotal());

					holder.valueText.setText(value);
				}
			} else {
				convertView = super.getView(position, convertView, parent);
			}

			return convertView;
		}

	}

}
