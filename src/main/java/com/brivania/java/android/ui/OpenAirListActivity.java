/*
 * Abstract base for list screens that show a ListView of records filtered by a numeric status
 * code, which decides whether the list is editable, which menu items and buttons show, and the
 * header colour. Users enter a select mode by long click or menu, and the chosen record ids are
 * kept in a list that survives recreation when a selection exists. Deletes and other server work
 * run on a NotifyingThread that calls processRecord off the UI thread. Its completion callback
 * posts back to the UI thread to show a toast, finish or clear the selection. An OAParserException
 * skips that callback and goes to notifyOfOAParserException, which may ask for login. onResume
 * registers the status handler and form listener, and onStop removes them.
 */
package com.brivania.java.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.core.NotifyingThreadCompleteListener;
import com.brivania.java.android.core.OAExceptionListener;
import com.brivania.java.android.core.ThreadCompleteListener;
import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.CustomerDb;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.ProjectDb;
import com.brivania.java.android.db.ProjecttaskDb;
import com.brivania.java.android.db.TaskDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.service.SyncServiceListener;
import com.brivania.java.android.ui.adaptor.OAListAdapter;
import com.brivania.java.android.ui.dialog.CustomDialog;
import com.brivania.java.android.ui.dialog.DialogFactory;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.ui.expense.AttachmentThread;
import com.brivania.java.android.ui.expense.AttachmentsActivity;
import com.brivania.rwjsdk.OAParser;
import com.brivania.rwjsdk.OAParserException;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Abstract class for all the views that display a list such as timesheet, tasks, activity ...
 * It allows long click on a item to get in selection mode and delete only the selected items.
 *
 */

