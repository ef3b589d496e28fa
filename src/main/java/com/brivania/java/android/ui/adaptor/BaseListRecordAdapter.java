package com.brivania.java.android.ui.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brivania.java.android.form.FormFieldStatic;
import com.brivania.java.android.ui.list.BaseListRecord;

import java.util.ArrayList;

/**
 * Base array adapter to be used for lists with built-in support for multiple
 * selection and value formatting.
 */
public class BaseListRecordAdapter
    extends OABaseAdapter
    implements com.brivania.java.android.ui.adaptor.holder.SelectionTextViewHolder.SelectionListener
{
    /**
     * When set, a "None" row takes position 0 and the data starts at position 1.
     */
    protected boolean _allowNone;
    protected boolean _multiSelection;
    protected boolean _formatRecord;

    protected ListView _listView;
    protected ArrayList<? extends BaseListRecord> _data;
    protected LayoutInflater _inflater;

    /*
     * METHOD: Constructor
     */
    public BaseListRecordAdapter(Context context)
    {
        super(context);

        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _data = null;
        
        _multiSelection = false;
    }    

    /*
     * METHOD: setData
     */
    public void setData(ArrayList<? extends BaseListRecord> arrayOfData)
    {
        _data = arrayOfData;
    }
    
    /*
     * METHOD: setParentListView
     */
    public void setParentListView(ListView listView)
    {
        _listView = listView;
    }
    
    /*
     * METHOD: setMultiSelection
     */
    public void setMultiSelection(boolean multiSelection)
    {
        _multiSelection = multiSelection;
    }

    /*
     * METHOD: isMultiSelection
     */
    public boolean isMultiSelection()
    {
        return _multiSelection;
    }
    
    /*
     * METHOD: getCount
     */
    @Override
    public int getCount()
    {
        if(_data != null)
        {
            // For example, 3 records with a None row count as 4. With no data the count is 1 when
            // the None row is allowed, otherwise 0.
            return _data.size() + (_allowNone ? 1 : 0);
        }
        else
        {
            return _allowNone ? 1 : 0;
        }
    }

    /*
     * METHOD: getPositionInData
     */
    public int getPositionInData(int position)
    {
        // Inverse of the offset: with a None row, position 0 gives -1, which getView treats as the
        // None row.
        return _allowNone ? (position - 1) : position;
    }
    
    /*
     * METHOD: getItem
     */
    @Override
    public Object getItem(int position)
    {
        Object o = null;
        
        // Positions with no record give null instead of throwing. This includes the None row,
        // whose index is -1.
        try
        {
            if(_data != null)
            {
                o = _data.get(position - (_allowNone ? 1 : 0));
            }
        }
        catch(IndexOutOfBoundsException ex)
        {
        }
        
        return o;
    }
    
    /*
     * METHOD: getItemId
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    /*
     * METHOD: getView
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        String recordName = "";
        boolean recordIsSelected;

        BaseListRecord rec = null;

        /* get data object, if it exists */
        int positionInData = getPositionInData(position);
        
        // A negative index means the None row, so rec stays null.
        if(positionInData > -1)
        {
            rec = _data.get(positionInData);
        }

        if(rec != null)
        {
            if(_formatRecord)
            {
                /* Format multi line strings to display only first line as primary text (bold).
                 * If _formatRecord is set, assume that record value is a multi line string, 
                 * starting with primary text, followed by optional minor text.
                 */
                String[] parts = rec.getRecordValue().split("\\n");
                recordName += "<html>";

                for(int i = 0; i != parts.length; i++)
                {
                    if (i == 0)
                    {
                        recordName += "<b>";
                        recordName += parts[i];
                        recordName += "</b>";
                    }

                    if (i > 0)
                    {
                        recordName += parts[i];
                    }

                    if (i != (parts.length - 1))
                    {
                        recordName += "<br/>";
                    }
                }

                recordName += "</html>";
            }
            else
            {
                recordName = rec.getRecordValue();
            }

            recordIsSelected = rec.isSelected();
        }
        else
        {
            // The None row has an escaped label and counts as selected only while no record is
            // selected.
            recordName = "&lt;None&gt;";
            recordIsSelected = isNoneSelected();
        }

        /* Try to recycle the view with given position */
        if(convertView == null)
        {
            /* No recycling possible, create a new view plus appropriate view holder object */
            FormFieldStatic listField = new FormFieldStatic(position, recordName);

            // The holder registers this adapter as its selection listener. A recycled view must
            // carry this holder type as its tag, because the reuse branch casts getTag.
            com.brivania.java.android.ui.adaptor.holder.SelectionTextViewHolder rvh =
                new com.brivania.java.android.ui.adaptor.holder.SelectionTextViewHolder(listField,
                                                                                       isMultiSelection(),
                                                                                       recordIsSelected);
            if(_formatRecord)
            {
                rvh.setFormatRecord(true);
            }

            rvh.addSelectionListener(this);
            convertView = rvh.getPreparedAdapterView(convertView, _inflater, null);
        }
        else
        {
            /* Reuse existing view holder, but re-initialize its visual contents */
            com.brivania.java.android.ui.adaptor.holder.SelectionTextViewHolder rvh =
                (com.brivania.java.android.ui.adaptor.holder.SelectionTextViewHolder) convertView.getTag();

            // The holder may have shown another row, so every piece of per-position state is reset
            // here.
            rvh.getFormField().setDisplayName(recordName);
            // The field ID stores the list position, and onSelection reads it back to click that
            // row.
            rvh.setFieldID(position);
            rvh.setSelected(recordIsSelected);
            rvh.initView();
        }

        return convertView;
    }
    
    @Override
    public void onSelection(com.brivania.java.android.ui.adaptor.holder.SelectionTextViewHolder field, boolean isSelected)
    {
        // virtually tap on the item with code when the selection status changes,
        // only if the item actually has been selected or deselected
        int position = field.getFormField().getFieldID();
        boolean alreadySelected = field.isSelected();
        
        // The XOR holds only when the new state differs from the current one, so repeated reports
        // of the same state cause no click. The click goes through the ListView so its item-click
        // listener handles the change.
        if (_listView != null && (isSelected ^ alreadySelected) == true)
        {
            _listView.performItemClick(null/*view*/, position, 0/*id*/);
        }
    }
    
    /*
     * METHOD: getSelectedRecord
     */
    public BaseListRecord getSelectedRecord()
    {
        // Returns the first selected record, or null when none is selected.
        BaseListRecord selectedRecord = null;

        for(BaseListRecord record : _data)
        {
            if(record.isSelected() == true)
            {
                selectedRecord = record;
                break;
            }
        }

        return selectedRecord;
    }
    
    /*
     * METHOD: isNoneSelected
     */
    public boolean isNoneSelected()
    {
        // Also true when the data is empty.
        boolean isNoneSelected = true;

        for(BaseListRecord record : _data)
        {
            if(record.isSelected() == true)
            {
                isNoneSelected = false;
                break;
            }
        }

        return isNoneSelected;
    }

    /*
     * METHOD: setAllowNone
     */
    public void setAllowNone(boolean allowNone)
    {
        _allowNone = allowNone;
    }
    
    /*
     * METHOD: setFormatRecord
     */
    public void setFormatRecord(boolean formatRecord)
    {
        _formatRecord = formatRecord;
    }

    /*
     * METHOD: isAllowNone
     */
    public boolean isAllowNone()
    {
        return _allowNone;
    }
}
