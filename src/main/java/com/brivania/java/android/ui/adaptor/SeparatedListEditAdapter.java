/*
 * Reports the edit view type count, matching the type values OAListEditAdapter rows return, so
 * each edit row type has its own recycle pool.
 */
package com.brivania.java.android.ui.adaptor;

import android.content.Context;

public class SeparatedListEditAdapter extends BaseSeparatedListAdapter {
	public SeparatedListEditAdapter(Context context, int headerId) {
		super(context, headerId);
	}

	@Override
	public int getViewTypeCount() {
		return OAAdapterFactory.ITEM_LIST_EDIT_TYPE_COUNT;
	}
}
