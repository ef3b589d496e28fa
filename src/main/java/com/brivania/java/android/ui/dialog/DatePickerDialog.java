package com.brivania.java.android.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import com.brivania.java.android.R;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.editingrec.EditingViewRec;
import com.brivania.java.android.utils.DateTimeHelper;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialog extends CustomDialog
{

	private OpenAirListActivity _activity = null;
	private DatePicker _datePicker;

	private EditingViewRec _editRecord;
	private int _editRowType;
	private long minDate;
	private long maxDate;

	public DatePickerDialog(OpenAirListActivity activity, EditingViewRec editRecord)
	{
		super(activity, activity);
		_editRecord = editRecord;
		_activity = activity;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Date selectedDate = null;
		// The layout must be set before initUIComponents and initDatePickerView look up views by
		// ID.
		setContentView(R.layout.date_picker);
		initUIComponents();
		initDatePickerView();
		if (savedInstanceState != null) {
			/* If activity is recreated then restore selected date from saved instance
             * state and set it on datepicker widget to show the selected date. */
			long selectedDataInMillis = savedInstanceState.getLong("selectedDateInMillis");
			if (selectedDataInMillis > 0L) {
				selectedDate = new Date(selectedDataInMillis);
			}
		}

		if(_editRecord != null)
		{
			// Cached for onAccept, which returns it in the result's int slot.
			_editRowType = _editRecord._editFieldType;
			if (selectedDate == null && _editRecord._dateValue != null) {
				/* If activity is not destroyed/recreated or having no selected date then still
                 * use date from field edit object. */
				selectedDate = _editRecord._dateValue;
			}
		}
		Calendar calendar = DateTimeHelper.getCalendar();

		// If neither saved state nor the record has a date, the picker keeps its own default date.
		if (null != calendar && selectedDate != null) {
			calendar.setTime(selectedDate);
			setSelectedDate(calendar, true);
		}
	}

	/**
	 * Reports the picked date with BUTTON_POSITIVE. If the picker is missing, the reported date is
	 * null.
	 */
	@Override
	public void onAccept()
	{
		int day = 0;
		int month = 0;
		int year = 0;
		Date selectedDate = null;
		if (null != _datePicker) {

			day = _datePicker.getDayOfMonth();
			month = _datePicker.getMonth();
			year = _datePicker.getYear();
			// The Date constructor counts years from 1900 and months from 0. DatePicker.getMonth
			// is also zero-based, so the month passes through unchanged.
			selectedDate = new Date(year - 1900, month, day);
		}

		DialogResult dialogResult = new DialogResult();
		dialogResult.putDate(selectedDate);
		dialogResult.putInt(_editRowType);

		_activity.onDialogResult(DialogInterface.BUTTON_POSITIVE, _editRecord._editFieldType, dialogResult);
		dismiss();
	}

	private void initDatePickerView() {
		_datePicker = (DatePicker) findViewById(R.id.date_picker);

		if (_datePicker != null) {
			// Zero means no bound was set. This is read in onCreate, so setMinDate and setMaxDate
			// must be called before show().
			if (minDate != 0) {
				_datePicker.setMinDate(minDate);
			}

			if (maxDate != 0) {
				_datePicker.setMaxDate(maxDate);
			}
		}
		
		try {
			_datePicker.getCalendarView().setShowWeekNumber(false);
		}
		catch( UnsupportedOperationException exception )
		{
			//Do Nothing.
		}
		
	}

	private void setSelectedDate(Calendar calendar, boolean bUpdateCalendarView) {
		/* Get current date from given calendar object. */
		int nYear = calendar.get(Calendar.YEAR);
		int nMonth = calendar.get(Calendar.MONTH);
		int nDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

		/* Update the datepicker widget to the given date. */
		_datePicker.updateDate(nYear, nMonth, nDayOfMonth);
	}


	/**
	 * Set the minDate
	 */
	public void setMinDate( Date min)
	{
		minDate = min.getTime();
	}


	/**
	 * Set the maxDate
	 */
	public void setMaxDate( Date max)
	{
		maxDate = max.getTime();
	}
}
