/*
 * A pick-list dialog that shows ListRecord rows from an adapter and reports the chosen record key
 * or keys to a CustomDialogInterface listener. In single-selection mode, tapping a row that
 * changes the selection accepts the dialog at once. In multi-selection mode, rows toggle until the
 * accept button is pressed. Flags and the requested selection are kept in fields until
 * setListAdapter pushes them into the adapter, so setters may run before the view exists.
 * Swipe-to-refresh asks the EditingViewRec to reload, and syncTaskFinished feeds the reloaded
 * values back through setData on the UI thread.
 */
package com.brivania.java.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.core.OpenAir;
import com.brivania.java.android.service.SyncServiceListener;
import com.brivania.java.android.ui.adaptor.ListRecordAdapter;
import com.brivania.java.android.ui.editingrec.EditingViewRec;
import com.brivania.java.android.ui.list.BaseListRecord;
import com.brivania.java.android.ui.list.ListRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListRecordDialog extends CustomListDialog
implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, SyncServiceListener {
	protected SwipeRefreshLayout _swipeLayout;
	protected ListRecordAdapter _listAdapter;
	/**
	 * Rows in data order. When _allowNone is set, the adapter shows a None row first, so list
	 * position = data index + 1.
	 */
	protected ArrayList<? extends ListRecord> _arrayOfData;
	/**
	 * Passed to refreshDataSource after a successful sync. It stays null when the first
	 * constructor is used.
	 */
	private List<Integer> _filterIDs = null;

	private boolean _formatRecord = false;
	protected boolean _allowNone = false;
	/**
	 * Holds the selection requested before an adapter exists. It is a single key or a keys string,
	 * depending on _multiSelection, and setListAdapter applies it.
	 */
	protected String _selectedRecordKeyOrKeys = "";
	protected boolean _multiSelection = false;
	/**
	 * May be null. Refresh, sync and the swipe-enable check are then skipped.
	 */
	EditingViewRec _editingViewRec;

