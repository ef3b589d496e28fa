/*
 * An edit-text row that strips leading and trailing whitespace from the entered text when the
 * field loses focus; everything else comes from EditTextViewHolder. The parent's initEditText runs
 * first, so _editText is set up before the focus listener is attached.
 */
package com.brivania.java.android.ui.adaptor.holder;

import android.view.View;

import com.brivania.java.android.form.FormField;

public class TrimEditTextViewHolder extends EditTextViewHolder
{
    private static final long serialVersionUID = 1L;

    public TrimEditTextViewHolder(FormField formField)
    {
        super(formField);
    }

    @Override
    public void initEditText(View view)
    {
        super.initEditText(view);

        if (_editText != null)
        {
            // This replaces any focus listener set on the view earlier.
            _editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // tracks whether user is no longer editing the field
                    if (!hasFocus)
                    {
                        // trims white space from field
                        _editText.setText(_editText.getText().toString().trim());
                    }
                }
            });
        }

    }
}
