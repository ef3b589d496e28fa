package com.brivania.java.android.ui.adaptor.holder;

import android.view.View;
import android.widget.TextView;

import com.brivania.java.android.R;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;

/**
 * @class SelectionTextTextViewHolder 
 * Holder for the holder including two text (secondary with term) (hidable if selection)
 * 
 */
public class SelectionTextTextViewHolder extends SelectionTextViewHolder {

	private static final long serialVersionUID = 1L;
	
	//////////////////////////////////////////////////////////////////
	// FIELDS
	/////////////////////////////////////////////////////////////////
	
	/// members
	private String _termSecondary; //!<secondary term

	/// widgets
	private TextView _bottomText;	//!< pointer to text to display
	
	//////////////////////////////////////////////////////////////////
	// METHODS
	/////////////////////////////////////////////////////////////////
	// initializers
	public SelectionTextTextViewHolder(FormField formField, String termSecondary, boolean isMultiSelection, boolean isSelected) {
		super(formField, isMultiSelection, isSelected);

		// set layout id due to this inherits to SelectionTextViewHolder
		this.setLayoutId(R.layout.string_list_record_item);
		
		this._termSecondary = termSecondary;
	}
	
	public void setTermSecondary(String termSecondary) {
		this._termSecondary = termSecondary;
	}

	@Override
	public void bindViews(View convertView) {
		super.bindViews(convertView);
		
		///// get references to the components
		this._bottomText = (TextView)convertView.findViewById(R.id.bottomtext);
	}
	
	@Override
	public void initView() {
		super.initView();
		
		if (this._bottomText != null) {
			this._bottomText.setText(this._termSecondary);
		}
	}

	@Override
	public int getItemViewType() {
		return OAAdapterFactory.ITEM_LIST_DIALOG_SELECTION_TEXT_TEXT;
	}
}
