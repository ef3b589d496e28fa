/*
 * Stores and reads a text value through the bound form field. An optional ValueDescriptionProvider
 * can replace the raw value with the text shown. updateHolder(String) writes into the field, and
 * getValueText reads back through getTextValue.
 */
package com.brivania.java.android.ui.adaptor.holder;

import com.brivania.java.android.form.FormField;

/**
 * @class BaseTextHolder
 * Basic holder for normal data (not editable)
 * 
 */
public class BaseTextHolder extends BaseHolder {

    private static final long serialVersionUID = 1L;
    
    protected ValueDescriptionProvider _valueDescriptionProvider = null;

    protected String _textValue;
    
    protected BaseTextHolder(FormField formField, int layout) {
        super(formField, layout);
    }
    
    public void setValueDescriptionProvider(ValueDescriptionProvider valueDescriptionProvider) {
        this._valueDescriptionProvider = valueDescriptionProvider;
    }

    
    public void setTextValue(String textValue) {
        if (this._formField != null) {
            this._formField.setTextValue(textValue);
        }
    }
    
    /**
     * With no field, the result is null unless a provider is set. When a provider is set, it is
     * always called, even with a null field and a null raw value, and its answer is returned in
     * place of the raw value.
     */
    public String getTextValue() {
        String retValue=null;
        
        if (this._formField != null) {
            retValue = this._formField.getTextValue();
        }
       
        if (this._valueDescriptionProvider != null) {
            retValue = this._valueDescriptionProvider.getValueDescription(this._formField, retValue);
        }
        
        return retValue;
    }

    public String getValueText() {
        return this.getTextValue();
    }
    
    @Override
    public void updateHolder(String textValue) {
        this.setTextValue(textValue);
    }

    @Override
    public void updateView() {
    }
}
