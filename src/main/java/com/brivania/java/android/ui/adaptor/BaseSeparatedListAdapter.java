/*
 * Merges several section adapters into one list in which each section shows a header row followed
 * by that section's rows. A flat position is resolved by walking the sections in the order they
 * were added and subtracting each section's size (its count plus one for the header) until the
 * position falls inside one. getItem, getItemViewType, isEnabled and getView all repeat this walk,
 * and getView draws header rows through _adapters. addSection and removeSection keep the three
 * collections in step, so they need a matching header, adapter and id. The field-position lookups
 * count only OAListEditAdapter sections.
 */
package com.brivania.java.android.ui.adaptor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brivania.java.android.R;
import com.brivania.java.android.form.FormField;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Utility class that implements a separated list adapter.
 */
abstract class BaseSeparatedListAdapter
	extends OAListAdapter
{
    /**
     * Set to true in the constructor; getView uses it to show the header's
     * list_header_subheader_layout, or to make it INVISIBLE so the row keeps its space.
     */
    protected boolean _showSecondaryHeader;
    /**
     * Id of the TextView inside a header row that receives the section's secondary header text; it
     * stays 0 until setHeaderSecondaryViewId is called.
     */
    protected int _headerSecondaryViewId;

	/**
	 * Maps header text to section adapter in insertion order, and this order sets the row order
	 * for every position walk. Adding a header that already exists replaces its adapter here.
	 */
	public final Map<String, OABaseAdapter> sections = new LinkedHashMap<String, OABaseAdapter>();
	/**
	 * Maps a caller-chosen id to its adapter; only isSection and removeSection read or change it.
	 */
	public final Map<Integer, OABaseAdapter> sectionsById = new HashMap<Integer, OABaseAdapter>();
	/**
	 * Section adapters in the order they were added, held as the data of an ArrayAdapter so its
	 * getView can draw each section's header row; getDataCount and getView also iterate this list.
	 */
	public final ArrayAdapter<OABaseAdapter> _adapters;

    /*
     * METHOD: Constructor
     */
    public BaseSeparatedListAdapter(Context context, int subheaderLayoutId)
	{
		super(context, 0, "data");

        _showSecondaryHeader = true;

		// ArrayAdapter inflates subheaderLayoutId for each header row and writes the item's
		// toString() into the list_header_title TextView.
		_adapters = new ArrayAdapter<OABaseAdapter>(
		                                            context,
		                                            subheaderLayoutId,
		                                            R.id.list_header_title);
	}

    /*
     * METHOD: setHeaderSecondaryViewId
     */
    public void setHeaderSecondaryViewId(int id)
    {
        _headerSecondaryViewId = id;
    }

    /*
     * METHOD: getHeaderSecondaryViewId
     */
    public int getHeaderSecondaryViewId()
    {
        return _headerSecondaryViewId;
    }

    /*
     * METHOD: showSecondaryHeader
     */
    public void showSecondaryHeader(boolean state) 
    {
        _showSecondaryHeader = state;
    }

    /*
     * METHOD: isShowSecondaryHeader
     */
    public boolean isShowSecondaryHeader()
    {
        return _showSecondaryHeader;
    }

	/*
	 * METHOD: addSection
	 */
	public void addSection(
	                       String header,
	                       String headerSecondary,
	                       OABaseAdapter adapter,
	                       int adapterId)
	{
		// A duplicate header overwrites the earlier entry here, while _adapters below still gets a
		// second entry.
		sections.put(header, adapter);

        // the header of the section becomes the header of the adaptor
		adapter.setHeader(header);
        adapter.setHeaderSecondary(headerSecondary);
		_adapters.add(adapter);

		sectionsById.put(adapterId, adapter);
	}
	
	/*
	 * METHOD: addSection
	 */
	public void addSection(String header, 
	                       OABaseAdapter adapter, 
	                       int adapterId)
	{
		// Passing null for the secondary header makes getView leave the secondary TextView
		// untouched.
		addSection(header, null, adapter, adapterId);
	}
	
	/*
	 * METHOD: isSection
	 */
	public boolean isSection(int position)
	{
		// Looks the value up among the adapterId keys given to addSection; list row positions play
		// no part.
		return sectionsById.containsKey(position);
	}

	/*
	 * METHOD: removeSection
	 */
	public void removeSection(
	                          String header,
	                          OABaseAdapter adapter,
	                          int adapterId)
	{
		// Header, adapter and id have to be the ones used in addSection, or the three collections
		// fall out of step.
		sections.remove(header);
		_adapters.remove(adapter);
		sectionsById.remove(adapterId);
	}

	/*
	 * METHOD: getItem
	 */
	@Override
	public Object getItem(int thisPosition)
	{
		// Example with section A of 2 rows and B of 3: position 0 gives "A", 2 gives A's item 1, 3
		// gives "B", and 5 becomes 2 after subtracting A's size 3, giving B's item 1. Header rows
		// return the header String, and a position past the end returns null.
		Iterator<String> sectionHeaderIterator = sections.keySet().iterator();
		Object item = null;

		while(sectionHeaderIterator.hasNext())
		{
			item = sectionHeaderIterator.next();
			Adapter adapter = sections.get(item);

			// Plus one for the section's own header row. Invisible sections are included here,
			// unlike in getDataCount.
			int size = adapter.getCount() + 1;

			if(thisPosition == 0)
			{
				return item;
			}
			else if(thisPosition < size)
			{
				item = adapter.getItem(thisPosition - 1);

				return item;
			}
			else
			{
				thisPosition -= size;
			}
		}

		return null;
	}

	/*
	 * METHOD: getVisibleItem
	 */
	public Object getVisibleItem(int thisPosition)
	{
		// Same walk as getItem, except that rows of an OAListEditAdapter section are resolved
		// through its getVisibleItem.
		Iterator<String> sectionHeaderIterator = sections.keySet().iterator();
		Object item = null;

		while(sectionHeaderIterator.hasNext())
		{
			item = sectionHeaderIterator.next();
			Adapter adapter = sections.get(item);
			OAListEditAdapter editAdapter = null;

			if(adapter instanceof OAListEditAdapter)
			{
				editAdapter = (OAListEditAdapter) adapter;
			}

			int size;

			if(editAdapter != null)
			{
				size = editAdapter.getCount() + 1;
			}
			else
			{
				size = adapter.getCount() + 1;
			}

			if(thisPosition == 0)
			{
				return item;
			}
			else if(thisPosition < size)
			{
				if(editAdapter != null)
				{
					item = editAdapter.getVisibleItem(thisPosition - 1);
				}
				else
				{
					item = adapter.getItem(thisPosition - 1);
				}

				return item;
			}
			else
			{
				thisPosition -= size;
			}
		}

		return null;
	}

	/*
	 * METHOD: refresh
	 */
	public void refresh()
	{
		// Only sections and _adapters are emptied; sectionsById keeps its ids, so isSection still
		// answers for them until removeSection is called.
		sections.clear();
		_adapters.clear();
	}

	/*
	 * METHOD: getDataCount
	 */
	@Override
	public int getDataCount()
	{
		// Adds count plus one header row for each visible section only, so hidden sections
		// contribute no rows.
		int count = 0;

		for(int i = 0; i < _adapters.getCount(); i++)
		{
			OABaseAdapter adapter = _adapters.getItem(i);

			if(adapter.isVisible())
			{
				/* Add 1 to compensate for section header */
				count += adapter.getCount() + 1;
			}
		}

		return count;
	}

    /*
     * METHOD: getItemViewType
     */
    @Override
    public int getItemViewType(int thisPosition)
    {
        // Stays the result when the position lies past the last section.
        int type = OAAdapterFactory.ITEM_TYPE_UNKNOWN;

        // With no sections, position 0 is reported as ITEM_TYPE_EMPTY so that getView falls back
        // to the base implementation for a placeholder row.
        if(_adapters.getCount() > 0)
        {
            Iterator<String> sectionHeaderIterator = sections.keySet().iterator();

            while(sectionHeaderIterator.hasNext())
            {
                Object item = sectionHeaderIterator.next();
                Adapter adapter = sections.get(item);

                int size = adapter.getCount() + 1;

                if(thisPosition == 0)
                {
                    /* Header layout type */
                    type = OAAdapterFactory.ITEM_LIST_TYPE_SECTION_HEADER;
                    break;
                }
                else if(thisPosition < size)
                {
                    /* Placeholder for default type (dynamic) */
                    type = adapter.getItemViewType(thisPosition - 1);
                    break;
                }
                else
                {
                    thisPosition -= size;
                }
            }
        }
        else if(thisPosition == 0)
        {
            /* Dummy header layout type */
            type = OAAdapterFactory.ITEM_TYPE_EMPTY;
        }

        return type;
    }

	/*
	 * METHOD: isEnabled
	 */
	@Override
	public boolean isEnabled(int thisPosition)
	{
		// Header rows report false and item rows take their section adapter's isEnabled. Only
		// sections that implement ListAdapter are checked; the others just have their size
		// subtracted.
		boolean isEnabled = true;

		if(_adapters.getCount() > 0)
		{
			Iterator<String> sectionHeaderIterator = sections.keySet().iterator();

			while(sectionHeaderIterator.hasNext())
			{
				Object item = sectionHeaderIterator.next();
				Adapter adapter = sections.get(item);

				int size = adapter.getCount() + 1;

				if(adapter instanceof ListAdapter)
				{
					if(thisPosition == 0)
					{
						isEnabled = false;
						break;
					}
					else if(thisPosition < size)
					{
						isEnabled = ((ListAdapter) adapter).isEnabled(thisPosition - 1);
						break;
					}
				}
			    
				thisPosition -= size;
			}
		}
		else if(thisPosition == 0)
		{
			// With no sections, the placeholder row at position 0 is not clickable.
			isEnabled = false;
		}

		return isEnabled;
	}

	/*
	 * METHOD: getView
	 */
	@Override
	public View getView(int thisPosition, 
	                    View convertView, 
	                    ViewGroup parent)
	{
		// The type chooses between the base placeholder view and the section walk below.
		int type = getItemViewType(thisPosition);
		OABaseAdapter adapter = null;
		View view = convertView;
		
		switch(type)
		{
			case OAAdapterFactory.ITEM_TYPE_EMPTY:
				/* Call default implementation offered by BaseAdapter for empty implementation of list-header */
				view = super.getView(thisPosition, convertView, parent);
				break;

			default:
				if(_adapters.getCount() > 0)
				{
					// Unlike getItem, this walk goes through _adapters and skips invisible
					// sections, which matches the row count from getDataCount.
					for(int i = 0; i < _adapters.getCount(); i++)
					{
						adapter = _adapters.getItem(i);

				        if(adapter.isVisible())
				        {
				            int size = adapter.getCount() + 1;
    
				            if(thisPosition == 0)
				            {
				                /* Use basic array adapter for list-header entry */
				                view = _adapters.getView(i, convertView, parent);

			                    // Header rows come from _adapters at index i; the sub-header
			                    // layout is then shown or hidden according to showSecondaryHeader.
			                    View layout = view.findViewById(R.id.list_header_subheader_layout);

			                    if(layout != null)
			                    {
			                        layout.setVisibility(isShowSecondaryHeader() ? View.VISIBLE : View.INVISIBLE);
			                    }

			                    // Secondary text is written only when the section has one and the
			                    // header layout holds a view with getHeaderSecondaryViewId().
			                    if(adapter.getHeaderSecondary() != null)
			                    {
			                        TextView view2 = (TextView) view.findViewById(getHeaderSecondaryViewId());

			                        if(view2 != null)
			                        {
			                            view2.setText(adapter.getHeaderSecondary());
			                        }
			                    }

				                break;
				            }
				            else if(thisPosition < size)
				            {
				                /* Either pick existing view holder or create a new one */
				                view = adapter.getView(thisPosition - 1, convertView, parent);
				                break;
				            }
				            else
				            {
				                thisPosition -= size;
				            }
				        }
					}
				}

				break;
			}

		// If the position lies beyond every visible section, the convertView passed in is returned
		// unchanged.
		return view;
	}

	/*
	 * METHOD: getItemId
	 */
	@Override
	public long getItemId(int thisPosition)
	{
		return thisPosition;
	}

	
	public int getVisiblePositionForItem(FormField item)
	{
	    return 0;
	}

    public FormField getTopFieldFrom(final Vector<FormField> items)
    {
        FormField topField = null;
        int nLocalPos = -1;
        // Asks each OAListEditAdapter section, in section order, and returns the first non-null
        // field; other sections are skipped, and null comes back when none yields a field.
        Iterator<OABaseAdapter> adapterIt = sections.values().iterator();
        while (nLocalPos == -1 && adapterIt.hasNext())
        {
            OABaseAdapter adap = adapterIt.next();
            OAListEditAdapter adapter = null;
            if (adap instanceof OAListEditAdapter)
                adapter = (OAListEditAdapter)adap;
                
            if (adapter == null)
                continue;
            
            topField = adapter.getTopFieldFrom(items);
            
            if (topField != null)
                break;
        }
        
        return topField;
    }
    
	
	/**
	 * Get the list position of a given field, or -1 if no section
	 * contains it.
	 * 
	 * @param field
	 *            Field for which list position is looked up.
	 */
	public int getVisiblePositionForFormField(final FormField field)
	{
		// Adds count plus one header for each OAListEditAdapter section searched before the match,
		// then the local position plus one. Example: A has 4 rows without the field and B holds it
		// at local 2, so 4+1 then 2+1 gives 8: header A at 0, A rows 1 to 4, header B at 5 and B
		// row 2 at 8. Sections of other types add nothing to the offset.
		int nRetPosition = 0;
		int nLocalPos = -1;
		Iterator<OABaseAdapter> adapterIt = sections.values().iterator();
		while ((nLocalPos == -1) && adapterIt.hasNext())
		{
			OABaseAdapter adap = adapterIt.next();
			OAListEditAdapter recEditAdap = null;
			
			if (adap instanceof OAListEditAdapter)
			{
				recEditAdap = (OAListEditAdapter) adap;
			}

			if (recEditAdap != null)
			{
				nLocalPos = recEditAdap.getVisiblePositionForFormField(field);
				if (nLocalPos != -1)
				{
				    nRetPosition += nLocalPos;
				}
				else
				{
				    nRetPosition += recEditAdap.getCount();
				}

				/* Add 1 to compensate for section header */
				nRetPosition++;
			}
		}

		// No section found the field, so the partial sum is discarded.
		if(nLocalPos == -1)
		{		    
			nRetPosition = -1;
		}
		
		return nRetPosition;
	}
	
	public int getPositionOfFirstField(Vector<FormField> items){
		// Same offset arithmetic as getVisiblePositionForFormField, using each OAListEditAdapter
		// section's getPositionOfFirstField result.
		int nRetPosition = 0;
		int nLocalPos = -1;
		Iterator<OABaseAdapter> adapterIt = sections.values().iterator();
		while ((nLocalPos == -1) && adapterIt.hasNext())
		{
			OABaseAdapter adap = adapterIt.next();
			OAListEditAdapter recEditAdap = null;
			if (adap instanceof OAListEditAdapter)
			{
				recEditAdap = (OAListEditAdapter) adap;
			}
			if (recEditAdap != null)
			{
				nLocalPos = recEditAdap.getPositionOfFirstField(items);
				if (nLocalPos != -1)
				{
					nRetPosition += nLocalPos;
				}
				else
				{
					nRetPosition += recEditAdap.getCount();
				}
				/* Add 1 to compensate for section header */
				nRetPosition++;
			}
		}
		if(nLocalPos == -1)
		{		    
			nRetPosition = -1;
		}
		
		return nRetPosition;
	}
}
