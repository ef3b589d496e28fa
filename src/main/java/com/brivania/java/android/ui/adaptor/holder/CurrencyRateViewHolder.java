package com.brivania.java.android.ui.adaptor.holder;

import android.view.View;
import android.widget.Button;

import com.brivania.java.android.R;
import com.brivania.java.android.form.FormFieldDouble;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;

/**
 * @class CurrencyRateViewHolder
 * The holder for a currency rate item with a refresh button in a list
 * 
 */
public class CurrencyRateViewHolder extends EditDoubleViewHolder implements View.OnClickListener {
    
    ///////////////////////////////////////////////////////////////
    //  FIELDS
    ///////////////////////////////////////////////////////////////

    // widgets
    protected Button _rateRefreshButton;  //!< pointer to the button to refresh text

    ///////////////////////////////////////////////////////////////
    //  METHODS
    ///////////////////////////////////////////////////////////////
    
    /**
     * Constructing an Holder for CurrencyRateViewHolder item
     * @param formField  the field for this item holder
     */
    public CurrencyRateViewHolder(FormFieldDouble formField) {
        super(formField);
        
        // This replaces the layout set by EditTextViewHolder. The view has not been inflated yet,
        // so the new layout is the one that getPreparedAdapterView uses.
        this._layoutId = R.layout.edit_text_view_list_item_with_button;
    }
    
    // inherits from BaseHolder
    @Override
    public void initView() {
        super.initView();
        
        ////// set inital values
        
        this._rateRefreshButton.setEnabled(!this._formField.isEditable());
        this._rateRefreshButton.setClickable(!this._formField.isEditable());
        
        this._editText.setEnabled(this._formField.isEditable());
    }
    
    @Override
    public void bindViews(View convertView) {
        super.bindViews(convertView);

        // refresh button
        this._rateRefreshButton = (Button)convertView.findViewById(R.id.currencyRateRefreshButton);
        // The holder is the click listener, so onClick handles only this button.
        if (this._rateRefreshButton != null) {
            this._rateRefreshButton.setOnClickListener(this);
        }
    }

    ///////////////////////////////////////////////////////////////
    //  CALL BACK
    ///////////////////////////////////////////////////////////////
    
    @Override
    public void onClick(View v) {
        // in this case there is only one button
        this._formField.onAction();
    }
    
    ///////////////////////////////////////////////////////////////
    //  VIEW SELECTION
    ///////////////////////////////////////////////////////////////
    
    @Override
    public int getItemViewType() {
        return OAAdapterFactory.ITEM_LIST_EDIT_CURRENCY_RATE_EDIT_VIEW;
    }
}
