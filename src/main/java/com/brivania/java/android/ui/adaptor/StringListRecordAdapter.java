/*
 * Renders each list row from a StringListRecord, optionally preceded by a "<None>" row, showing a
 * value, a secondary string and a selection state. New rows get a fresh
 * SelectionTextTextViewHolder, while recycled rows reuse the holder stored in the view's tag.
 */
package com.brivania.java.android.ui.adaptor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brivania.java.android.form.FormFieldStatic;
import com.brivania.java.android.ui.adaptor.holder.SelectionTextTextViewHolder;
import com.brivania.java.android.ui.list.StringListRecord;

public class StringListRecordAdapter extends ListRecordAdapter {

	public StringListRecordAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SelectionTextTextViewHolder holder;
		StringListRecord rec = null;
		String firstString;
		String secondString = "";
		boolean selected;

		int positionInData = position;
		// With the None row shown first, adapter position 0 maps to -1 (no record) and position 3
		// reads data index 2.
		if (_allowNone)
			positionInData--; //"None" position
		
		if (positionInData > -1) 
			rec = (StringListRecord)_data.get(positionInData);

		int selectedRecordId = getSelectedRecordId();
		
		if (rec != null) {
			firstString = rec.getRecordValue();
			secondString = rec.getRecordString();
			selected = rec.isSelected();
		}
		else {
			firstString = "<None>"; //string for option "None"
			// None is selected when no positive record id is selected.
			selected = selectedRecordId <= 0;
		}

		if(convertView==null) {
			FormFieldStatic listField = new FormFieldStatic(position, firstString);
			holder = new SelectionTextTextViewHolder(listField, secondString, false, selected);
			holder.addSelectionListener(this);
			convertView = holder.getPreparedAdapterView(convertView, _inflater, null);
		}
		else {
			// A recycled view may have shown another row, so every displayed field is overwritten
			// before initView.
			holder = (SelectionTextTextViewHolder) convertView.getTag();
			holder.getFormField().setDisplayName(firstString);
			holder.setTermSecondary(secondString);
			// The field id is the adapter position, not the data index.
			holder.setFieldID(position);
			holder.setSelected(selected);
			holder.initView();
		}
		return convertView;
	}
}
