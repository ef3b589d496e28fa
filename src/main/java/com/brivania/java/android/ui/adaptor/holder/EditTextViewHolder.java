package com.brivania.java.android.ui.adaptor.holder;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brivania.java.android.R;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;

import java.util.Iterator;

/**
 * @class EditTextViewHolder
 * The holder for item used for EditTextViewHolder item in a list
 * 
 */
public class EditTextViewHolder extends BaseTextEditHolder {
	
	/**
	 * Bump this value whenever the serialized shape of the holder changes, because the holder is
	 * Serializable.
	 */
	private static final long serialVersionUID = 1L;
	
	///////////////////////////////////////////////////////////////
	//  FIELDS
	///////////////////////////////////////////////////////////////
	
	/// widgets
	public EditText _editText;	///< field may contain a text	
	
	
	///////////////////////////////////////////////////////////////
	//  METHODS
	///////////////////////////////////////////////////////////////
	
	/**
	 * Constructing an Holder for EditTextViewHolder item
	 * @param formField  the field for this item holder
	 */
	public EditTextViewHolder(FormField formField) {
		super(formField, R.layout.edit_text_view_list_item);
	}
	
	public int getItemViewType() {
		return OAAdapterFactory.ITEM_LIST_EDIT_TEXT_EDIT_VIEW;
	}	
	
	// inherits from BaseHolder
	@Override
	public void initView() {
		
		super.initView();
		
		////// set inital values
		
		// set error text
		this.setErrorText();
	}
	
	@Override
	public void bindViews(View convertView) {
		super.bindViews(convertView);
	}
	
	@Override
	public void initEditText(View convertView) {

		// field edit text
		this._editText = (EditText)convertView.findViewById(R.id.editText);

		///// configure property number of lines
		this._editText.setLines(1);
	}

	@Override
	public void setInputType() {
		
		////// configure input method
		// This string allow keyboard input for the text value
		this._editText.setInputType(InputType.TYPE_CLASS_TEXT);
    	this._editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    	
    	///// configure property separate line
    	
    	this._editText.setSingleLine(true);
    	
    	// This runs last so that, for password fields, its input type and IME options replace the
    	// plain text settings set above.
    	setPasswordFieldType();
	}
	
	@Override
	public void detachViews() {

		super.detachViews();
		
		//////  reset all links
		
		this._editText = null;
	
	}

	///////////////////////////////////////////////////////////////
    //  CALLBACK
    ///////////////////////////////////////////////////////////////
	
	/**
	 * We listen the change from parent class. So call the onChanged for all listeners
	 */
	@Override
	public void onChange() {
        Iterator<EditTextListener> iter = this._listeners.iterator();
        
        while (iter.hasNext()) {	// for all listener on this object
        	EditTextListener listener = iter.next();	// get the listener, 
            listener.onChange(this);	// and call callback function to notify change 
        }        
    }

	@Override
	public EditText getEditText() {

        return this._editText;

    }
	
	public void setValueText(String value) {
        
        // The watcher is already attached at this point, so this setText also updates the form
        // field and notifies the listeners.
        this._editText.setText(value);
       
    }
	
	private void setPasswordFieldType() {
		if(_formField != null && _formField.getFieldPasswordType()) {
			_editText.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			// The password variation is combined with the text class; a transformation method
			// alone would not change the keyboard.
			_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			_editText
					.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		}
	}

	@Override
	public void updateView() {
		// updateView runs the full initView, which replaces the watcher and sets the hint, the
		// value and the error again.
		this.initView();
	}
}
