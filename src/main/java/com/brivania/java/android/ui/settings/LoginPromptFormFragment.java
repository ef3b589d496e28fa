/*
 * Builds the login form in code: each login field gets its own view holder, the holder's view is
 * appended to the form container, and the holder is stored in _mapOfBaseHolders under the field's
 * ID. Fields appear in a fixed order: server, company, user name, SSO toggle, password,
 * remember-me, then password timeout. If any of the first four fields is locked, focus moves to
 * the password field. The fragment also supplies display text for the timeout field from two
 * parallel resource arrays, which onCreateView loads, so getValueDescription depends on that
 * method having run first.
 */
package com.brivania.java.android.ui.settings;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivania.java.android.R;
import com.brivania.java.android.form.FormDataLogin;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.form.FormFragment;
import com.brivania.java.android.ui.adaptor.holder.AutoCompleteEditTextViewHolder;
import com.brivania.java.android.ui.adaptor.holder.BaseHolder;
import com.brivania.java.android.ui.adaptor.holder.BaseTextHolder;
import com.brivania.java.android.ui.adaptor.holder.EditTextViewHolder;
import com.brivania.java.android.ui.adaptor.holder.TextTextVerticalHolder;
import com.brivania.java.android.ui.adaptor.holder.ToggleViewHolder;
import com.brivania.java.android.ui.adaptor.holder.TrimEditTextViewHolder;
import com.brivania.java.android.ui.adaptor.holder.ValueDescriptionProvider;

import java.util.Arrays;
import java.util.List;

public class LoginPromptFormFragment extends FormFragment implements ValueDescriptionProvider {

	/**
	 * Container found in the inflated layout; each field view is appended to it, so the on-screen
	 * order follows the order of the steps below.
	 */
	protected ViewGroup _loginFormView = null;
	/**
	 * Stored timeout values; the entry at index i pairs with the entry at the same index in
	 * _descriptions.
	 */
	private List<String> _values;
	private List<String> _descriptions;

	public LoginPromptFormFragment() {
		super();
		// The layout ID is set in the constructor so that it is in place before onCreateView calls
		// the base implementation.
		this.setViewResourceID(R.layout.login_form);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
			
		_loginFormView = (ViewGroup) fragmentView.findViewById(R.id.loginFormView);
		// set when one of the first fields is not editable
		int flags = 0;
		BaseHolder h;
		FormField f;

		f = _formData.getField(FormDataLogin.SERVER);
		h = new AutoCompleteEditTextViewHolder(f);
		View av = h.getPreparedAdapterView(null, inflater, null);
		// A locked field drops focus and sets bit 1, so the password field can take focus later.
		if (!f.isEditable()) {
			av.clearFocus();
			flags |= 1;
		}
		// Holders are keyed by field ID; putting a second holder under the same ID replaces the
		// first.
		_mapOfBaseHolders.put(f.getFieldID(), h);
		// The no-suggestions flag is ORed into the existing input type, so the type bits already
		// set stay.
		_loginFormView.addView(av);
			((AutoCompleteEditTextViewHolder)h)._editText.setInputType(((AutoCompleteEditTextViewHolder)h)._editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			
		f = _formData.getField(FormDataLogin.COMPANY);
		h = new EditTextViewHolder(f);
		av = h.getPreparedAdapterView(null, inflater, null);
		if (!f.isEditable()) {
			av.clearFocus();
			flags |= 1;
		}
		_mapOfBaseHolders.put(f.getFieldID(), h);
		_loginFormView.addView(av);
		((EditTextViewHolder)h)._editText.setInputType(((EditTextViewHolder)h)._editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			
		f = _formData.getField(FormDataLogin.USER_NAME);
		h = new TrimEditTextViewHolder(f);
		av = h.getPreparedAdapterView(null, inflater, null);
		if (!f.isEditable()) {
			av.clearFocus();
			flags |= 1;
		}
		_mapOfBaseHolders.put(f.getFieldID(), h);
		_loginFormView.addView(av);
		((EditTextViewHolder)h)._editText.setInputType(((EditTextViewHolder)h)._editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			
		f = _formData.getField(FormDataLogin.SSO);
		h = new ToggleViewHolder(f);
		av = h.getPreparedAdapterView(null, inflater, null);
		if (!f.isEditable()) {
			av.clearFocus();
			flags |= 1;
		}
		_mapOfBaseHolders.put(f.getFieldID(), h);
		_loginFormView.addView(av);
			
		f = _formData.getField(FormDataLogin.PASSWORD);
		h = new EditTextViewHolder(f);
		av = h.getPreparedAdapterView(null, inflater, null);
		// Example: if the server field is preset and not editable, flags becomes 1 and the
		// password field requests focus.
		if (flags != 0)
			av.requestFocus();
		_mapOfBaseHolders.put(f.getFieldID(), h);
		_loginFormView.addView(av);
			
		// The remember-me toggle has no editable check and does not change flags.
		f = _formData.getField(FormDataLogin.REMEMBER_ME);
		h = new ToggleViewHolder(f);
		av = h.getPreparedAdapterView(null, inflater, null);
		_mapOfBaseHolders.put(f.getFieldID(), h);
		_loginFormView.addView(av);

		// Both arrays are read on every view creation; their order must match index for index.
		_values = Arrays.asList(this.getResources().getStringArray(R.array.password_timeOut_values));
		_descriptions = Arrays.asList(this.getResources().getStringArray(R.array.password_timeOut));
		f = _formData.getField(FormDataLogin.PASSWORD_TIMEOUT);
        BaseTextHolder th = new TextTextVerticalHolder(f);
        // Passing this fragment makes the holder call getValueDescription to turn the stored
        // timeout value into display text.
        th.setValueDescriptionProvider(this);
		av = th.getPreparedAdapterView(null, inflater, null);		
		_mapOfBaseHolders.put(f.getFieldID(), th);
		_loginFormView.addView(av);
		
		return fragmentView;
	}
	
	@Override
	public String getValueDescription(FormField field, String value) {
		String retVal = null;
		switch (field.getFieldID()) {
		case FormDataLogin.PASSWORD_TIMEOUT:
	        // Example: if value equals the third entry of _values, index is 2 and the third
	        // description is returned; any other field ID leaves retVal null.
	        int index = _values.indexOf(value);
	        retVal = _descriptions.get(index);
			break;
		}
		return retVal;
	}
}
