/*
 * Shows one choice in a selection list as a text label paired with a check box in multi-selection
 * mode or a radio button in single-selection mode, and reports user toggles to registered
 * listeners. The constructor stores the mode and the initial selection. bindViews then finds the
 * widgets, shows only the control for the current mode and attaches the change callback. After
 * that, initView copies the stored selection, editability and field ID into the widgets. The
 * stored _isSelected flag is separate from the widget's checked state: isChecked reads the widget,
 * isSelected reads the flag, and only setSelected or clearHolder change the flag.
 */
package com.brivania.java.android.ui.adaptor.holder;

import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivania.java.android.R;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SelectionTextViewHolder extends BaseHolder
{
    private static final long serialVersionUID = 1L;

    /**
     * A copy-on-write set lets listeners be added or removed while a check change is being
     * dispatched without disturbing the loop, and a listener added twice is held once.
     */
    private final Set<SelectionListener> _selectionListeners = new CopyOnWriteArraySet<>();

    protected TextView _text;
    private CheckBox _checkBox;
    private RadioButton _radioButton;
    /**
     * Chooses between the check box (true) and the radio button (false) in bindViews, initView,
     * isChecked and toggle. It must be set before bindViews, because visibility and callbacks are
     * fixed there.
     */
    private boolean _isMultiSelection;
    /**
     * initView uses this flag to draw the label bold and to set the control's checked state, and
     * getValueText reports it as "yes" or "no".
     */
    protected boolean _isSelected;
    /**
     * When true, bindViews hides the radio button after the mode-based visibility has been
     * applied.
     */
    private boolean _formatRecord = false;

    public SelectionTextViewHolder(FormField formField, boolean isMultiSelection, boolean value)
    {
        super(formField, R.layout.selection_text_list_item);

        setIsMultiSelection(isMultiSelection);
        setSelected(value);
    }

    public void setSelected(boolean value)
    {
        _isSelected = value;
    }

    /**
     * Takes effect only on the next bindViews call.
     */
    public void setFormatRecord(boolean value)
    {
        _formatRecord = value;
    }

    public boolean isSelected()
    {
        return _isSelected;
    }

    public void setIsMultiSelection(boolean value)
    {
        _isMultiSelection = value;
    }

    @Override
    public void bindViews(View view)
    {
        super.bindViews(view);

        _text = view.findViewById(R.id.centertext);

        _checkBox = view.findViewById(R.id.checkbox);
        _radioButton = view.findViewById(R.id.radioButton);

        // Exactly one of the two controls is left visible: the radio button for single selection,
        // the check box for multi-selection.
        if (_radioButton != null)
        {
            _radioButton.setVisibility(_isMultiSelection ? View.GONE : View.VISIBLE);
        }
        if (_checkBox != null)
        {
            _checkBox.setVisibility(_isMultiSelection ? View.VISIBLE : View.GONE);
        }

        if (_isMultiSelection)
        {
            if (_checkBox != null)
            {
                // With no form field the control stays enabled; otherwise it follows the field's
                // editability.
                _checkBox.setEnabled(_formField != null ? _formField.isEditable() : true);
                // CompoundButton calls this for any change of checked state, including setChecked
                // in initView and toggle, so listeners also hear programmatic changes.
                _checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Listeners get this holder and the new checked state. _isSelected is not
                        // updated here, so a caller that wants the flag to match must call
                        // setSelected.
                        for (SelectionListener listener : _selectionListeners)
                        {
                            listener.onSelection(SelectionTextViewHolder.this, isChecked);
                        }
                    }
                });
            }
        }
        else
        {
            if (_radioButton != null)
            {
                _radioButton.setEnabled(_formField != null ? _formField.isEditable() : true);
                _radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked)
                    {
                        for (SelectionListener listener : _selectionListeners)
                        {
                            listener.onSelection(SelectionTextViewHolder.this, isChecked);
                        }
                    }
                });
            }
        }

        // Runs last so it overrides the mode-based visibility set above for the radio button.
        if (_formatRecord)
        {
            _radioButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void initView()
    {
        super.initView();

        boolean isSelected = isSelected();
        // Selected rows show a bold label, and the others use normal weight.
        _text.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
        // The display name is parsed as HTML, so markup in it is rendered rather than shown
        // literally.
        _text.setText(Html.fromHtml(_formField.getPureDisplayName()));

        if (_isMultiSelection)
        {
            if (_checkBox != null)
            {
                _checkBox.setChecked(isSelected);
                _checkBox.setEnabled(_formField.isEditable());
                // The tag holds the field ID boxed as an Integer, so a handler can identify the
                // row from the view alone.
                _checkBox.setTag(Integer.valueOf(_formField.getFieldID()));
            }
        }
        else
        {
            if (_radioButton != null)
            {
                _radioButton.setChecked(isSelected);
                _radioButton.setEnabled(_formField.isEditable());
                _radioButton.setTag(Integer.valueOf(_formField.getFieldID()));
            }
        }
    }

    @Override
    public void updateView()
    {
        initView();
    }

    @Override
    public String getValueText()
    {
        return isSelected() ? "yes" : "no";
    }

    /**
     * Reads the live state of the visible control, not _isSelected, and returns false when the
     * control for the current mode was not found.
     */
    public boolean isChecked()
    {
        boolean retVal = false;

        if (_isMultiSelection)
        {
            if (_checkBox != null)
            {
                retVal = _checkBox.isChecked();
            }
        }
        else
        {
            if (_radioButton != null)
            {
                retVal = _radioButton.isChecked();
            }
        }

        return retVal;
    }

    /**
     * Flips only the control for the current mode. The change reaches listeners through the
     * callback set in bindViews, and _isSelected is left as it is.
     */
    public void toggle()
    {
        if (_isMultiSelection)
        {
            if (_checkBox != null)
            {
                _checkBox.toggle();
            }
        }
        else
        {
            if (_radioButton != null)
            {
                _radioButton.toggle();
            }
        }
    }

    public final void addSelectionListener(SelectionListener listener)
    {

        _selectionListeners.add(listener);
    }

    public final void removeSelectionListener(SelectionListener listener)
    {
        _selectionListeners.remove(listener);
    }

    public int getItemViewType()
    {
        return OAAdapterFactory.ITEM_LIST_DIALOG_SELECTION_TEXT;
    }

    public boolean isHolderEmpty()
    {
        return false;
    }

    /**
     * Resets only the flag; the widgets keep their state until initView runs again.
     */
    public void clearHolder()
    {
        _isSelected = false;
    }

    public TextView getText()
    {
        return _text;
    }

    public CheckBox getCheckBox()
    {
        return _checkBox;
    }

    public RadioButton getRadioButton()
    {
        return _radioButton;
    }

    public interface SelectionListener
    {
        void onSelection(SelectionTextViewHolder holder, boolean isSelected);
    }
}
