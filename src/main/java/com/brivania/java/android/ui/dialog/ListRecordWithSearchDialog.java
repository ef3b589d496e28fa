/*
 * A list dialog that switches its ListView between the normal record adapter and a second adapter
 * of search results. _isSearchResult decides which adapter is shown, which data a tap indexes,
 * which id getSelectedRecordId returns, and which dialog type onAccept reports. Query text goes to
 * an optional SearchableDialogProvider. A sync result carrying an ArrayList enters search mode
 * through setSearchResultData, and setData leaves it.
 */
package com.brivania.java.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SearchView;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.core.OAExceptionListener;
import com.brivania.java.android.service.SyncServiceListener;
import com.brivania.java.android.ui.adaptor.StringListRecordAdapter;
import com.brivania.java.android.ui.editingrec.EditingViewRec;
import com.brivania.java.android.ui.list.ListRecord;
import com.brivania.java.android.ui.list.StringListRecord;
import com.brivania.rwjsdk.OAParserException;

import java.io.Serializable;
import java.util.ArrayList;

public class ListRecordWithSearchDialog extends ListRecordDialog 
implements SearchView.OnQueryTextListener,
OAExceptionListener, SyncServiceListener
{
	/**
	 * Dialog type sent to the listener on accept while search results are shown, in place of
	 * getDialogType().
	 */
	public static final int SEARCH_RESULT = 1000;
	public interface SearchableDialogProvider {
		public boolean onQueryTextChange(ListRecordWithSearchDialog owningDialog, String newText);
		public boolean onQueryTextSubmit(ListRecordWithSearchDialog owningDialog, String query);
	}

	/**
	 * True after setSearchResultData and false after setData.
	 */
	private boolean _isSearchResult = false;
	protected ArrayList<? extends ListRecord> _arrayOfSearchResultData;
	protected StringListRecordAdapter _listSearchResultListAdapter;
	protected boolean _allowNoneSearchResult = false;
	/**
	 * Kept so a search-result adapter attached later gets the same selection. -1 means none.
	 */
	protected int _selectedSearchResultRecordId = -1;
	protected SearchableDialogProvider _searchableProvider;

    public ListRecordWithSearchDialog(Context context, EditingViewRec edit,
                                      CustomDialog.CustomDialogInterface dialogListener) {
        super(context, edit, dialogListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent onCreate already inflates the layout from the overridden setContentView and
        // wires it. This then inflates dialog_searchable_list_record and runs initUIComponents
        // again against it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_searchable_list_record);
        initUIComponents();

        SearchView searchView = (SearchView) findViewById(R.id.searchTitle);
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);

        }
    }

    @Override
	public void initUIComponents()
	{
		super.initUIComponents();
		// The parent initUIComponents normally builds both adapters through the overridden
		// setDefaultListAdapter. This call covers a result adapter that is still missing.
		if(_listAdapter==null || _listSearchResultListAdapter == null)
		{
			setDefaultListAdapter();
		}
		// Re-applies the None flag, result data and selected result id, and shows the result
		// adapter if search mode is active.
		setSearchResultListAdapter(_listSearchResultListAdapter);

	}

    @Override
    public void setData(ArrayList<? extends ListRecord> data) {
		super.setData(data);
    	_isSearchResult = false;
		// Re-attaching the main adapter puts the normal rows back in the list view after a search.
		setListAdapter(_listAdapter);
    }

	public void setSearchResultData(ArrayList<? extends ListRecord> arrayOfSearchResultData) {
		_isSearchResult = true;
		_arrayOfSearchResultData = arrayOfSearchResultData;
		if (_listSearchResultListAdapter != null)
			_listSearchResultListAdapter.setData(_arrayOfSearchResultData);

		if(_isSearchResult && getListView()!=null && _listSearchResultListAdapter!=null) {
			// Swaps the adapter on the current activity's UI thread, so this may be called from a
			// sync callback thread.
			OpenAirApplication.getInstance().get_currentActivity().runOnUiThread(new Runnable() {
				public void run() {
					getListView().setAdapter(_listSearchResultListAdapter);
					_listSearchResultListAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	public void setSelectedSearchResultRecordId(int searchResultRecordId){
		_selectedSearchResultRecordId = searchResultRecordId;
		if (_listSearchResultListAdapter != null)
			_listSearchResultListAdapter.setSelectedRecordId(_selectedSearchResultRecordId);
	}

	public int getSelectedSearchResultRecordId(){
		return _listSearchResultListAdapter.getSelectedRecordId();
	}

	@Override
	public int getSelectedRecordId(){
		// Reports the id from whichever adapter is on screen.
		return !_isSearchResult?super.getSelectedRecordId():getSelectedSearchResultRecordId();
	}

    @Override
    protected void setDefaultListAdapter() {
        super.setDefaultListAdapter();
		// Builds the search-result adapter alongside the main one.
		if(_listSearchResultListAdapter==null)
        {
			StringListRecordAdapter adapter = new StringListRecordAdapter(_context);
            adapter.setParentListView(_listView);
        	setSearchResultListAdapter(adapter);
        }
    }
	


	public void setSearchResultListAdapter(StringListRecordAdapter searchResultAdapter) {
		_listSearchResultListAdapter = searchResultAdapter;
		if(_listSearchResultListAdapter != null){
			_listSearchResultListAdapter.setAllowNone(_allowNoneSearchResult);
			if (_arrayOfSearchResultData != null) {
				_listSearchResultListAdapter.setData(_arrayOfSearchResultData);
			}
			_listSearchResultListAdapter.setSelectedRecordId(_selectedSearchResultRecordId);
		}
		if(_isSearchResult) {
			getListView().setAdapter(_listSearchResultListAdapter);
		}
	}
	public void setSearchableProvider(SearchableDialogProvider provider){
		_searchableProvider = provider;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
	}
	/**
	 * In search mode, positions index _arrayOfSearchResultData directly, or with an offset of 1
	 * when the None row is allowed. Example: with the offset, position 0 gives -1 and position 2
	 * gives the id at index 1. It returns true only when the result id changed.
	 */
	public boolean updateSelectedRecordFromPosition(int position)
	{
		boolean updated = false;
		if(!_isSearchResult) {
			updated = super.updateSelectedRecordFromPosition(position);
		}
		else {

			int selectedSearchRecordId = -1;
			if(_allowNoneSearchResult)
			{
				if(position>0)
					selectedSearchRecordId = _arrayOfSearchResultData.get(position - 1).getRecordId();
			} else
			{
				selectedSearchRecordId = _arrayOfSearchResultData.get(position).getRecordId();
			}
			int oldSelectedSearchRecordId = getSelectedSearchResultRecordId();
            setSelectedSearchResultRecordId(selectedSearchRecordId);
            _listSearchResultListAdapter.notifyDataSetChanged();
			updated =  oldSelectedSearchRecordId != selectedSearchRecordId;
		}
		return updated;
	}

	@Override
	public void onAccept(){
		if(!_isSearchResult) {
			super.onAccept();
		} else {
			// Only the result id is sent, under SEARCH_RESULT, so the listener can tell a search
			// pick from a normal pick.
			DialogResult dialogResult = new DialogResult(_listSearchResultListAdapter.getSelectedRecordId());
			_dialogListener.onDialogResult(DialogInterface.BUTTON_POSITIVE, SEARCH_RESULT, dialogResult);
			delayedDismiss();
		}
	}

    @Override
    public void setContentView(){
        setContentView(R.layout.editing_search_list_view);
    }
	@Override
	public void notifyOfOAParserException(OAParserException e, Bundle extra)
	{
		// Only a missing password or missing session id prompts for login credentials, passing
		// extra along. Other reasons and null are ignored.
		if(e!=null && (e.getReason() == OAParserException.EX_PASSWORD_NOT_SET || e.getReason() == OAParserException.EX_OA_SESSION_ID_NOT_SET) )
		{
			OpenAirApplication.getInstance().askForLoginCredentials(OpenAirApplication.getInstance().get_currentActivity(), extra, false);
		}
	}
	public void notifyDataSetChanged(){
		if (_listAdapter != null) {
			_listAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public boolean onQueryTextChange(String newText) {
		// Without a provider, false leaves the query to the SearchView's default handling.
		return _searchableProvider!=null?_searchableProvider.onQueryTextChange(this, newText):false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return _searchableProvider!=null?_searchableProvider.onQueryTextSubmit(this, query):false;
	}

    @Override
    public void syncTaskFinished(boolean syncResult, Serializable object) {
        // Callers must pass StringListRecord elements, since the list is cast without checking its
        // contents. Any other payload or a failed sync reports that no result was found.
        if (syncResult && object instanceof ArrayList){

            ArrayList<StringListRecord> searchResult = (ArrayList<StringListRecord>) object;

            // Only stores the title text. It does not touch an already created title view.
            setTitle(AppSettings.getTerm("Customer") + " / " + AppSettings.getTerm("Project"));
            this.setSearchResultData(searchResult);
            NotificationCenter.sendMessage(String.valueOf(searchResult.size()) + " result found", Connector.oaEnd);

        } else {
            NotificationCenter.sendMessage("No result found", Connector.oaEnd);
        }
    }

	@Override
	public void syncTaskFinished(boolean syncResult) {
		// Reloads of the main list still go through the parent's editing-record refresh.
		super.syncTaskFinished(syncResult);

	}
}
