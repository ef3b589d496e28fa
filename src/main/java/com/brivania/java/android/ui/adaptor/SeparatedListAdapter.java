/*
 * Reports the data-list view type count from OAAdapterFactory, so the base adapter offers ListView
 * a recycle pool per list row type.
 */
package com.brivania.java.android.ui.adaptor;

import android.content.Context;

public class SeparatedListAdapter extends BaseSeparatedListAdapter {
	public SeparatedListAdapter(Context context, int headerId) {
		super(context, headerId);
	}

	@Override
	public int getViewTypeCount(){
	   return OAAdapterFactory.ITEM_LIST_TYPE_COUNT;
	}
}
