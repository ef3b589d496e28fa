/*
 * Shows a form field as a label stacked above its value. bindViews finds the top and bottom text
 * views. initView writes the label through setTopText, which appends a coloured asterisk for
 * required fields, then writes getValueText below it and greys it when the field cannot be edited.
 * updateView simply reruns initView.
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

public class TextTextVerticalHolder extends BaseTextHolder
{
    private static final long serialVersionUID = 1L;
    public TextView _topText, _bottomText;

    public TextTextVerticalHolder(FormField formField)
    {
        super(formField, R.layout.edit_list_text_view_item);
    }

    @Override
    public void bindViews(View view)
    {
        super.bindViews(view);

        _topText = view.findViewById(R.id.toptext);
        _bottomText = view.findViewById(R.id.bottomtext);
    }

    @Override
    public void initView()
    {
        super.initView();
        setTopText(_topText);
        // The value comes from getValueText, which subclasses of BaseTextHolder may override.
        _bottomText.setText(this.getValueText());
        if (_formField != null && !_formField.isEditable())
        {
            _bottomText.setTextColor(OpenAirApplication.getInstance().getResources().getColor(R.color.dark_grey));
        }
    }

    public void setTopText(TextView topText)
    {
        // With no form field the label is empty and treated as not required.
        String displayName = "";
        boolean isRequired = false;

        if (_formField != null)
        {
            displayName = _formField.getDisplayName();
            isRequired = _formField.isRequired();
        }

        if (isRequired)
        {
            // A spannable buffer is needed for the cast below to succeed.
            topText.setText(displayName + " *", TextView.BufferType.SPANNABLE);
            try
            {
                Spannable spannableText = (Spannable) topText.getText();
                // The span starts one past the name, skipping the space. For "Cost *" it runs from
                // 5 to 6 and covers only the asterisk.
                spannableText.setSpan(new ForegroundColorSpan(0xffff0000), displayName.length() + 1, topText.length(), 0);
            }
            catch (ClassCastException e)
            {
                // ok
            }
        }
        else
        {
            topText.setText(displayName);
        }
    }

    public int getItemViewType()
    {
        return OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL;
    }

    public TextView getTopText()
    {
        return _topText;
    }

    public TextView getBottomText()
    {
        return _bottomText;
    }

    @Override
    public void updateView()
    {
        initView();
    }
}