	public ListRecordDialog(Context context, EditingViewRec edit,
			CustomDialog.CustomDialogInterface dialogListener) {
		super(context, dialogListener);
		_editingViewRec = edit;
		
	}
	public ListRecordDialog(Context context, EditingViewRec edit,
			CustomDialog.CustomDialogInterface dialogListener, List<Integer> filterIDs) {
		super(context, dialogListener);
		_editingViewRec = edit;
		_filterIDs = filterIDs;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		initUIComponents();
		// Resizes the dialog window when the soft keyboard opens, instead of letting the keyboard
		// cover the list.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	public void setContentView(){
		setContentView(R.layout.dialog_list_record);
	}
	/**
	 * Only records the text without touching any view. It appears on screen when initUIComponents
	 * writes _titleText to a title view.
	 */
	public void setTitle(String title) {
		_titleText = title;
	}
	protected void initUIComponents() {
		super.initUIComponents();

		// Setup SwipeRefreshLayout
		_swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if(_swipeLayout!=null) {
			_swipeLayout.setOnRefreshListener(this);
			// Pull-to-refresh is enabled only if the editing record says it can be updated. With
			// no editing record, the layout keeps its default.
			if(_editingViewRec!=null){
				_swipeLayout.setEnabled(_editingViewRec.isUpdateable());		
			}
		}

		// Reuses an adapter supplied before onCreate, so its flags, data and selection get applied
		// now. Otherwise a default one is built.
		if(_listAdapter==null)
		{
			setDefaultListAdapter();
		} else
		{
			setListAdapter(_listAdapter);
		}
		ListView listView = getListView();
		if(listView!=null)
			listView.setOnItemClickListener(this);

		View dialogFooter = findViewById(R.id.dialog_footer);
		// In single selection a row tap already accepts the dialog, so the OK button is hidden.
		// Multi-selection keeps it for confirming the toggles.
		if(dialogFooter!=null && !isMultiSelection())
		{
			View okButtonLayout = dialogFooter.findViewById(R.id.acceptButton );
			if(okButtonLayout!=null)
				okButtonLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * item clicked event
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only a tap that changed the selection closes a single-selection dialog. Re-tapping the
		// current row does nothing.
		boolean updated = updateSelectedRecordFromPosition(position);
		if(updated && !isMultiSelection())
				onAccept();
		
	}
	
	/**
	 * Maps a list position to a record and updates the selection. It returns true when the
	 * selection changed, and multi-selection always returns true.
	 */
	public boolean updateSelectedRecordFromPosition(int position) {
		boolean newState = (true);
		String selectedRecordKey = "";
		boolean alreadySelected = (false);
		ListRecord selectedRecord = null;
		// Example: with _allowNone true, tapping row 0 gives -1, so the key becomes "<None>".
		// Tapping row 3 gives data index 2.
		int positionInData = getPositionInData(position);
		if(positionInData >= 0) {
			selectedRecord = _arrayOfData.get(positionInData);
		} else if(_allowNone) {
			selectedRecordKey = "<None>";
		}
		if (selectedRecord != null) {
			selectedRecordKey = selectedRecord.getRecordKey();
			alreadySelected = selectedRecord.isSelected();
		}
		boolean changed = false;
		if(isMultiSelection()) {
			// Toggles this row's selected flag on the record itself. Other rows keep their state.
			selectedRecord.setSelected(alreadySelected?false : newState);
			changed = true;
		} else { // single selection, once selected exit dialog
			String oldSelectedRecordKey = _listAdapter.getSelectedRecordKey();
			_listAdapter.setSelectedRecordKey(selectedRecordKey);
			// Compares the old and new keys by value, so picking the row that is already selected
			// reports no change.
			changed = !oldSelectedRecordKey.equals(selectedRecordKey);
		}

		// Redraws the list so the new checkmark or highlight shows.
		_listAdapter.notifyDataSetChanged();
		return changed;
	}

	public void setAllowNone(boolean allowNone) {
		_allowNone = allowNone;
	}
	public void setFormatRecord(boolean formatRecord) {
		_formatRecord = formatRecord;
	}

	public void setMultiSelection(boolean multiSelection) {
		_multiSelection = multiSelection;
	}
	public boolean isMultiSelection() {
		return _multiSelection;
	}
 
	/**
	 * The id is kept as its decimal string in the shared key field, so a later setListAdapter
	 * applies it as a key.
	 */
	public void setSelectedRecordId(int recordId){
		_selectedRecordKeyOrKeys = String.valueOf(recordId);
		if (_listAdapter != null)
			_listAdapter.setSelectedRecordId(recordId);
	}
	
	
	/**
	 * Reads from the adapter, so it needs setListAdapter to have run first.
	 */
	public int getSelectedRecordId(){
		return _listAdapter.getSelectedRecordId();
	}
	
	public void setSelectedRecordKey(String recordKey){
		_selectedRecordKeyOrKeys = recordKey;
		if (_listAdapter != null)
			_listAdapter.setSelectedRecordKey(recordKey);
	}
	public String getSelectedRecordKey(){
		return _listAdapter.getSelectedRecordKey();
	}
	
	public String getSelectedRecordKeys() {
		return _listAdapter.getSelectedRecordKeys();
	}
	public void setSelectedRecordKeys(String recordKeys) {
		_selectedRecordKeyOrKeys = recordKeys;
		if (_listAdapter != null)
			_listAdapter.setSelectedRecordKeys(recordKeys);
	}
		
	public int getPositionInData(int position) {
		// Example: with _allowNone true, list position 0 becomes -1 (the None row) and position 4
		// becomes 4 - 1 = 3. Without it, positions pass through unchanged.
		return _allowNone?position - 1:position;
	}
	
	public void setData(ArrayList<? extends ListRecord> arrayOfData) {
		_arrayOfData = arrayOfData;
		if (_listAdapter != null)
			_listAdapter.setData(_arrayOfData);
	}
	
	/**
	 * Returns the data index of the first record whose value equals textValue, or -1 when none
	 * matches or there is no data. The index does not include the None-row offset.
	 */
	public int getFirstPositionForTextValue(String textValue) {
		int position = -1;
		if(_arrayOfData!=null) {
			for (int i = 0; i < _arrayOfData.size(); i ++) {
				BaseListRecord record = _arrayOfData.get(i);
				if(record.getRecordValue().equals(textValue)){
					position = i;
					break;
				}
			}
		}
		
		return position;
	}
	/**
	 * Copies the dialog flags into the adapter first, then the data, then attaches it. The stored
	 * selection is applied last, as a keys string in multi-selection or a single key otherwise.
	 */
	public void setListAdapter(ListRecordAdapter adapter) {
		_listAdapter = adapter;
		if (_listAdapter != null) {
			_listAdapter.setAllowNone(_allowNone);
			_listAdapter.setFormatRecord(_formatRecord);
			_listAdapter.setMultiSelection(_multiSelection);

			if(_arrayOfData!=null)
				_listAdapter.setData(_arrayOfData);
			super.setListAdapter(adapter);

			if(_multiSelection)
				_listAdapter.setSelectedRecordKeys(_selectedRecordKeyOrKeys);
			else
				_listAdapter.setSelectedRecordKey(_selectedRecordKeyOrKeys);
		}
	}
	protected void setDefaultListAdapter() {
		if(_listAdapter==null)
		{
			ListRecordAdapter adapter = new ListRecordAdapter(_context);
			// The adapter is given the list view before setListAdapter attaches it.
			adapter.setParentListView(_listView);
			setListAdapter(adapter);
		}
	}
	
	

	/**
	 * Multi-selection returns only the keys string. Single selection returns both the selected id
	 * and key. The listener gets BUTTON_POSITIVE with this dialog's type.
	 */
	public void onAccept(){
		DialogResult result = new DialogResult();
		if(isMultiSelection())
			result.putString(getSelectedRecordKeys());
		else {
			result.putInt(getSelectedRecordId());
			result.putString(getSelectedRecordKey());
		}
		_dialogListener.onDialogResult(DialogInterface.BUTTON_POSITIVE, getDialogType(), result);
		delayedDismiss();
	}

	public void delayedDismiss()
	{
		// The Handler posts to the calling thread's looper. The dialog, with its redrawn
		// selection, stays on screen 500 ms before it closes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d("ListRecordDialog", "dismissing");
				ListRecordDialog.this.dismiss();
			}
		}, 500);
	}
	@Override
	public void onRefresh() {
		// Clears the application's UI-blocking status. It then registers this dialog with the
		// editing record and asks it to repopulate with true.
		OpenAirApplication.getInstance().set_statusUIBlocking(false);

		if(_editingViewRec!=null) {
			_editingViewRec.setDialogRecord(this);
			_editingViewRec.populateData(true);
		}
	}
	@Override
	public void syncTaskFinished(boolean syncResult, Serializable object) {
		return;
	}

	@Override
	public void syncTaskFinished(boolean syncResult) {

		// Without an editing record there is nothing to reload, so the sync result is ignored.
		if(_editingViewRec==null||OpenAir.getInstance() == null || OpenAir.getInstance() == null)
			return;
		OpenAir.getInstance().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A failed sync only stops the refresh spinner and leaves the current rows in
				// place.
				if (!syncResult) {
					_swipeLayout.setRefreshing(false);
					return;
				}
				// Rebuilds the editing record's values with the stored filter IDs. The string
				// picker values take precedence over the plain picker values when both exist.
				_editingViewRec.refreshDataSource(_filterIDs);
				if(_editingViewRec._listPickerStringValues!=null) {
					setData(_editingViewRec._listPickerStringValues);					
				}
				else if(_editingViewRec._listPickerValues!=null) {
					setData(_editingViewRec._listPickerValues);					
				}

				if (_swipeLayout != null && _editingViewRec != null) {
					_listAdapter.notifyDataSetChanged();

					_swipeLayout.setRefreshing(false);
					// Restores the selection from the editing record's picker id after the rows
					// have been replaced. Then the last status message is re-sent with " done"
					// appended.
					_listAdapter.setSelectedRecordId(_editingViewRec.getSelectedPickerId());
					NotificationCenter.sendMessage(NotificationCenter.getLastNotifiedStatusMessage() + " done", Connector.oaEnd);
				}
			}
		});

	}
}
