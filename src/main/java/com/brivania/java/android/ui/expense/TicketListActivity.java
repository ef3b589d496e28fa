package com.brivania.java.android.ui.expense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.db.DataNotAvailableException;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.ItemDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.db.UserDb;
import com.brivania.java.android.form.FormDataEnvelope;
import com.brivania.java.android.service.SyncService;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.StatusDisplayHandler;
import com.brivania.java.android.ui.SubmitViewActivity;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;
import com.brivania.java.android.ui.adaptor.OAListAdapter;
import com.brivania.java.android.ui.adaptor.SeparatedListAdapter;
import com.brivania.java.android.utils.Util;
import com.brivania.rwjsdk.OAParser;
import com.brivania.rwjsdk.OAParserException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Receipts (tickets) of one envelope, in one section per date, below a header with the envelope's
 * name, user, date and total. A tap on the header opens the envelope for editing, and a swipe asks
 * for a sync of the envelope's tickets.
 */
public class TicketListActivity extends OpenAirListActivity implements
		SwipeRefreshLayout.OnRefreshListener,
		Connector.ConnectorListener, View.OnClickListener,
		AdapterView.OnItemClickListener {

	SwipeRefreshLayout _swipeLayout;

	/**
	 * Request codes for startActivityForResult. onActivityResult acts only on
	 * ENVELOPE_SUBMIT_ACTIVITY; after the other screens, onResume rebuilds the list instead.
	 */
	private final int TICKET_ADD_ACTIVITY = 1;
	private final int TICKET_EDIT_ACTIVITY = 2;
	private final int ENVELOPE_EDIT_ACTIVITY = 3;
	private final int ENVELOPE_SUBMIT_ACTIVITY = 4;

	private SeparatedListAdapter _adapter;

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so edits made in the ticket or envelope screens
		// show up without reading their results.
		refresh();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate is inside the try as well. Data and argument errors add the hint to sync,
		// other errors show their bare message, and both close the screen.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.ticket_list);
			initData(getIntent());
			initUIComponents();

			// tickets are shown in sections, one per date
			_adapter = new SeparatedListAdapter(this, R.layout.list_te_header);
			setListAdapter(_adapter);
			OpenAirApplication.getInstance().set_currentActivity(this);
		} catch (DataNotAvailableException |
				IllegalArgumentException e) {
			NotificationCenter.sendMessage(e.getMessage() + " " + getResources().getString(R.string.request_to_sync),
					Connector.oaError,
					false);
			finish();
		} catch (Exception e) {
			NotificationCenter.sendMessage(e.getMessage(),
					Connector.oaError,
					false);
			finish();
		}
	}

	public void initUIComponents() {
		super.initUIComponents();

		getListView().setOnItemClickListener(this);

		_swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (_swipeLayout != null) {
			_swipeLayout.setOnRefreshListener(this);
		}

		// Set up the refresh timer and show any network errors/information on the status bar.
		setStatusDisplayHandler(new StatusDisplayHandler(this, this, false));

		View header = findViewById(R.id.envelope_header);
		if (header != null)
			header.setOnClickListener(this);
	}

	/**
	 * Click on a listitem will open a new activity for editing a ticket.
	 * */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		SeparatedListAdapter sla = (SeparatedListAdapter) parent.getAdapter();

		// Positions count the section header rows too. getVisibleItem maps a position to what is
		// shown there, and anything that is not a TicketDb, a header for one, is ignored.
		Object ticket = sla.getVisibleItem(position);

		if (ticket instanceof TicketDb) {
			Intent myIntent = new Intent(this, TicketEditActivity.class);
			// The ticket's local id goes with the envelope's local main record id, as in
			// addRecord.
			myIntent.putExtra("ticketID", ((TicketDb) ticket).getId());
			myIntent.putExtra("envelopeID", _formData.getMainRecordId());
			startActivityForResult(myIntent, TICKET_EDIT_ACTIVITY);
		}
	}

	/**
	 * A serialized "formData" extra wins over "envelopeID". With neither, or an id of 0 or less,
	 * the form data stays null. The filter status is taken only from a form that exists.
	 */
	public void initData(Intent intent) {

		FormDataEnvelope formdata = null;

		Bundle bundle = intent.getExtras();

		int envelopeID = 0;

		if (bundle != null) {
			envelopeID = bundle.getInt("envelopeID", 0);
			formdata = (FormDataEnvelope) bundle.getSerializable("formData");
		}

		if (formdata == null && envelopeID > 0) {
			formdata = FormDataEnvelope.createFormForExistingEnvelope(envelopeID);
		}
		setFormData(formdata);

		if (formdata != null) {
			setFilterStatus(formdata.getFilterStatus());
		}
	}

	/**
	 * Shows name, user, date and total of the envelope above the tickets.
	 */
	private void updateEnvelopeHeader() {
		// The main record is taken to be an EnvelopeDb. Each view is optional, so layouts without
		// it still work. The user is looked up by web id and shows as "No Name" when it is not
		// stored locally. The date is added only when set, and the total is shown with 2 decimals
		// in the base currency.
		EnvelopeDb envelope = (EnvelopeDb) _formData.getMainRecord();

		TextView nameText = (TextView) findViewById(R.id.envelope_name);
		if (nameText != null)
			nameText.setText(_formData.getDisplayName());

		TextView infoText = (TextView) findViewById(R.id.envelope_info);
		if (infoText != null) {
			StringBuffer info = new StringBuffer();
			UserDb user = (UserDb) DbHelper.getInstance().getRecordsWithWebId(UserDb.class, envelope.getUserid());
			info.append(user != null ? user.getName() : "No Name");
			if (envelope.getDate() != null)
				info.append(" | ").append(DateFormat.getDateInstance(DateFormat.SHORT).format(envelope.getDate()));
			infoText.setText(info.toString());
		}

		TextView totalText = (TextView) findViewById(R.id.envelope_total);
		if (totalText != null)
			totalText.setText(Util.formatPrice(envelope.getTotal(), envelope.getBaseCurrency(), 2));
	}

	public String getListLabel() {
		// A non-empty label from the parent wins. Otherwise the envelope's display name is used,
		// or "No Name" without form data.
		String selectionLabel = super.getListLabel();
		if( selectionLabel.isEmpty() ) {
			if (_formData != null) {
				selectionLabel = _formData.getDisplayName();
			} else {
				selectionLabel = "No Name"; // default name
			}
		}
		return selectionLabel;
	}

	@Override
	protected boolean isContentSubmitable() {
		return (_formData != null) ? _formData.isContentSubmitable() : false;
	}

	@Override
	protected void addRecord() {
		Intent myIntent = new Intent(this, TicketEditActivity.class);
		myIntent.putExtra("ticketID", 0); // 0 = add new
		myIntent.putExtra("envelopeID", _formData.getMainRecordId());
		startActivityForResult(myIntent, TICKET_ADD_ACTIVITY);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.envelope_header:
				editEnvelope();
				break;
			default: super.onClick(v); break;
		}
	}

	/**
	 * Refreshes the envelope and its tickets grouped by date.
	 */
	@Override
	public void refresh() {

		// Reloaded first, so the deleted and status checks below see the stored state.
		_formData.reloadData();

		switch (wasStatusChanged()) {
			case OpenAirListActivity.OBJECT_DELETED: // deleted;
				NotificationCenter.notifyStatus(capitalizeFirst(String.format(OpenAirApplication.getInstance().getResources().getString(R.string.is_no_longer_available), AppSettings.getTerm("envelope"))), Connector.oaInfo);
				// A deleted envelope closes the screen before any section is rebuilt.
				finishActivityWithResult(RESULT_OK);
				return;
			case OpenAirListActivity.OBJECT_STATUS_CHANGED: // status changed
				setFilterStatus( _formData.getFilterStatusStr() );
				refreshOnStatusChange();
				break;
		}

		_adapter.refresh();
		_adapter.setEmptyLabelText("This " + AppSettings.getTerm("envelope") + " is empty.");

		FormDataEnvelope formData = (FormDataEnvelope) _formData;
		// The date groups are rebuilt from the reloaded data before they are turned into sections.
		// Sections follow the iteration order of ticketsDateSet.
		formData.refreshTicketsLists();
		for (String dateKey : formData.ticketsDateSet()) {
			EfficientAdapter edp = new EfficientAdapter(this, formData.getTicketsForDate(dateKey));
			edp.notifyDataSetChanged(); // notify adaptor of change
			_adapter.addSection(dateKey, edp, 0);
		}

		// After the tickets, so the header shows the total of the reloaded data.
		updateEnvelopeHeader();

		getListView().invalidateViews();
		setListAdapter(_adapter);
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Check to see if the envelope is deleted or the filter status has changed
	 * @return 1 for deleted, 2 for filter status changed and 0 for no change.
	 */
	protected int wasStatusChanged() {
		int nResult = OpenAirListActivity.OBJECT_STATUS_NOT_CHANGED;
		if (_formData.isDeleted()) {
			nResult = OpenAirListActivity.OBJECT_DELETED;
		} else if (_formData.getFilterStatus() != _filterStatus) {
			nResult = OpenAirListActivity.OBJECT_STATUS_CHANGED;
		}
		return nResult;
	}

	private void editEnvelope() {
		Intent myIntent = new Intent(this, EnvelopeEditActivity.class);
		myIntent.putExtra("envelopeID", _formData.getMainRecordId());
		startActivityForResult(myIntent, ENVELOPE_EDIT_ACTIVITY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// refresh after coming from submit, approve, or reject
		if (requestCode == ENVELOPE_SUBMIT_ACTIVITY) {
			refresh();
			if ((_formData.getFilterStatus() == 16) ||
				(_formData.getFilterStatus() == 8)) {
				finish();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// offer the download of all attachments of the envelope and its tickets
		MenuItem menuDownloadAll = menu.findItem(R.id.menu_downloadAll);
		if (menuDownloadAll != null && _formData != null) {
			// Download-all is hidden in select mode and when neither the envelope nor its tickets
			// have attachments.
			menuDownloadAll.setVisible(!_selectModeActive && ((FormDataEnvelope) _formData).getTotalNumberOfAttachments() > 0);
		}
		return true;
	}

	@Override
	public boolean onMenuDownloadAll() {
		return ((FormDataEnvelope) _formData).downloadAttachments(this);
	}

	private boolean startSubmitView(int status, OAParser.oaAction action) {
		Intent intent = new Intent(this, SubmitViewActivity.class);
		if (_formData != null) {
			// The activity stops listening to the form before the form goes into the intent for
			// the submit screen.
			_formData.removeListener(this);
		}
		intent.putExtra("status", status);
		intent.putExtra("formData", _formData);
		intent.putExtra("action", action);
		startActivityForResult(intent, ENVELOPE_SUBMIT_ACTIVITY);
		return true;
	}

	@Override
	protected boolean onMenuSubmit() {
		// Submit keeps the list's current status, while approve and reject both pass 32.
		return startSubmitView(_filterStatus, OAParser.oaAction.oaSubmit);
	}

	@Override
	protected boolean onMenuApprove() {
		return startSubmitView(32, OAParser.oaAction.oaApprove);
	}

	@Override
	protected boolean onMenuReject() {
		return startSubmitView(32, OAParser.oaAction.oaReject);
	}

	@Override
	protected boolean onMenuHome() {
		boolean result = true;
		// When the parent does not handle home, this screen closes with RESULT_OK and answers
		// false.
		if ( super.onMenuHome()) {
		} else {
			finishActivityWithResult(RESULT_OK);
			result = false;
		}
		return result;
	}

	@Override
	protected boolean isContentEditable() {
		return (_formData != null) ? _formData.isContentEditable() : false;
	}

	/**
	 * Sends a request to update the tickets list for this envelope.
	 */
	private void updateList() {
		// The request is keyed by the envelope's web id, not its local id; the outcome arrives in
		// updateEnded.
		Connector.UpdateRequestData data = new Connector.UpdateRequestData( _formData.getMainRecordWebId());
		SyncService.runSyncTask(Connector.UpdateType.UPDATE_LIST_OF_TICKETS_FOR_ENVELOPE, data);
	}

	/**
	 * Called when the asynchronous update is complete.
	 */
	@Override
	public void updateEnded(Connector.UpdateType updateType) {
		if (updateType == Connector.UpdateType.UPDATE_LIST_OF_TICKETS_FOR_ENVELOPE) {
			// Other update types are ignored. The rebuild and the end of the spinner are posted to
			// the UI thread.
			runOnUiThread( new Runnable() {
				public void run() {
					refresh();
					if (_swipeLayout != null) {
						_swipeLayout.setRefreshing(false);
					}
				}
			});
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void processRecord(Object data) throws OAParserException {
		super.processRecord(data);
		// Only runs after a successful network operation with a record list.
		if( _networkUpdateSuccess && data != null) {
			ArrayList<EntityTranDb> dels = (ArrayList<EntityTranDb>) data;
			Connector con = new Connector();
			switch( _networkOperation ) {
			case oaDelete:
				// Each record is deleted on the server in its own request. Only those the server
				// deleted are removed locally, each followed by a recalculation of the total.
				// _networkUpdateSuccess ends holding the last record's outcome.
				for( EntityTranDb ent : dels) {
					ArrayList<EntityTranDb> one_del = new ArrayList<EntityTranDb>();
					one_del.add(ent);
					_networkUpdateSuccess = con.deleteRecords(one_del);
					if( _networkUpdateSuccess) {
						ent.delete();
						((FormDataEnvelope)_formData).recalculateTotal();
					}
				}
				// The list is rebuilt on the UI thread whichever thread processRecord runs on.
				runOnUiThread(new Runnable() {
					public void run() {
						refresh();
					}
				});
				break;
			default: // do nothing
				break;
			}
		}
	}

	/**
	 * Update the list when the refresh option is called.
	 */
	@Override
	public void onRefresh() {
		super.onRefresh();
		updateList();
		// The spinner stops at once and not when the sync ends; updateEnded stops it again.
		if (_swipeLayout != null) {
			_swipeLayout.setRefreshing(false);
		}
	}

	/**
	 * One adapter per date section. It keeps the vector it is given, without a copy.
	 */
	private class EfficientAdapter extends OAListAdapter {

		private List<TicketDb> _data = null; // tickets of one date

		public EfficientAdapter(Context context, Vector<TicketDb> tickets) {
			super(context);
			_data = tickets;
		}

		public int getDataCount() {
			return (_data == null) ? 0 : _data.size();
		}

		public Object getItem(int position) {
			Object o;
			try {
				// A position past the end gives null, and getView then leaves the row's texts
				// unset.
				o = _data.get(position);
			} catch (IndexOutOfBoundsException e) {
				o = null;
			}

			return o;
		}

		public long getItemId(int position) {
			// The id is only the position within the section.
			return position;
		}

		public int getItemViewType(int position) {
			return OAAdapterFactory.ITEM_LIST_TYPE_TICKET;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled and new views both carry an OpenAirListActivity.ViewHolder tag set by
				// OAAdapterFactory.
				convertView = OAAdapterFactory.getTicketListItemView();
			}
			OpenAirListActivity.ViewHolder holder = (OpenAirListActivity.ViewHolder) convertView.getTag();

			final TicketDb ticket = (TicketDb) getItem(position);

			// Reset first because views are recycled: a row that showed a checkbox must not keep
			// it.
			holder.selected.setVisibility(View.GONE);
			holder.padding.setVisibility(View.VISIBLE);

			if (ticket != null) {
				if( isContentEditable() && _selectModeActive ) {
					holder.selected.setVisibility(View.VISIBLE);
					holder.padding.setVisibility(View.GONE);
					holder.selected.setOnCheckedChangeListener(null);// workaround to avoid updating the list on load
					holder.selected.setChecked(isItemSelected(ticket));
					holder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton v, boolean checked) {
							updateSelectedItems(ticket, checked);
							refreshToolbarState();
						}
					});
				}

				// The item is looked up by web id; when it is not stored locally, the ticket's
				// description is shown instead.
				EntityDb item = DbHelper.getInstance().getRecordsWithWebId(ItemDb.class, ticket.getItemid());
				holder.topText.setText(item != null ? item.getName() : ticket.getDescription());

				holder.bottomText.setText(getCustomerProjectText(ticket.getCustomerid(), ticket.getProjectid(), ticket.getProjecttaskid()));

				holder.valueText.setText(Util.formatPrice(ticket.getTotal(), ticket.getCurrency(), 2));

				int attachments = AttachmentsActivity.getAttachmentCounter(ticket);
				holder.attachmentNumber.setText(String.valueOf(attachments));
				// The attachment badge is hidden at zero.
				holder.attachmentNumber.setVisibility(attachments > 0 ? View.VISIBLE : View.GONE);
			}
			return convertView;
		}
	}
}
