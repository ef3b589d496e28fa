package com.brivania.java.android.ui.adaptor.holder;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;

import java.util.Iterator;

/**
 * @class AutoCompleteEditTextViewHolder
 * The holder for an auto complete edit text item in a list
 * 
 */
public class AutoCompleteEditTextViewHolder extends BaseTextEditHolder {
	
	/**
	 * Bump this value whenever the serialized shape of the holder changes, because the holder is
	 * Serializable.
	 */
	private static final long serialVersionUID = 1L;
	
	///////////////////////////////////////////////////////////////
	//  FIELDS
	///////////////////////////////////////////////////////////////
	
	/// widgets
	public AutoCompleteTextView _editText;	///< field may contain a text	
	///////////////////////////////////////////////////////////////
	//  METHODS
	///////////////////////////////////////////////////////////////
	
	/**
	 * Constructing an Holder for AutoCompleteEditTextViewHolder item
	 * @param formField  the field for this item holder
	 */
	public AutoCompleteEditTextViewHolder(FormField formField) {
		super(formField, R.layout.autocomplete_edit_text_view_list_item);
	}
	
	// inherits from BaseHolder
	@Override
	public void initView() {
		
		super.initView();
		
		////// set inital values
		
		// set error text
		this.setErrorText();
		
		// The suggestions are read from the field on every bind, so a recycled view always shows
		// the list for its current field.
		String[] servers = this._formField.getAutoTextValues();

		// The application context is used instead of an activity context, so the adapter holds no
		// reference to a screen.
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(OpenAirApplication.getAppContext(),
						android.R.layout.simple_dropdown_item_1line, servers);

		// super.initView() has already attached the text watcher and set the value before the
		// adapter is set here.
		this._editText.setAdapter(adapter);
	}
	
	/**
	 * We listen the change from parent class. So call the onChanged for all listeners
	 */
	@Override
	public void onChange() {
		// _listeners is a copy-on-write set, so a listener can add or remove listeners during this
		// loop without a ConcurrentModificationException.
		Iterator<BaseTextEditHolder.EditTextListener> iter = this._listeners.iterator();
		
		while (iter.hasNext()) {	// for all listener on this object
			BaseTextEditHolder.EditTextListener listener = iter.next();	// get the listener, 
			listener.onChange(this);	// and call callback function to notify change 
		}		
	}	

	@Override
	public EditText getEditText() {

        return this._editText;

    }

	@Override
	public void bindViews(View convertView) {
		super.bindViews(convertView);
	}
	
	@Override
	public void initEditText(View convertView) {
		// field edit text
		this._editText = (AutoCompleteTextView)convertView.findViewById(R.id.editText);
	}

	/**
	 * bindViews calls this right after initEditText, so _editText is already bound here.
	 */
	@Override
	public void setInputType() {
		// This string allow keyboard input for the text value
		this._editText.setInputType(InputType.TYPE_CLASS_TEXT);
		this._editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	}

	@Override
	public void detachViews() {
		super.detachViews();
		
		//////  reset all links
		
		this._editText = null;
	
	}

	
	/**
	 * The adapter uses this constant to decide which recycled views can be reused for this
	 * holder's layout.
	 */
	public int getItemViewType() {
		return OAAdapterFactory.ITEM_LIST_EDIT_AUTOCOMPLETE_TEXT_EDIT_VIEW;
	}

}
