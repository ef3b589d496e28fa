package com.brivania.java.android.ui.adaptor.holder;

import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;

import com.brivania.java.android.R;
import com.brivania.java.android.form.FormField;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * @class BaseTextEditHolder
 * Basic holder for editable data
 * 
 */
public abstract class BaseTextEditHolder extends BaseTextHolder {
    
    /**
     * Bump this value whenever the serialized shape of the holder changes, because the holder is
     * Serializable.
     */
    private static final long serialVersionUID = 1L;

    ///////////////////////////////////////////////////////////////
    //  STRUCTURES 
    ///////////////////////////////////////////////////////////////
    
    /**
     * Edit change listener of the holder 
     */
    public interface EditTextListener {
        /**
         * Notification of edit change end
         */
        void onChange(BaseTextEditHolder aHolder);   ///< end changed
        
        void onFinish(BaseTextEditHolder aHolder); ///< end editing
    }
    
    /**
     * Text change listener
     */
    class MyTextChangeListener implements TextWatcher {
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditText editText = getEditText();

            // Counts that differ mean the text length changed. The selection end is saved so
            // afterTextChanged can put the cursor back after the value is written.
            if (before != count) {
                if (editText.getSelectionEnd() >= 0) {
                    _cursorPossition = editText.getSelectionEnd();
                }

            }

            // Any edit clears the error shown on the layout. setErrorText enables it again on the
            // next update if the field still reports an error.
            _editTextLayout.setErrorEnabled(false);

            // Each keystroke writes straight through to the form field and then notifies the
            // listeners.
            setTextValue(String.valueOf(s));
            onChange();
        }

		@Override
		public void afterTextChanged(Editable s) {
			setCursorPosition();
			
		}

    }
   
    
    ///////////////////////////////////////////////////////////////
    //   FIELDS
    ///////////////////////////////////////////////////////////////	
    
    /// widgets
    
    public TextInputLayout _editTextLayout;
    
    /// members
    
    protected MyTextChangeListener _textWatcher;  //!< text watcher function

    /**
     * The set drops duplicate registrations. Iteration works on a snapshot, so listeners may add
     * or remove listeners while being notified.
     */
    protected final Set<EditTextListener> _listeners = new CopyOnWriteArraySet<EditTextListener>(); //!< array of the listeners
    
    /**
     * This value is applied only while it lies within 0 and the current text length; otherwise the
     * cursor is left where it is.
     */
    private int _cursorPossition = 0; //!< position of the cursor
    
    ///////////////////////////////////////////////////////////////
    //  METHODS
    ///////////////////////////////////////////////////////////////
    
	/**
	 * Constructing an Holder
	 * @param formField  the field for this item holder
	 */
    protected BaseTextEditHolder(FormField formField, int layout) {
        super(formField, layout);
    }
    
    /**
     * Accessor to the edit text.
     * This method must be overriden!
     * You must return the edittext widget used in the layout.
     * @return the EditText of the layout for the holder. Default value is null.
     */
    public EditText getEditText() {
        // Subclasses must return a non-null widget, because initView dereferences the result
        // without a check.
        return null;
    }
    
    @Override
    public void initView() {
        super.initView();
        
        EditText editText = getEditText();
        
        ////// first must remove the previous text watcher
        TextWatcher lastTextWatcher = (TextWatcher)editText.getTag();
        // The watcher is stored in the edit text's tag. Removing it stops a recycled widget from
        // still writing into the holder that used it before.
        if (lastTextWatcher != null) {
            editText.removeTextChangedListener(lastTextWatcher);            
        }
        
        if (_formField != null) {
            editText.setEnabled(_formField.isEditable());
        }

        ////// create the new text Watcher and add to text
        
        this._textWatcher = new BaseTextEditHolder.MyTextChangeListener();
        // The watcher is attached before setValueText, so the setText below also runs
        // onTextChanged: it writes the same value back to the field and notifies the listeners.
        editText.addTextChangedListener(this._textWatcher);
        editText.setTag(this._textWatcher);
        
        editText.setLongClickable(true);
        
        // initialize hint
		setHintText();
        
        // initialize value
        setValueText();
       
    }
    
    @Override
    public void updateView() {
		// initialize value
        setValueText();

        // set error text
        this.setErrorText();
    }

    protected void setValueText() {

		EditText editText = getEditText();
		if (editText != null) {
			editText.setText(getValueText());

			setCursorPosition();
		}
    }

	public void setHintText() {
		if(_formField != null) {

			if (_formField.isRequired()) {
				try {
					// The hint is the display name followed by " *", with only the asterisk in
					// red. For example, "Hours" becomes "Hours *", and the span runs from 6 to 7.
					SpannableString str = SpannableString.valueOf(_formField
							.getDisplayName() + " *");
					str.setSpan(new ForegroundColorSpan(Color.RED), _formField
							.getDisplayName().length() + 1, str.length(), 0);

					_editTextLayout.setHint(str);
				} catch (ClassCastException e) {
				}
			} else
				_editTextLayout.setHint(_formField.getDisplayName());
		}
	}

    @Override
    public void bindViews(View convertView) {
        super.bindViews(convertView);
        _editTextLayout = (TextInputLayout) convertView.findViewById(R.id.editText_layout);
		// initEditText has to run before setInputType, because setInputType configures the widget
		// that initEditText binds.
		this.initEditText(convertView);
		this.setInputType();
    }

	public void initEditText(View convertView) {

	}

	public void setInputType() {

	}

    @Override
	public void detachViews() {

        //////  reset all links
        _editTextLayout = null;
		_textWatcher = null;

		_listeners.clear();
	}

	/**
	 * When a listener changed it calls 'onChange' of the interface for all
	 * listeners
	 */
	public void onChange() {
		Iterator<BaseTextEditHolder.EditTextListener> iter = this._listeners
				.iterator();

		while (iter.hasNext()) { // for all listener on this object
			BaseTextEditHolder.EditTextListener listener = iter
					.next(); // get the listener,
			listener.onChange(this); // and call callback function to
										// notify change
		}
	}

    protected void setErrorText() {
        // The error is shown only when the message is non-null and non-empty. This method never
        // clears an error; onTextChanged does that.
        if (this._formField != null && this._formField.getErrorMessage() != null &&
                this._formField.getErrorMessage().length() > 0) {
            
            EditText editText = getEditText();

            _editTextLayout.setErrorEnabled(true);
            _editTextLayout.setError(this._formField.getErrorMessage());
        }
    }

    /**
     * Reposition the cursor to the safe position
     */
    private void setCursorPosition() {
        // The bounds check keeps setSelection from being called with a position past the end of
        // text that has become shorter.
        if (this._cursorPossition >= 0 && this._cursorPossition <= getEditText().length()) {
            getEditText().setSelection(this._cursorPossition);
        }
    }
    
    /**
     * Physically set an error on the edit field
     * @param error  the string to set as an error
     */
    public void setError(String error) {
        EditText editText = getEditText();
        editText.setError(error);
    }
    
    /**
     * Add an additional a listener in to the list
     * @param listener  the listener function
     */
    public final void addListener(EditTextListener listener) {
        this._listeners.add(listener);
    }
    
    /**
     * Remove a listener from the list
     * @param listener  the listener to remove
     */
    public final void removeListener(EditTextListener listener) {
        this._listeners.remove(listener);
    }
    
	public TextInputLayout getEditTextLayout() {
		return _editTextLayout;
	}
}
