/*
 * A dialog with a single text field whose hint, starting text, line count, input type and caret
 * position can be set before or after its views exist. Each setter stores its value in a field
 * and, once the views are found, also pushes it to them; initUIComponents applies the stored
 * values right after onCreate inflates the layout. On accept, the input type decides the
 * conversion: the decimal flag gives a Double parsed for the default locale, the number class
 * gives an int, and anything else gives the raw string. The result goes to the listener, and the
 * dialog then closes.
 */
package com.brivania.java.android.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;

import com.brivania.java.android.R;
import com.brivania.java.android.utils.Util;

import java.util.Locale;

public class OATextInputDialog extends CustomDialog {
    protected EditText _textInput;
    protected String _textHint;
    protected String _textValue;
    protected int _textType;
    /**
     * Caret position applied when the views are built; the default of 0 puts the caret before the
     * first character.
     */
    protected int _selectionPos=0;
    protected int _numLines=1;

    TextInputLayout _textInputLayout;

    public OATextInputDialog(Activity activity, CustomDialogInterface dialogListener) {
        super(activity, dialogListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_view_text_box);

        initUIComponents();
        // Resizing the window for the soft keyboard keeps the field visible while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void initUIComponents() {
        super.initUIComponents();

        _textInputLayout = (TextInputLayout) findViewById(R.id.editText_input_layout);
        _textInput         = (EditText) findViewById(R.id.editText);

        if(_textInputLayout != null) {
            _textInputLayout.setHint(_textHint);
        }
        if(_textInput != null) {
            // Any positive count turns off single-line mode before setLines runs; a zero or
            // negative count leaves the field's single-line setting as it was.
            if(_numLines > 0) {
                _textInput.setSingleLine(false);
            }
            _textInput.setLines(_numLines);
            _textInput.setInputType(_textType);
            if(_textValue != null) {
                _textInput.setText(_textValue);
            }
            // The stored position must lie within the text just set, because EditText rejects an
            // out-of-range selection.
            _textInput.setSelection(_selectionPos);
        }
    }

    public void setHint(String hint) {
        _textHint = hint;
        if(_textInputLayout != null) {
            _textInputLayout.setHint(_textHint);
        }
    }

    public void setText(String text) {
        _textValue = text;
        if(_textInput != null) {
            _textInput.setText(_textValue);
        }
    }

    /**
     * Prefers the live field text, falls back to the stored value before the views exist, and
     * returns 0 when neither is available.
     */
    public int getTextLength() {
        if(_textInput != null) {
            return _textInput.getText().length();
        } else if(_textValue != null) {
            return _textValue.length();
        }

        return 0;
    }

    /**
     * Only stored: the type reaches the field in initUIComponents and is read by onAccept, so it
     * must be set before the dialog is created to affect the field.
     */
    public void setInputType(int type) {
        _textType = type;
    }

    @SuppressWarnings("SameParameterValue")
    public void setLines(int lines) {
        _numLines = lines;
        if(_textInput != null) {
            _textInput.setLines(_numLines);
        }
    }

    /**
     * Nothing is stored here, so a call made before the views exist has no effect.
     */
    @SuppressWarnings("SameParameterValue")
    public void setSingleLine(boolean singleLine) {
        if(_textInput != null) {
            _textInput.setSingleLine(singleLine);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void selectAll() {
        if(_textInput != null) {
            _textInput.selectAll();
        }
    }

    public void setSelection(int index) {
        _selectionPos = index;
        if(_textInput != null) {
            _textInput.setSelection(_selectionPos);
        }
    }

    @Override
    public void onAccept() {
        DialogResult result;
        // The decimal test must come first: a decimal type also carries the number class bits, so
        // checking the number class first would parse it as an int.
        if (InputType.TYPE_NUMBER_FLAG_DECIMAL == (_textType & InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
            Double resultDouble = Util.formatDoubleStringLocale(_textInput.getText().toString(), Locale.getDefault());
            result = new DialogResult(resultDouble);
        } else if (InputType.TYPE_CLASS_NUMBER == (_textType & InputType.TYPE_CLASS_NUMBER)) {
            try {
                int resultInt = Integer.parseInt(_textInput.getText().toString());
                result = new DialogResult(resultInt);
            }catch(NumberFormatException e) {
                result = new DialogResult(0);
                _dialogListener.onDialogResult(Activity.RESULT_CANCELED, getDialogType(), result);
                this.dismiss();
                return;
            }
        } else {
            result = new DialogResult(_textInput.getText().toString());
        }
        _dialogListener.onDialogResult(Activity.RESULT_OK, getDialogType(), result);

        this.dismiss();
    }
}
