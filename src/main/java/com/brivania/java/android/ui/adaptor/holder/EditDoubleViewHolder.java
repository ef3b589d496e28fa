/*
 * Edits a decimal field in a single-line text box. The inherited bindViews calls initEditText,
 * which finds the widget and enables it with a digit filter. bindViews then calls setInputType,
 * which requests a signed decimal number keyboard. Typed text reaches the field through the
 * inherited watcher, and updateHolder(String) writes text straight into the field.
 */
package com.brivania.java.android.ui.adaptor.holder;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.brivania.java.android.form.FormFieldDouble;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;

/**
 * @class EditDoubleViewHolder
 * The holder for item which can edit double values
 * 
 */
public class EditDoubleViewHolder extends EditTextViewHolder {

    private static final long serialVersionUID = 1L;
    
    ///////////////////////////////////////////////////////////////
    //  METHODS
    ///////////////////////////////////////////////////////////////
    
    /**
     * Constructing an Holder for EditDoubleViewHolder item
     * @param formField  the field for this item
     */
    public EditDoubleViewHolder(FormFieldDouble formField) {
        super(formField);

    }
    
    @Override
    public void bindViews(View convertView) {
        super.bindViews(convertView);
    }
    
    @Override
    public void initEditText(View convertView) {
        
        // The parent call must come first because it assigns _editText, which the following lines
        // use.
        super.initEditText(convertView);

        ///// configure property number of lines
        this._editText.setLines(1);
        
        ////// enable
        this.enableEditText(true);   
        
    }
    
    @Override
    public void setInputType() {
        
        ////// configure input method
        // This string allow keyboard input for the numeric value
        this._editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // The keyboard's action key moves on to the next field instead of finishing input.
        this._editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        
    }

    public void enableEditText(boolean enable) {

        if (this._editText != null) {

            if (enable) {

                this._editText.setFocusable(true);
                this._editText.setEnabled(true);
                this._editText.setCursorVisible(true);
                // Only digits, dot, comma and minus are accepted as typed characters, so both
                // decimal separators can be entered.
                this._editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));

            } else {
                // Disabling also removes the key listener and hides the cursor, so no characters
                // can be typed.
                this._editText.setFocusable(false);
                this._editText.setEnabled(false);
                this._editText.setCursorVisible(false);

                this._editText.setKeyListener(null);

            }
        }
    }
    
    @Override
    public int getItemViewType() {
        return OAAdapterFactory.ITEM_LIST_EDIT_DOUBLE_EDIT_VIEW;
    }
    
    /**
     * Stores the text in the field directly, without the description provider or a view refresh;
     * the field is left unchanged when none is bound.
     */
    @Override
    public void updateHolder(String textValue) {
        if (this._formField != null) {
            this._formField.setTextValue(textValue);
        }        
    }
}