abstract public class OpenAirListActivity extends OpenAirFormActivity implements CustomDialog.CustomDialogInterface,
		Refreshable, NotifyingThreadCompleteListener, OAExceptionListener, StatusDisplayHolder, View.OnClickListener, SyncServiceListener{

	/**
	 * Holds the views of one list row, so an adapter can keep them with the row and skip looking
	 * them up again on each bind.
	 */
	public static class ViewHolder {
		public TextView topText;
		public TextView bottomText;
		public TextView valueText;
		public View padding;
		public CheckBox selected;
		public TextView attachmentNumber;
	};

	private static final String TAG = "OpenAirListActivity";
	protected static final int TEMPLATE = 100;
	/**
	 * Gates customTitleBar: while false, that method only truncates title2 and changes no title
	 * views.
	 */
	private boolean _customTitleSupported;
	// Boolean indicating whether we are in select mode, or not
	public boolean _selectModeActive = false;
	// if the implementing activity want to support long click
	protected boolean _supportLongClickOnList = true;
	/**
	 * Drives isContentEditable (true only for 2 or 4), the header theme colour, the menu and
	 * button visibility, and the "filterStatus" extra returned by finishActivityWithResult. For
	 * example, status "R" converts to 4, which makes the list editable.
	 */
	public int _filterStatus; // => O & "" = 2, S = 8, R = 4, A & X = 16, W = 32
	protected ListView _listView;
	/**
	 * Holds entity ids from getId(), not list positions. onCreate always replaces null with a
	 * restored or empty list, so the later methods can use it without a null check.
	 */
	private ArrayList<Integer> _selectedItems = null;
	/**
	 * Set through setStatusDisplayHandler; onStop calls deinit on it when one is present.
	 */
	private StatusDisplayHandler _statusDisplayHandler;
	
	/**
	 * Request code passed to startActivityForResult by viewAttachments.
	 */
	protected static final int ATTACHEMNTS_ACTIVITY_RESULT = 0;

	/**
	 * Default implementation that finishes activity with result passed 
	 * in parameter. It also sets private field _filterStatus as contentStatus 
	 * under the "filterStatus" key.
	 *  
	 * @param result
	 */
	protected void finishActivityWithResult(int result) {
		Intent data = new Intent();
		data.putExtra("filterStatus", _filterStatus);
		setResult(result, data);
		finish();
	}
	
	
	// The following values will be send in the Intent response
	protected static final int OBJECT_STATUS_NOT_CHANGED = 0;
	/**
	 * wasStatusChanged returns OBJECT_STATUS_NOT_CHANGED in this class; the other two values are
	 * there for overrides.
	 */
	protected static final int OBJECT_DELETED = 1;
	protected static final int OBJECT_STATUS_CHANGED = 2;

	// Constants Indication of Actions
	public static final int ACTION_DELETE = 1;
	/**
	 * The action code is stored in the NotifyingThread and copied into the exception Bundle under
	 * "action". This class starts threads only with ACTION_DELETE and ACTION_DELETE_MULTIPLE.
	 */
	public static final int ACTION_DELETE_LIST = 2;
	public static final int ACTION_DELETE_MULTIPLE = 3;
    public static final int ACTION_SAVE = 4;
    public static final int ACTION_UPDATE_SERVER_TIME = 5;
    public static final int ACTION_UPDATE_CURRENCY_RATE = 6;

	// Network operation performed
    protected volatile boolean _networkUpdateProgress = true;
    /**
     * processRecord writes this on the worker thread, and the UI runnable in
     * notifyOfThreadComplete reads it to decide whether any success handling runs.
     */
    protected volatile boolean _networkUpdateSuccess = true;
	/**
	 * When true at a successful completion, the UI runnable resets it and performs the default
	 * back action.
	 */
	protected boolean _backPressed = false;
    /**
     * Set only by the multi-delete dialog path, so that a successful completion leaves select mode
     * and reloads the list.
     */
    protected boolean _multipleDelete = false;
    /**
     * Chooses the completion toast and follow-up step. It is reset to oaUndefined after every
     * completion, whether it succeeded or not.
     */
    protected OAParser.oaAction _networkOperation = OAParser.oaAction.oaUndefined;

	// When called create the UI components
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keys match onSaveInstanceState, which writes them only while a selection exists.
		// Otherwise getIntegerArrayList returns null here and the check below creates an empty
		// list.
		if (savedInstanceState != null){
			_selectedItems = savedInstanceState.getIntegerArrayList("selectedItemsArray");
			_selectModeActive = savedInstanceState.getBoolean("selectModeActive");
		}

		if (_selectedItems == null){
			_selectedItems = new ArrayList<>();
		}
	}

	// Init and register of the list view
	@Override
	public void initUIComponents() {
		super.initUIComponents();
		// If the layout has no view with this id, _listView stays null and getListAdapter returns
		// null.
		_listView = (ListView) findViewById(R.id.openair_list_view);

		if (_listView != null && _supportLongClickOnList) {
			_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Long click starts select mode only on an editable list with nothing selected
					// yet. In every case it returns true, which consumes the event so a normal
					// item click does not also fire.
					if (isContentEditable() && _selectedItems.size() == 0) {
						_selectModeActive = true;
						// The item at a long-clickable position must be an EntityDb for this cast;
						// its id becomes the first selected entry.
						updateSelectedItems(
                                (EntityDb) getListAdapter().getItem(position), true);
						refreshToolbarState();
						OpenAirListActivity.this.refresh();
					}
					return true;
				}
			});
		}

		// Uses whatever _filterStatus holds when initUIComponents runs, so the status must be set
		// before this call for the header to get the matching colour.
		setThemeColor(_filterStatus);

        registerActionButtons();
	}

	public ListView getListView() {
		return _listView;
	}

	public void setListAdapter(ListAdapter _adapter) {
		if (_listView != null) {
			_listView.setAdapter(_adapter);
		}
	}

	public ListAdapter getListAdapter() {
		return _listView != null ? _listView.getAdapter() : null;
	}

	/**
	 * Unblock the status UI after a refresh
	 */
	public void onRefresh() {
		// Pairs with the set_statusUIBlocking(true) calls made when a delete thread starts.
		OpenAirApplication.getInstance().set_statusUIBlocking(false);
	}

	/**
	 * Set the custom title bar
	 *
	 * @param resId
	 * @param title
	 * @param title2
	 */
	public void customTitleBar(int resId, String title, String title2) {
		// title2 must be non-null and is cut to its first 20 characters even when the custom title
		// is off; a 25-character value keeps characters 0 to 19.
		if (title2.length() > 20) {
			title2 = title2.substring(0, 20);
		}
		if (_customTitleSupported) {
			// Android requires FEATURE_CUSTOM_TITLE to be requested on the window before
			// setContentView for setFeatureInt to apply a layout here.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, resId);
			TextView titleTvLeft = (TextView) findViewById(R.id.titleTvleft);
			TextView titleTvRight = (TextView) findViewById(R.id.titleTvright);
			if (titleTvLeft != null) {
				titleTvLeft.setText(title);
			}
			if (titleTvRight != null) {
				titleTvRight.setText(title2);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// When the activity is no more visible, remove the handler from the status bar display
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with refreshHandler in onResume, so a stopped activity no longer drives status
		// display.
		if (getStatusDisplayHandler() != null) {
			// We remove the status handler when leaving this activity 
			getStatusDisplayHandler().deinit();
		}

		if (_formData != null){
			// Mirrors addListener in onResume, so form data changes stop calling back into an
			// activity that is not visible.
			_formData.removeListener(this);
		}
	}

	// When the activity is visible, add this handler for the status bar display and refresh
	@Override
	protected void onResume() {
		super.onResume();
		// The toolbar is refreshed before the status handler is registered, so the menu and title
		// match the current selection state on return.
		refreshToolbarState();
		refreshHandler();

		if (_formData != null){
			_formData.addListener(this);
		}
	}

	@Override
	public void onBackPressed() {
		
		// In select mode, back only leaves select mode and keeps the activity open.
		if (_selectModeActive) {
			// Cancel selection
			cancelSelection();
		} else {
			// In this class onMenuHome acts only in select mode, which is false here, so the call
			// matters only where an override does more.
			onMenuHome();
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_list, menu);
		return true;
	}

	/**
	 * Returns true here, so the history menu item shows unless an override returns false.
	 */
	public boolean isContentHistory() {
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean bShowApprove = false;
		boolean bShowReject = false;
		boolean bShowDelete = false;
		boolean bShowSubmit = false;
		boolean bShowSelect = true;
		boolean bShowDownload = false;
		boolean bShowHistory = false;

		super.onPrepareOptionsMenu(menu);

		if (isContentHistory()) {
			bShowHistory = true;
		}
		MenuItem menuHistory = menu.findItem(R.id.menu_history);
		if (menuHistory != null) {
			menuHistory.setVisible(bShowHistory);
		}

		MenuItem menuSelect = menu.findItem(R.id.menu_select);
		ListAdapter adapter = getListAdapter();
		// For an OAListAdapter the count comes from getDataCount rather than getCount, and that
		// count decides whether Select is offered.
		int dataCount = adapter.getCount();

		if (adapter instanceof OAListAdapter) {
			OAListAdapter oaListAdapter = (OAListAdapter) adapter;
			dataCount = oaListAdapter.getDataCount();
		}

		// Select is hidden while already selecting, on non-editable statuses (for example 8,
		// submitted) or when there is no data.
		if (_selectModeActive || !isContentEditable() || dataCount == 0) {
			bShowSelect = false;
		}

		menuSelect.setVisible(bShowSelect);

		// Delete button is displayed when content is editable and something is selected
		if (isContentEditable() && isSelection()) {
			bShowDelete = true;
		}

		MenuItem menuDelete = menu.findItem(R.id.menu_delete);
		if (menuDelete != null) {
			menuDelete.setVisible(bShowDelete);
		}

		// Submit button is displayed when content is submittable and nothing is selected
		if (isContentSubmitable() && !isSelection())
			bShowSubmit = true;
		MenuItem menuSubmit = menu.findItem(R.id.menu_submit);
		MenuItem menuDownloadAll = menu.findItem(R.id.menu_downloadAll);

		if (isContentSubmitable() && !isSelection())
			bShowSubmit = true;
		// Select mode hides Submit even when the content can be submitted.
		if (_selectModeActive)
			bShowSubmit = false;
		
		if (_formData != null){
			// Approve and Reject are set visible only when the form data is approvable; otherwise
			// their visibility is left as the menu resource defines it.
			if (_formData.isContentApprovable()){
				bShowApprove = true;
				bShowReject = true;
				
				MenuItem menuApprove = menu.findItem(R.id.menu_approve);
				if (menuApprove != null) {
					menuApprove.setVisible(bShowApprove);
				}
				MenuItem menuReject = menu.findItem(R.id.menu_reject);
				if (menuReject != null) {
					menuReject.setVisible(bShowReject);
				}
			}
		}
		
		if (menuSubmit != null) {
			menu.findItem(R.id.menu_submit).setVisible(bShowSubmit);
		}

		if (menuDownloadAll != null) {
			// bShowDownload is never set to true in this class, so Download all stays hidden
			// unless an override changes it.
			menuDownloadAll.setVisible(bShowDownload);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Each handler returns whether it consumed the item; ids not listed here go to the
		// superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				result = onMenuHome();
				break;
				
			case R.id.menu_submit:
				result = onMenuSubmit();
				break;
				
			case R.id.menu_approve:
				result = onMenuApprove();
				break;
				
			case R.id.menu_reject:
				result = onMenuReject();
				break;
				
			case R.id.menu_history:
				result = onMenuHistory();
				break;
				
			case R.id.menu_delete:
				result = onMenuDelete();
				break;
				
			case R.id.menu_select:
				result = onMenuSelect();
				break;
				
			case R.id.menu_downloadAll:
				result = onMenuDownloadAll();
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}

	public boolean onMenuSelect() {
		// Toggling select mode does not clear existing selected ids; only cancelSelection and
		// clearSelection do.
		_selectModeActive = !_selectModeActive;

		invalidateOptionsMenu();
		refreshToolbarState();
		refresh();

		return true;
	}

	public boolean onMenuDownloadAll(){
		// No-op that still reports the menu item as handled.
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved only while isSelection() holds, so select mode with nothing checked is not kept
		// across recreation.
		if (isSelection()) {
			savedInstanceState.putIntegerArrayList("selectedItemsArray", _selectedItems);
			savedInstanceState.putBoolean("selectModeActive", _selectModeActive);
		}
	}

	/**
	 * Called to perform actions on Activity for list
	 *
	 *  
	 */
	@Override
	public void onDialogResult(int actionCode, int actionId, DialogResult result) {

		// actionCode is the dialog button; actionId 1 is the id onMenuDelete passes to
		// createOAAlertMessageDialog.
		switch (actionCode) {
			// Accept Button
			case DialogInterface.BUTTON_POSITIVE:
				switch (actionId) {
					// Delete Record
					case 1:
						ListView listView = OpenAirListActivity.this
								.getListView();
						ListAdapter adapter = listView.getAdapter();
						ArrayList<EntityTranDb> dels = new ArrayList<EntityTranDb>();
						int count = adapter.getCount();
				
						for (int i = 0; i < count; ++i) {
							Object object = adapter.getItem(i);				
							// A null item ends the whole method, so no delete thread starts and
							// the selection is left untouched.
							if (object == null)
								return;	
							// String rows in the adapter are skipped; every other item is treated
							// as an EntityTranDb.
							if (object.getClass().equals(String.class)) {
								continue;
							}
							EntityTranDb rec = (EntityTranDb) object;
							// Delete multiple records only the selected one
							if (isItemSelected(rec)) {
								dels.add(rec);
							}			
						}		
						// Blocks the status UI until onRefresh unblocks it.
						OpenAirApplication.getInstance().set_statusUIBlocking(true);

						NotificationCenter.notifyStatus("Deleting records");

						_multipleDelete = true;
						
						// The list of selected records becomes the thread parameter that reaches
						// processRecord.
						NotifyingThread thread = new NotifyingThread(ACTION_DELETE_MULTIPLE, dels);
						thread.addListener(OpenAirListActivity.this);
						
						thread.addOAExceptionListener(OpenAirListActivity.this);
						
						// These fields are written before start(), which makes them visible to the
						// new thread.
						_networkUpdateProgress = true;
						_networkOperation = OAParser.oaAction.oaDelete;
						
						thread.start();
						// Selected ids are removed at once, without waiting for the server. For
						// example, three selected records leave no ids behind once the loop ends.
						for (EntityTranDb rec : dels) {
							updateSelectedItems(rec, false);
						}
						OpenAirListActivity.this.refresh();
						OpenAirListActivity.this.refreshToolbarState();

						break;
				}
				break;

			// Cancel Button
			case DialogInterface.BUTTON_NEGATIVE:
				break;
		}
	}

	/**
	 * Listeners are registered on the passed activity, while the progress and operation fields are
	 * set on this instance.
	 */
	protected void deleteRecord(final OpenAirListActivity activity) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Delete...")
				.setMessage("Would you like to delete this record?")

				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						OpenAirApplication.getInstance().set_statusUIBlocking(true);

						NotificationCenter.notifyStatus("Deleting records");

						// The thread passes null to processRecord as its parameter.
						NotifyingThread thread = new NotifyingThread(ACTION_DELETE, null);
						thread.addListener(activity);
						
						thread.addOAExceptionListener(activity);
						
						OpenAirListActivity.this._networkUpdateProgress = true;
						OpenAirListActivity.this._networkOperation = OAParser.oaAction.oaDelete;
						
						thread.start();
					}

				})
				.setNegativeButton("No", null)
				.show();

	}

	// Method to update the list of the selected items
	public void updateSelectedItems(EntityDb entityItem, Boolean isChecked) {
		if (entityItem == null)
			return;

		if (_selectedItems != null) {
			// The int id is autoboxed, so indexOf matches by value.
			int index = _selectedItems.indexOf(entityItem.getId());

			if (isChecked) {
				if (index == -1) {
					// The index check keeps ids unique in the list.
					_selectedItems.add(Integer.valueOf(entityItem.getId()));
				}
			} else {
				if (index != -1) {
					// remove(int) removes by position, the index found above, not by Integer
					// value.
					_selectedItems.remove(index);
				}
			}
		}
	}

	// Is item selected
	public Boolean isItemSelected(EntityDb entityItem) {
		Boolean result = false;

		// Ids of 0 or below never count as selected.
		if (entityItem != null && entityItem.getId() > 0) {
			result = _selectedItems.contains(Integer.valueOf(entityItem.getId()));
		}

		return result;
	}

	// Clear selection
	public void clearSelection() {
		// Does not leave select mode; cancelSelection clears _selectModeActive first and then
		// calls this.
		_selectedItems.clear();
		this.refresh();
		this.refreshToolbarState();
	}

	// Is there a selection
	public boolean isSelection() {
		// Both conditions are needed; ids left over with select mode off do not count as a
		// selection.
		return _selectModeActive && (_selectedItems.size() > 0);
	}

	// Refresh the toolbar and the theme color for the current status
	public void refreshOnStatusChange() {
		refreshToolbarState();
		setThemeColor(_filterStatus);
	}

	/**
	 * Set the field _filterStatus, update title bar and refresh list. This
	 * method should be called to set filter status value in order to ensure
	 * proper refresh.
	 * 
	 * @param newStatus
	 */
	public void refreshOnStatusChange(int newStatus) {
		// The toolbar and colour are redrawn only on a real change, but the list is refreshed
		// every time.
		if (newStatus != _filterStatus) {
			_filterStatus = newStatus;
			refreshOnStatusChange();
		}
		refresh();
	}

	// Method to update the GUI component depending the state of the class
	protected void refreshToolbarState() {	
		refreshHeaderToolbar();

		// The add button is shown first, then hidden again unless the status is 2 or 4 and select
		// mode is off.
		View list_add_new = findViewById(R.id.toolbar_fab_plus);
		if (list_add_new != null){
			list_add_new.setVisibility(View.VISIBLE);
			if (!isFabVisible() || _selectModeActive == true){
				list_add_new.setVisibility(View.GONE);
			}
		}

		// The title comes from getListLabel, for example "2 selected" in select mode and an empty
		// string otherwise in this class.
		setTitle(getListLabel());
	}

	protected void refreshHeaderToolbar(){
		invalidateOptionsMenu();
	}


	// Register toolbar image buttons.
	protected void registerActionButtons() {
        // All these views route clicks to onClick in this class.
        registerSyncButton();
		registerAddButton();

        registerNotificationLayout();
	}

    protected void registerNotificationLayout(){

        View updateZone = findViewById(R.id.update_zone);
        if(updateZone != null){
            updateZone.setOnClickListener(this);
        }
    }

    protected void registerSyncButton() {

        View syncTool = findViewById(R.id.syncTrigger);
        if (syncTool != null){
            syncTool.setOnClickListener(this);
        }
    }

	protected void registerAddButton(){
		View addTool = findViewById(R.id.toolbar_fab_plus);
		if (addTool != null){
			addTool.setOnClickListener(this);
			// Hidden on read-only statuses at registration; refreshToolbarState later sets its
			// visibility again from status and select mode.
			if (!isContentEditable()){
				addTool.setVisibility(View.GONE);
			}
		}

		View fab1_dialer = this.findViewById(R.id.fab1_dialer);
		if(fab1_dialer != null){
			if (!isContentEditable()){
				fab1_dialer.setVisibility(View.GONE);
			}
			fab1_dialer.setOnClickListener(this);
		}

		View fab2_dialer = this.findViewById(R.id.fab2_dialer);
		if(fab2_dialer != null){
			if (!isContentEditable()){
				fab2_dialer.setVisibility(View.GONE);
			}
			fab2_dialer.setOnClickListener(this);
		}

		View fab3_dialer = this.findViewById(R.id.fab3_dialer);
		if(fab3_dialer != null){
			if (!isContentEditable()){
				fab3_dialer.setVisibility(View.GONE);
			}
			fab3_dialer.setOnClickListener(this);
		}
	}

	// Check if this list is editable (Open or Rejected)
	protected boolean isContentEditable() {
		// Only Open (2) and Rejected (4) lists allow adding, selecting and deleting.
		return _filterStatus == 2 || _filterStatus == 4; 
	}
	
	protected boolean isFabVisible(){
		return _filterStatus == 2 | _filterStatus == 4;
	}

	// Check if this list is submittable
	protected boolean isContentSubmitable() {
		// False here, so Submit stays hidden unless an override returns true.
		return false;
	}

	@Override
	public void onClick(View v) {
		// The view id selects the action.
		switch (v.getId()) {
			case R.id.toolbar_fab_plus:
                addRecord();
				break;

			case R.id.attachments_zone:
				onAttachmentsPressed();
				break;

            case R .id.update_zone:
                // The toast shows only when no sync is running.
                if (!DaoManager.getInstance().get_SyncInProgress()) {
                    StatusDisplayHandler.DisplayToast("Run update", Toast.LENGTH_LONG);
                }

                break;

            case R.id.syncTrigger:

                if (OpenAirApplication.getInstance() != null) {
                    OpenAirApplication.getInstance().Update();
                }
                break;

			default:
				break;

		}
	}

	protected boolean onMenuHome(){
		boolean result = false;
		// Consumes the home action only when it cancelled a selection.
		if (_selectModeActive) {
			cancelSelection();
			result = true ;
		}
		return result;
	}

	/**
	 * These defaults report the action as not handled.
	 */
	protected  boolean onMenuSubmit(){
		return  false;
	}

	protected  boolean onMenuApprove(){
		return  false;
	}

	protected  boolean onMenuReject(){
		return  false;
	}

	protected  boolean onMenuHistory() {
		Intent intent = new Intent(this, HistoryNotesListActivity.class);
		intent.putExtra("status", _filterStatus); 
		// _formData must be non-null here. classType is "Envelope" only for an EnvelopeDb main
		// record and "TimeSheet" for any other.
		intent.putExtra("classType", (_formData.getMainRecord() instanceof EnvelopeDb) ? "Envelope" : "TimeSheet");
		intent.putExtra("recordWebId", _formData.getMainRecordWebId());
		intent.putExtra("name", getListLabel());
		startActivity(intent);
		return true;
	}

	protected  boolean onMenuDelete(){
		boolean res = false;
		ListView listView = getListView();
		// The first adapter item picks the noun. For a TaskDb with no defined terms, getListType
		// yields "Tasks", which is lowercased to "tasks" and looked up again with
		// AppSettings.getTerm. An empty list shows no dialog and returns false.
		if (listView.getAdapter().getCount() != 0) {
			Object obj = listView.getAdapter().getItem(0);
			// bring up the confirmation dialog
			CustomDialog dialog = DialogFactory.createOAAlertMessageDialog(this, 1, "Delete selected "+ AppSettings.getTerm(getListType(obj).toLowerCase()) + "?",
					getResources().getString(R.string.dialog_delete_header));
			dialog.setAcceptText(getResources().getString(R.string.dialog_delete_header));
			dialog.show();
			res= true;
		}

		return res;
	}

	public void cancelSelection() {
		// The flag is cleared before clearSelection, so its refresh and toolbar update already see
		// select mode off.
		_selectModeActive = false;
		clearSelection();
	}

	public String getListLabel(){
		String label = "";

		if (_selectModeActive) {
			// Locale.US keeps the digits in ASCII whatever the device locale is.
			label = String.format(Locale.US, "%d selected", _selectedItems.size());
		}

		return label;
	}

	/**
	 * Set the new list status using its string representation (S, R, A, O)
	 * 
	 * @param contentStatus
	 */
	public void setFilterStatus(String contentStatus) {
		try {
			// An unknown status is logged and leaves _filterStatus unchanged.
			this._filterStatus = convertEntityStatus(contentStatus);
		} catch(Exception exc) {
			Log.e(TAG, String.format("Error converting the status from string. " +
							"Error: %s. \n%s",
					exc.getMessage(), Log.getStackTraceString(exc)));
		}
	}
	
	/**
	 * Set the new list status using its int representation 
	 * 
	 * @param contentStatus
	 */
	public void setFilterStatus(int contentStatus) {
		this._filterStatus = contentStatus;
	}

	/**
	 * Maps S to 8, R to 4, O or "" to 2, A or X to 16 and W to 32. For example "X" returns 16,
	 * while "Q" throws InvalidParameterException.
	 */
	public static int convertEntityStatus(String contentStatus) {
		int result;

		if ("S".compareTo(contentStatus) == 0) {
			result = 8;
		} else if ("R".compareTo(contentStatus) == 0) {
			result = 4;
		} else if ("O".compareTo(contentStatus) == 0) {
			result = 2;
		} else if (("A".compareTo(contentStatus) == 0) || ("X".compareTo(contentStatus) == 0)) {
			result = 16;
		} else if ("".compareTo(contentStatus) == 0) {
			result = 2;
		} else if ("W".compareTo(contentStatus) == 0){
			result = 32;
		} else {
			throw new InvalidParameterException(
					String.format("Status value is invalid or unsupported. " +
							"Given status: %s", contentStatus == null ? "null" : contentStatus));
		}

		return result;
	}

	public int getStatus() {
		return _filterStatus;
	}

	/**
	 * Set color of the left line of the list header.
	 *
	 * @param status
	 */
	public void setThemeColor(int status) {
		// The returned int is applied directly as the background colour of the header separator.
		int separatorColorId = UIDataProvider.getThemeColor(status, getApplicationContext());

		// Set color of the line under header
		View separator = findViewById(R.id.list_header_separator);
		if (separator != null) {
			separator.setBackgroundColor(separatorColorId);
		}
	}

	/**
	 * Get list status in text presentation
	 * 
	 * @return String representation of the list status for given filter
	 * @param filterStatus
	 */
	public String getListStatus(int filterStatus) {	
		// Each label ends with a space; codes outside 2, 4, 8, 16 and 32 return an empty string.
		String labelStatus = "";
		
		switch (filterStatus) {
			case 2:
				labelStatus = "Open ";
				break;
	
			case 4:			
				labelStatus = "Rejected ";
				break;
				
			case 8:
				labelStatus = "Submitted ";
				break;
				
			case 16:
				labelStatus = "Approved ";
				break;
			case 32:
				labelStatus = "To Approve ";
				break;
		}
		
		return labelStatus;
	}

	private String getListType(Object obj) {
		// Any other object, including null, gives "Records"; the result then goes through the term
		// lookup.
		String type = "Records";

		if (obj instanceof TimesheetDb) {
			type = "Timesheets";
		} else if (obj instanceof TaskDb) {
			type = "Tasks";
		} else if (obj instanceof TicketDb) {
			type = "Tickets";
		} else if (obj instanceof EnvelopeDb) {
			type = "Envelopes";
		}
		return getListTermType(type);
	}

	public String getListTermType(String string) {
		// Falls back to the given word when AppSettings.getTerm returns null.
		String term = AppSettings.getTerm(string);

		// Fall back to the given type when no term is defined
		if (term == null) {
			term = string;
		}
		return term;
	}

	/**
	 * Build the "customer | project | task" sub header text
	 */
	public String getCustomerProjectText(int customerId, int projectId, int taskId) {
		DbHelper dbHelper = DbHelper.getInstance();
		String subHeaderString = "";

		// Nothing is built unless projectId is positive. The text stops at the first missing
		// level; for example, a found customer and project with no task give "C   |   P   |   No "
		// followed by the projecttask term.
		if (projectId > 0) {
			CustomerDb customer = (CustomerDb) dbHelper.getRecordsWithWebId(CustomerDb.class, customerId);
			ProjectDb project = (ProjectDb) dbHelper.getRecordsWithWebId(ProjectDb.class, projectId);
			ProjecttaskDb task = (ProjecttaskDb) dbHelper.getRecordsWithWebId(ProjecttaskDb.class, taskId);

			if (customer == null) {
				subHeaderString = subHeaderString.concat("No " + AppSettings.getTerm("customer"));
			} else {
				subHeaderString = subHeaderString.concat(customer.getName()).concat("   |   ");
				if (project == null) {
					subHeaderString = subHeaderString.concat("No " + AppSettings.getTerm("project"));
				} else {
					subHeaderString = subHeaderString.concat(project.getName()).concat("   |   ");
					if (task == null) {
						subHeaderString = subHeaderString.concat("No " + AppSettings.getTerm("projecttask"));
					} else {
						subHeaderString = subHeaderString.concat(task.getName());
					}
				}
			}
		}
		return subHeaderString;
	}


	/**
	 * Being an inner class, it calls the enclosing activity's processRecord. The copy-on-write
	 * sets allow iteration on the worker thread while the UI thread adds listeners, and they hold
	 * no duplicates.
	 */
	public class NotifyingThread extends Thread {
		
		private final Set<NotifyingThreadCompleteListener> listeners = new CopyOnWriteArraySet<NotifyingThreadCompleteListener>();
		/**
		 * Created on the first addOAExceptionListener call.
		 */
		private Set<OAExceptionListener> _oaExceptionListeners = null;
		/**
		 * Extra keys merged into the Bundle passed to exception listeners.
		 */
		private Bundle _operationState;
		int _action;
		Object _param;

		public NotifyingThread(int action, Object param) {
			_action = action;
			_param = param;
		}

		/**
		 * Add a listener for the OAExceptionListener
		 */
		public final void addOAExceptionListener(OAExceptionListener listener) {
			if (_oaExceptionListeners == null){
				_oaExceptionListeners = new CopyOnWriteArraySet<OAExceptionListener>();
			}
			_oaExceptionListeners.add(listener);
		}
		
		/**
		 * Remove a listener for the OAExceptionListener
		 */
		@SuppressWarnings("unused")
		public final void removeOAExceptionListener(OAExceptionListener listener) {
			_oaExceptionListeners.remove(listener);
		}
		
		/**
		 * Add a listener for the NotifyingThreadCompleteListener
		 */
		public final void addListener(NotifyingThreadCompleteListener listener) {
			listeners.add(listener);
		}

		/**
		 * Remove a listener
		 */
		@SuppressWarnings("unused")
		public final void removeListener(ThreadCompleteListener listener) {
			listeners.remove(listener);
		}

		/**
		 * Loop to notify all listeners of event.
		 */
		private final void notifyListeners() {
			for (NotifyingThreadCompleteListener listener : listeners) {
				listener.notifyOfThreadComplete(this);
			}
		}

		/**
		 * Run method which will be launched in a different thread to keep the UI responsive.
		 * Completion listeners are not notified when an OAParserException was reported.
		 */
		@Override
		public final void run() {
			// An OAParserException sets finalize to false, so completion listeners are skipped.
			// Any other exception leaves it true, so finally still notifies them before the
			// exception propagates.
			boolean finalize = true;
			try {
				doRun();
			} catch (OAParserException ex) {
				// "action" is written first, so a key of the same name in _operationState
				// overrides it when putAll runs.
				Bundle operationState = new Bundle();
				operationState.putInt("action", _action);
				if (_operationState != null){
					operationState.putAll(_operationState);
				}
				for (OAExceptionListener listener : _oaExceptionListeners) {
					listener.notifyOfOAParserException(ex, operationState);
				}
				finalize = false;
			} finally {
				if (finalize) {
					notifyListeners();
				}
			}
		}

		public void doRun() throws OAParserException {
			// Gives this worker thread a Looper, which code it runs needs before it can create a
			// Handler or Toast.
			Looper.prepare();
			processRecord(_param);
		}
		
		@SuppressWarnings("unused")
		public void setOperationState(Bundle value){
			_operationState = value;
		}
	}
	
	
	/**
	 * To process the record
	 * 
	 * @param param. 
	 */
	protected void processRecord(Object param) throws OAParserException {
		// Starts out successful. Both checks run even when the first fails, so a missing login and
		// no connection can each raise their own notice.
		_networkUpdateSuccess = true;

		if (!OpenAirApplication.getInstance().checkLoginCredentials()) {
			OpenAirApplication.getInstance().askForLoginCredentials(this, true);
			_networkUpdateSuccess = false;
		}

		if (!Connector.isOnline()) {
			NotificationCenter.notifyNoInternet();
			_networkUpdateSuccess = false;
		}
	}
	
	/**
	 * Called back when a Thread finishes processing
	 * 
	 *  
	 */
	@Override
	public void notifyOfThreadComplete(final NotifyingThread thread) {
		// Runs on the worker thread; only this flag is changed here, and all UI work is posted
		// below.
		_networkUpdateProgress = false;
		
		// If we are in a thread, call the UI handler
		this.runOnUiThread(new Runnable() {
			public void run() {
				
				String toastMessage = "";
				
				// Success handling runs only if processRecord left _networkUpdateSuccess true; the
				// reset and sync-ended notice below run in either case.
				if (_networkUpdateSuccess) {
					switch (_networkOperation) {
					case oaModify:
						toastMessage = "Record saved...";
						finish();
						break;
					case oaAdd:
						toastMessage = "Record saved...";
						// startChildActivity finishes this activity by default, so a successful
						// add closes the screen unless an override changes that.
						startChildActivity();
						
						break;
					case oaDelete:
						toastMessage = "Record deleted...";
						break;
					case oaTime:
						toastMessage = "Server time received...";
						break;
					default:
						break;
					}
					
					if (toastMessage.length()>0){
						StatusDisplayHandler.DisplayToast(toastMessage, Toast.LENGTH_SHORT);
					}
					
					if (_backPressed){
						_backPressed = false;
						// The qualified super call skips this class's onBackPressed, so the
						// select-mode check and onMenuHome do not run again.
						OpenAirListActivity.super.onBackPressed();
					}
					
					if (_multipleDelete){
						_multipleDelete = false;
						// cancelSelection already refreshes the list and toolbar before the extra
						// refresh.
						cancelSelection();
						refresh();
					}
				}
				_networkOperation = OAParser.oaAction.oaUndefined;
				NotificationCenter.notifySyncEnded();
				
			}
		});
	}
	
	/**
	 * Starting a child activity
	 */
	protected void startChildActivity(){
		// Default follow-up after a successful add.
		this.finish();
	}
	
	/**
	 * Function to launch the Attachment Activity 
	 * 
	 * @param formData
	 */
	public void viewAttachments(FormData formData) {
		Intent viewAttachmentsIntent = new Intent(this, AttachmentsActivity.class);
		viewAttachmentsIntent.putExtra("formData", formData);
		startActivityForResult(viewAttachmentsIntent, ATTACHEMNTS_ACTIVITY_RESULT);
	}

	/**
	 * Upload the new attachments and delete the removed ones of the main record in the background
	 */
	protected void uploadAttachments() {
		// The parent id built from the main record is the key for both the current and the deleted
		// attachment lists.
		String parentId = AttachmentDb.constructParentId(_formData.getMainRecord());
		List<AttachmentDb> attachmentsList = (ArrayList<AttachmentDb>) AttachmentDb.getAttachmentsList(parentId);
		List<AttachmentDb> deletedAttachmentsList = AttachmentDb.getDeletedAttachmentsList(String.valueOf(parentId));
		int saveNeeded = 0;
		int deleteNeeded = 0;

		if (attachmentsList != null && deletedAttachmentsList != null) {
			for (AttachmentDb attachment : attachmentsList) {
				// New uploads are attachments with web id 0, counted when the main record already
				// has a web id or is being added. For example, two new attachments on a main
				// record with a positive web id give saveNeeded 2.
				if (_formData != null && (_formData.getMainRecordWebId() > 0 || _formData.isAddingNew())
						&& attachment.getWebid() == 0) {
					saveNeeded++;
				}
			}
			for (AttachmentDb attachment : deletedAttachmentsList) {
				// Server deletes are counted only for attachments that have a web id, and only
				// when the main record has one too.
				if (_formData != null && _formData.getMainRecordWebId() > 0 && attachment.getWebid() > 0) {
					deleteNeeded++;
				}
			}
			if (saveNeeded > 0 || deleteNeeded > 0) {
				// The application holds one AttachmentThread; updateThreadData sets its job before
				// each new Thread runs it.
				AttachmentThread attThread = OpenAirApplication.getInstance().getAttachmentThread();
				attThread.updateThreadData(AttachmentThread.PROCESS_ATTACHMENT_UP_WEB, null, _formData.getMainRecord(),
						getFormData().getField(FormData.ATTACHMENT_ID_FIELD).getIntValue());
				attThread.addOAExceptionListener(this);
				new Thread(attThread).start();
			}
		}
	}

	/**
	 * Register the Attachment action onClick - Default first time to complete
	 * 
	 * @param activity
	 * @param rec
	 * @param attNum
	 * @param viewOnly
	 * @param attachmentNumber
	 */
	protected void registerAttachmentHandler( final Activity activity,  final EntityTranDb rec, final int attNum, boolean viewOnly, int attachmentNumber) {

		RelativeLayout viewAttachments = (RelativeLayout) findViewById(R.id.attachments_zone);
		if (viewAttachments != null) {
			
			setAttachmentDisclosureVisibility(attachmentNumber);
			
			// This condition amounts to editable or at least one attachment; a submitted record
			// with none gets no click handler.
			if (isContentEditable() || (!isContentEditable() && (attachmentNumber > 0))) {
				viewAttachments.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The viewer opens with this list's current status code.
						AttachmentsActivity.viewAttachments(activity, rec, attNum, getStatus());
					}
				});
			}
		}
	}

	/**
	 * Register the firsts steps of to set the Attachment numbers 
	 * 
	 * @param attachmentNumber
	 */
	protected void registerAttachmentHandler(int attachmentNumber) {

		RelativeLayout viewAttachments = (RelativeLayout) findViewById(R.id.attachments_zone);
		if (viewAttachments != null) {
			
			setAttachmentDisclosureVisibility(attachmentNumber);
			
			if (isContentEditable() || (!isContentEditable() && (attachmentNumber > 0))) {
				// Clicks go to onClick, which calls onAttachmentsPressed for this zone.
				viewAttachments.setOnClickListener(this);
			}
		}
	}

	/**
	 * To check or not if a clip image must be added to indicate that 
	 * there are some attachment to manage
	 *  
	 * @param AttchmentNumber
	 */
	public void setAttachmentDisclosureVisibility(int AttchmentNumber) {
		RelativeLayout viewAttachments = (RelativeLayout) findViewById(R.id.attachments_zone);
		if (viewAttachments != null) {
			ImageView disclosure = (ImageView) viewAttachments.findViewById(R.id.disclosure);
			// The clip icon is shown first and hidden again only on a read-only list with no
			// attachments. In that case the click listener is also cleared.
			disclosure.setVisibility(View.VISIBLE);
			if (!isContentEditable() && (AttchmentNumber == 0)) {
				if (disclosure != null)
					disclosure.setVisibility(View.GONE);
					viewAttachments.setOnClickListener(null);
			}
		}
	}

	/**
	 * Action on pressing attachments button
	 */
	protected void onAttachmentsPressed() {
	}

	/**
	 * Refresh the list content
	 */
	@Override
	public abstract void refresh();

	/**
	 * Add a new record; subclasses override it to create the record
	 */
	protected void addRecord() {
	}
	
	/**
	 * Register the status bar when the activity is visible
	 */
	@Override
	public void refreshHandler(){
		// Registers this activity with the application's status display; onStop deinits the
		// handler it receives.
		OpenAirApplication oaApp = OpenAirApplication.getInstance();
		if (oaApp != null){
			oaApp.refreshStatusHandler(this);
		}
	}
	
	@Override
	public StatusDisplayHandler getStatusDisplayHandler() {
		return _statusDisplayHandler;
	}

	@Override
	public void setStatusDisplayHandler(StatusDisplayHandler statusDisplayHandler) {
		_statusDisplayHandler = statusDisplayHandler;
	}

	@Override
	public Activity getStatusDisplayHolderActivity() {
		return this;
	}


	@Override
	public void syncTaskFinished(boolean result) {
		// nothing done here
	}

	@Override
	public void syncTaskFinished(boolean result, Serializable serializableData) {
		// nothing done here
	}

	@Override
	public void notifyOfOAParserException(OAParserException exception, Bundle operationState){
		
		// Ends the sync indicator for every exception, authentication-related or not.
		NotificationCenter.notifySyncEnded();
		
		// Check if error is related to authentication. If so, we display the login credentials screen
		if (exception != null){
			// Only a missing password or session id opens the login prompt, which receives the
			// operation state Bundle.
			if ((exception.getReason() == OAParserException.EX_PASSWORD_NOT_SET) ||
				(exception.getReason() == OAParserException.EX_OA_SESSION_ID_NOT_SET)) {
				OpenAirApplication.getInstance().askForLoginCredentials(this, operationState,false);
		    }
		}
	}

	protected int wasStatusChanged() {
		// Reports no change here; callers can compare the result with OBJECT_DELETED and
		// OBJECT_STATUS_CHANGED.
		return OBJECT_STATUS_NOT_CHANGED;
	}

	/**
	 * Will capitalize the first letter of the string passed
	 * @param str - the string to capitalize
	 * @return - capitalized string
     */
	protected String capitalizeFirst(String str) {
		// "abc" becomes "Abc". The string needs at least one character, since substring(0, 1)
		// throws on an empty string, and toUpperCase uses the default locale.
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

}
