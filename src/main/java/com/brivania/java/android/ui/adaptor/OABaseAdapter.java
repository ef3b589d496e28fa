/*
 * Shared base for the app's list adapters: its constructor makes sure the row factory is
 * initialized from a non-null Context, and it holds a header, a secondary header and a visibility
 * flag that callers set and read. Its view defaults (one view type, unknown type, recycled view
 * returned unchanged) are overridden by the list and edit subclasses.
 */
package com.brivania.java.android.ui.adaptor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class OABaseAdapter extends BaseAdapter {

	protected String _header = null;
	protected String _headerSecondary = null;
	protected boolean _visible = true;

	public OABaseAdapter(Context context) {
		super();
		
		if (context != null)
			OAAdapterFactory.InitFactory(context);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	public int getItemViewType (int position) {
		return OAAdapterFactory.ITEM_TYPE_UNKNOWN;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	public String getHeader() {
		return _header;
	}

	public void setHeader(String value) {
		_header = value;
	}

	public String getHeaderSecondary() {
		return _headerSecondary;
	}

	public void setHeaderSecondary(String value) {
		_headerSecondary = value;
	}

	public void setVisible(boolean value) {
		_visible = value;
	}

	public boolean isVisible() {
		return _visible;
	}

	/**
	 * Returns the header, so this is null until setHeader is called with a value.
	 */
	public String toString() {
		return _header;
	}
}
