/*
 * Base class for form screens. It holds one FormData and registers itself as that form's listener.
 * All listener callbacks are empty so that subclasses override only the ones they need. Passing
 * null to setFormData does not store anything: it shows a warning toast, sets RESULT_CANCELED and
 * finishes.
 */
package com.brivania.java.android.ui;

import android.widget.Toast;

import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataListener;
import com.brivania.java.android.ui.expense.EnvelopeEditActivity;

import java.sql.Time;
import java.util.Date;

public class OpenAirFormActivity extends OpenAirBaseActivity implements FormDataListener {
	protected FormData _formData;
	
	public void setFormData(FormData formData) {
		if (formData == null) {
			// The warning resource is formatted with a single term: "Timesheet" by default, or
			// "Envelope" when this is an EnvelopeEditActivity.
			String msg = String.format( getString(R.string.expense_add_empty_db_warning), AppSettings.getTerm("Timesheet"));
			
			if (this instanceof EnvelopeEditActivity) {
				msg = String.format(	getString(R.string.expense_add_empty_db_warning), AppSettings.getTerm("Envelope"));
			}
			
			StatusDisplayHandler.DisplayToast(msg, Toast.LENGTH_LONG);
			// RESULT_CANCELED with no data tells the caller that nothing was added.
			setResult(RESULT_CANCELED, null);
			finish(); // If we don't have anything for a timecard we can't add
						// anything
		} else {
			_formData = formData;
			// Registering the listener makes value changes in the form reach the callbacks below.
			_formData.addListener(this);
		}
	}
	
	public FormData getFormData() {
		return _formData;
	}

	@Override
	public void onFormDataValueSet(FormData formData, int fieldID,
			String textValue) {
		
	}

	@Override
	public void onFormDataValueSet(FormData formData, int fieldID, int intValue) {
		
	}

	@Override
	public void onFormDataValueSet(FormData formData, int fieldID,
			boolean booleanValue) {
		
	}

	@Override
	public void onFormDataValueSet(FormData formData, int fieldID,
			double doubleValue) {
		
	}

	@Override
	public void onFormDataValueSet(FormData formData, int fieldID,
			Date dateValue) {
		
	}

	@Override
	public void onFormDataValueSet(FormData formData, int fieldID,
			Time timeValue, boolean negative) {
		
	}

	@Override
	public void onFormDataChanged(FormData formData) {
		
	}

	@Override
	public void onFormAction(int fieldID) {
		
	}

}
