/*
 * Restricts the list's data to ListRecord entries and lets callers read or set the selection by
 * numeric id, by a single string key or by a comma-separated key list. Selection lives on the
 * records themselves through setSelected and isSelected, the same flags the base adapter reads
 * when it draws rows. Each setter that finds a match scrolls the parent ListView, if one was set,
 * to the first selected record's index in the data.
 */
package com.brivania.java.android.ui.adaptor;

import android.content.Context;

import com.brivania.java.android.ui.list.BaseListRecord;
import com.brivania.java.android.ui.list.ListRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Array adapter to be used for list views. List records must be of type
 * com.brivania.java.android.ui.list.ListRecord.
 */
public class ListRecordAdapter
	extends com.brivania.java.android.ui.adaptor.BaseListRecordAdapter
{
    /*
     * METHOD: Constructor
     */
	public ListRecordAdapter(Context context)
	{
	    super(context);
	}

    /*
     * METHOD: setData
     */
	@Override
	public void setData(ArrayList<? extends BaseListRecord> arrayOfData)
	    throws IllegalArgumentException
	{
		// Every element is checked before the list is assigned, so one non-ListRecord rejects the
		// whole list and the previous data stays; a null list fails in the for-each loop.
		for(BaseListRecord rec : arrayOfData)
		{
			if(rec instanceof ListRecord == false)
			{
				throw new IllegalArgumentException("Array items must be instances of ListRecord class.");
			}
		}

		super.setData(arrayOfData);
	}

    /*
     * METHOD: setSelectedRecordId
     */
	public void setSelectedRecordId(int recordId)
	{
		// The id is turned into its decimal text and matched against record keys, so a record is
		// found only if its key equals that text.
		String recordKey = String.valueOf(recordId);
		setSelectedRecordKey(recordKey);
	}

    /*
     * METHOD: getSelectedRecordId
     */
	public int getSelectedRecordId()
	{
		// Stays -1 when data is unset or no ListRecord is selected; otherwise the first selected
		// one in data order wins.
		int selectedRecordId = -1;

		if(_data != null)
		{
			for(BaseListRecord record : _data)
			{
				if((record.isSelected() == true) && (record instanceof ListRecord))
				{
					selectedRecordId = ((ListRecord) record).getRecordId();
					break;
				}
			}
		}

		return selectedRecordId;
	}

    /*
     * METHOD: setSelectedRecordKey
     */
	public void setSelectedRecordKey(String recordKey)
	{
		int position = -1;
		int firstSelectedPosition = -1;
		
		// A null or empty key, or no data, leaves every record unchanged and does not scroll.
		if((_data != null) && recordKey != null && (recordKey.length() > 0))
		{
			for(BaseListRecord record : _data)
			{
				position++;
				boolean select = false;
				
				if(record instanceof ListRecord)
				{
					ListRecord listRecord = (ListRecord) record;
					
					if(recordKey.equals(listRecord.getRecordKey()))
					{
						select = true;
					}
				}
				
				// In single selection every record is overwritten, which clears the others; in
				// multi selection only matches are set, so earlier selections remain. Example:
				// with keys a, b, a, the key a selects indexes 0 and 2 and scrolls to 0.
				if(select || !isMultiSelection())
				{
					record.setSelected(select);
				}
				
				if(select && firstSelectedPosition == -1)
				{
				    firstSelectedPosition = position;
				}
			}
			
			ensureVisiblePosition(firstSelectedPosition);
		}
	}

    /*
     * METHOD: getSelectedRecordKey
     */
	public String getSelectedRecordKey()
	{
		// Returns the empty string when nothing is selected; only the first selected ListRecord
		// counts.
		String selectedRecordKey = "";

		for(BaseListRecord record : _data)
		{
			if(record instanceof ListRecord)
			{
				ListRecord listRecord = (ListRecord) record;

				if(record.isSelected() == true)
				{
					selectedRecordKey = listRecord.getRecordKey();
					break;
				}
			}
		}

		return selectedRecordKey;
	}
	
    /*
     * METHOD: setSelectedRecordKeys
     */
    public void setSelectedRecordKeys(String recordKeys)
    {
        int position = -1;
        int firstSelectedPosition = -1;
        
        if((_data != null) && recordKeys != null && (recordKeys.length() > 0))
        {
            // Keys are split on commas without trimming, so "a, b" looks for " b" with its leading
            // space.
            List<String> keys = Arrays.asList(recordKeys.split(","));

            for(BaseListRecord record : _data)
            {
                position++;
                boolean select = false;
                
                if(record instanceof ListRecord)
                {
                    ListRecord listRecord = (ListRecord) record;
                    
                    if(keys.contains(listRecord.getRecordKey()))
                    {
                        select = true;
                    }
                }

                // Every record is overwritten here, whatever the multi-selection flag, so the key
                // list replaces the whole selection.
                record.setSelected(select);
                
                if(select && firstSelectedPosition == -1)
                {
                    firstSelectedPosition = position;
                }
            }
            
            ensureVisiblePosition(firstSelectedPosition);
        }
    }

    /*
     * METHOD: getSelectedRecordKeys
     */
    public String getSelectedRecordKeys()
    {
        String selectedRecordKeys = "";

        for(BaseListRecord record : _data)
        {
            if(record instanceof ListRecord)
            {
                ListRecord listRecord = (ListRecord) record;

                if(record.isSelected() == true)
                {
                    // A record with a null key contributes its numeric id instead. Example:
                    // selected records with key a and with a null key and id 7 build "a,7,", and
                    // the trailing comma is cut to give "a,7".
                    if(listRecord.getRecordKey() != null)
                    {
                        selectedRecordKeys += (listRecord.getRecordKey() + ",");
                    }
                    else
                    {
                        selectedRecordKeys += (listRecord.getRecordId() + ",");
                    }
                }
            }
        }
        
        if(selectedRecordKeys.endsWith(","))
        {
            selectedRecordKeys = selectedRecordKeys.substring(0, selectedRecordKeys.length() - 1);
        }
        
        return selectedRecordKeys;
    }

    /*
     * METHOD: ensureVisiblePosition
     */
    protected void ensureVisiblePosition(int position)
    {
        // -1 means no record matched; the position is an index into the data list and goes
        // straight to ListView.setSelection.
        if(position > -1 && _listView != null)
        {
            _listView.setSelection(position);
        }
    }
}
