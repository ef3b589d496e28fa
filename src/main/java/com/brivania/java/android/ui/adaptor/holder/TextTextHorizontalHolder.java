/*
 * Shows a form field as one row, with its label on the left and its value text on the right.
 * bindViews finds both text views. initView then fills the label, appending a coloured asterisk
 * for required fields, and fills the value from getValueText, greying it for fields that cannot be
 * edited.
 */
package com.brivania.java.android.ui.adaptor.holder;

import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;

public class TextTextHorizontalHolder extends BaseTextHolder
{
    private static final long serialVersionUID = 1L;
    protected TextView _leftText;
    protected TextView _rightText;

    public TextTextHorizontalHolder(FormField formField)
    {
        super(formField, R.layout.edit_list_view_item);
    }

    @Override
    public void bindViews(View view)
    {
        super.bindViews(view);
        _leftText = view.findViewById(R.id.lefttext);
        _rightText = view.findViewById(R.id.righttext);
    }

    @Override
    public void initView()
    {
        super.initView();
        setLeftText();
        setRightText();
    }

    protected void setLeftText()
    {
        if (_leftText != null && _formField != null)
        {
            if (_formField.isRequired())
            {
                // BufferType.SPANNABLE makes the stored text spannable so the cast below can
                // attach a span.
                _leftText.setText(_formField.getDisplayName() + " *", TextView.BufferType.SPANNABLE);
                try
                {
                    Spannable spannableText = (Spannable) _leftText.getText();
                    // The span covers only the asterisk. For the display name "Name", the text is
                    // "Name *" of length 6, so the span runs from 5 to 6.
                    spannableText.setSpan(new ForegroundColorSpan(0xffff0000), _formField.getDisplayName().length() + 1, _leftText.length(), 0);
                }
                catch (ClassCastException e)
                {
                    // ok
                }
            }
            else
            {
                _leftText.setText(_formField.getDisplayName());
            }
        }
    }

    protected void setRightText()
    {
        // Unlike setLeftText, this does not check for null, so bindViews must have found
        // R.id.righttext before this runs.
        _rightText.setText(getValueText());
        if (_formField != null && !_formField.isEditable())
        {
            // Non-editable values use the dark_grey colour resource; editable ones keep the text
            // view's current colour.
            _rightText.setTextColor(OpenAirApplication.getInstance().getResources().getColor(R.color.dark_grey));
        }
    }

    public int getItemViewType()
    {
        return OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL;
    }

    public TextView getLeftText()
    {
        return _leftText;
    }

    public TextView getRightText()
    {
        return _rightText;
    }
}
