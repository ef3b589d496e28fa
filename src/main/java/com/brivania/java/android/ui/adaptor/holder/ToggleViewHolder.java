/*
 * Shows a boolean form field as a label with a switch, and keeps the field's bool value in step
 * with the switch. The field, not the switch, holds the state: isChecked reads it and setChecked
 * writes it. bindViews registers this holder as the switch's change listener. initView sets the
 * switch from the field while _initializing is true, so its own setChecked call is not written
 * back to the field.
 */
package com.brivania.java.android.ui.adaptor.holder;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brivania.java.android.R;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;

public class ToggleViewHolder extends BaseHolder implements CompoundButton.OnCheckedChangeListener
{
    private static final long serialVersionUID = 1L;

    private TextView _leftText;
    private SwitchCompat _toggleButton;
    /**
     * True only while initView runs; it stops onCheckedChanged from writing to the field while the
     * switch is being set from it.
     */
    private boolean _initializing;

    public ToggleViewHolder(FormField formField)
    {
        super(formField, R.layout.edit_list_toggle_item);
    }

    public void setChecked(boolean value)
    {
        // Without a form field the value is dropped.
        if (_formField != null)
        {
            _formField.setBoolValue(value);
        }
    }

    public boolean isChecked()
    {
        boolean retValue = false;

        if (_formField != null)
        {
            // With no form field this reads as false.
            retValue = _formField.getBoolValue();
        }

        return retValue;
    }

    @Override
    public void bindViews(View view)
    {
        super.bindViews(view);

        _leftText = view.findViewById(R.id.lefttext);
        _toggleButton = view.findViewById(R.id.toggleButton);

        if (_toggleButton != null)
        {
            if (_formField != null)
            {
                _toggleButton.setEnabled(_formField.isEditable());
            }
            _toggleButton.setOnCheckedChangeListener(this);
        }
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean value)
    {
        // User changes reach the field through this path, but changes made inside initView do not.
        if (!_initializing)
        {
            setChecked(value);
        }
    }

    @Override
    public void initView()
    {
        super.initView();

        _initializing = true;

        _leftText.setText(_formField.getDisplayName());
        // Setting the switch triggers onCheckedChanged, which the _initializing flag makes a no-op
        // here.
        _toggleButton.setChecked(isChecked());
        _toggleButton.setEnabled(_formField.isEditable());

        _initializing = false;
    }

    @Override
    public void updateView()
    {
        initView();
    }

    @Override
    public String getValueText()
    {
        return isChecked() ? "yes" : "no";
    }

    public void toggle()
    {
        if (_toggleButton != null)
        {
            _toggleButton.toggle();
            // Writes the switch's new state straight to the field, in addition to the write the
            // change listener makes.
            _formField.setBoolValue(_toggleButton.isChecked());
        }
    }

    public int getItemViewType()
    {
        return OAAdapterFactory.ITEM_LIST_EDIT_TOGGLE;
    }

    public boolean isHolderEmpty()
    {
        return false;
    }

    public TextView getLeftText()
    {
        return _leftText;
    }

    public SwitchCompat getToggleButton()
    {
        return _toggleButton;
    }
}
