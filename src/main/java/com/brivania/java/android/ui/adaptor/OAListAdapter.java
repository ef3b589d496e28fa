/*
 * Base adapter for data lists that always shows at least one row: when the subclass's getDataCount
 * reports no data, a single row carrying an empty-list message is served instead. The message
 * defaults to "Empty list" and can be built from a filter status and an entity name.
 */
package com.brivania.java.android.ui.adaptor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class OAListAdapter extends OABaseAdapter {

	private String _emptyMessage = "Empty list";
	
	public OAListAdapter(Context context, int filterStatus, String entityName) {
		super(context);

		updateEmptyMessage(filterStatus, entityName);
	}

	public OAListAdapter(Context context) {
		super(context);
	}
	
	@Override
	public int getViewTypeCount(){
	   return OAAdapterFactory.ITEM_LIST_TYPE_COUNT;
	}

	/**
	 * An empty data set still reports one row, so the empty message has a position to be drawn in.
	 */
	@Override
	public int getCount() {
		int count = getDataCount();
		if (count == 0)
			count = 1; // one row for the empty-list message
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType (int position) {
		
		// Position 0 is the empty row only when there is no data; every other row falls back to
		// ITEM_TYPE_UNKNOWN unless a subclass overrides this.
		return getDataCount() == 0 && position == 0 ? OAAdapterFactory.ITEM_TYPE_EMPTY : super.getItemViewType(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		switch (getItemViewType(position)) {
			case OAAdapterFactory.ITEM_TYPE_EMPTY:
				// A recycled empty row is returned as it is, without setting its message again.
				if (convertView == null) {
					String errmsg = "Empty list.";
					if (getEmptyLabelText().length() > 0)
						errmsg = getEmptyLabelText();
					convertView = OAAdapterFactory.getEmptyListItemView(errmsg, parent.getMeasuredHeight());
				}
				break;
		} 
		
		return convertView;
	}

	/**
	 * Return the number of items contained in the data (might differ from getCount() since list contains some extra items like empty ones)
	 * @return Integer with the number of items
	 */
	public abstract int getDataCount(); 
	
	
	public void setEmptyLabelText(String str) {
		_emptyMessage = str;
	}
	
	public String getEmptyLabelText() {
		return _emptyMessage;
	}
	/**
	 * Example: filterStatus 4 with entityName "timesheets" gives "No rejected timesheets."; a
	 * status other than 2, 4, 8 or 16 adds no word, giving "No timesheets.".
	 */
	protected void updateEmptyMessage(int filterStatus, String entityName) {
		StringBuffer sb = new StringBuffer();
		sb.append("No ");
		switch (filterStatus) {
			case 2:
				sb.append("open ");
				break;
			case 4:
				sb.append("rejected ");
				break;
			case 8:
				sb.append("submitted ");
				break;
			case 16:
				sb.append("approved ");
				break;
		}
		sb.append(entityName);
		sb.append(".");

		setEmptyLabelText(sb.toString());
	}
}
