/*
 * Edits a time field described by an EditingViewRec with a 24-hour TimePicker whose minute wheel
 * steps by the app's time-entry rounding interval. initUIComponents takes the hour and minute
 * NumberPickers from the TimePicker's child views and relabels the minute wheel with one entry per
 * interval. It then shows the record's time rounded and converted to a wheel index, along with the
 * record's negative flag. So the picker's current minute holds an index rather than a minute. On
 * accept the index is turned back into minutes and rounded; the resulting time is written into the
 * record's Time object and sent to the activity with the field type and the negative flag, while
 * cancel reports RESULT_CANCELED.
 */
package com.brivania.java.android.ui.dialog;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.editingrec.EditingViewRec;

import java.security.InvalidParameterException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimePickerDialog extends CustomDialog {
    private OpenAirListActivity _activity = null;

    private EditingViewRec _edit;

    // Views
    private ToggleButton _isNegativeButton = null;
    private TimePicker _timePicker = null;
    private NumberPicker _hourPicker;
    private NumberPicker _minutePicker;

    private Time _selectedTime;


    public TimePickerDialog(OpenAirListActivity activity, EditingViewRec edit) {
        // The list activity is both the dialog's context and its result listener.
        super(activity, activity);

        _edit = edit;
        _activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings settings = AppSettings.getInstance();
        // Settings are loaded before initUIComponents reads the rounding interval from them.
        settings.load();

        setContentView(R.layout.time_picker_layout);
        initUIComponents();
    }

    protected void initUIComponents() {
        super.initUIComponents();

        _timePicker = (TimePicker) findViewById(R.id.timePicker1);
        if (_timePicker != null) {
            _timePicker.setIs24HourView(true);
            _timePicker.setAddStatesFromChildren(true);
        }

        // The pickers are reached through the TimePicker's internal child layout; if that layout
        // differs, both stay null and the minute wheel keeps its plain 0 to 59 range.
        setHourAndMinutePickers();
        if (_hourPicker != null) {
            _hourPicker.setWrapSelectorWheel(false);
        }
        if (_minutePicker != null) {
            _minutePicker.setOnValueChangedListener(null);
            setMinutePickerValues();
        }

        // This is a reference to the record's own Time object, so onAccept updates the record in
        // place.
        _selectedTime = _edit._timeValue;
        setPickedTime(_selectedTime);

        _isNegativeButton = (ToggleButton) findViewById(R.id.btnIsNegative);
        if (_isNegativeButton != null) {
            _isNegativeButton.setChecked(_edit._isNegative);
        }

        setTitle("Edit " + _edit._editTitle);
        setAcceptText("Set");
    }

    protected void onAccept() {
        if (_hourPicker != null) { _hourPicker.clearFocus(); }
        if (_minutePicker != null) { _minutePicker.clearFocus(); }

        // Data is valid, pass it back to the Activity
        if (validate()) {
            // roundTime starts from the current date and time, so only the hour and minute come
            // from the wheels, and the seconds are cleared next.
            Calendar roundedTime = roundTime(getHourPickerValue(), getMinutePickerValue());
            roundedTime.set(Calendar.SECOND, 0);

            _selectedTime.setTime(roundedTime.getTime().getTime());
            DialogResult dialogResult = new DialogResult();
            dialogResult.putTime(_selectedTime);

            // Values are added as the time, then the field type, then the negative flag.
            dialogResult.putInt(_edit._editFieldType);
            dialogResult.putBoolean(_isNegativeButton.isChecked());
            _activity.onDialogResult(Activity.RESULT_OK, _edit._editFieldType, dialogResult);
        }

        this.dismiss();
    }

    @Override
    public void onCancel() {
        _activity.onDialogResult(Activity.RESULT_CANCELED, _edit._editFieldType, null);
        this.dismiss();
    }

    private void setHourAndMinutePickers() {
        try {
            // The path is TimePicker child 0, then its child 0; that row's children 0 and 2 are
            // taken as the hour and minute wheels, and any failure along the way is caught and
            // printed.
            LinearLayout ll = (LinearLayout) ((LinearLayout) _timePicker.getChildAt(0)).getChildAt(0);
            _hourPicker = (NumberPicker) ll.getChildAt(0);
            _minutePicker = (NumberPicker) ll.getChildAt(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getTimeInterval() {
        // Falls back to 1 when the pickers were not found, so the wheel index and the minute are
        // then equal.
        return _hourPicker != null && _timePicker != null ? AppSettings.getInstance().get_timeEntryRounding().getRoundingInterval() : 1;
    }

    private void setMinutePickerValues() {
        if (_minutePicker != null) {
            int timeInterval = getTimeInterval();
            _minutePicker.setMinValue(0);
            // With an interval of 15 the maximum index is 60/15 - 1 = 3, and the loop yields four
            // labels: 00, 15, 30 and 45.
            _minutePicker.setMaxValue((60 / timeInterval) - 1);

            List<String> displayedValues = new ArrayList<String>();
            for (int i = 0; i < 60; i = i + timeInterval) {
                displayedValues.add(String.format("%02d", i));
            }
            _minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
            _minutePicker.setWrapSelectorWheel(true);
        }
    }

    @SuppressWarnings("deprecation")
    protected void setPickedTime(Time time) {
        int hour = time.getHours();
        int minute = time.getMinutes();

        int timeInterval = getTimeInterval();
        Calendar roundedTime = roundTime(hour, minute);

        _timePicker.setCurrentHour(roundedTime.get(Calendar.HOUR_OF_DAY));
        // The rounded minute is divided by the interval to give a wheel index: with an interval of
        // 15, a minute of 45 becomes index 3.
        _timePicker.setCurrentMinute(roundedTime.get(Calendar.MINUTE) / timeInterval);
    }


    private int getHourPickerValue() {
        return _timePicker.getCurrentHour();
    }

    private int getMinutePickerValue() {
        int timeInterval = getTimeInterval();

        int selectedValue = _timePicker.getCurrentMinute();
        // Turns the wheel index back into minutes: index 3 with an interval of 15 gives 45.
        return (selectedValue * timeInterval);
    }

    private EditText getTimePickerNestedEditText(int hourOrMinutePickerIndex) {
        EditText reqestedComponent = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ViewGroup pickerViewGroup = (ViewGroup) _timePicker.getChildAt(0);
                // Before JELLY_BEAN_MR1 the wheels sit one level higher in the hierarchy; in both
                // layouts child 1 of the wheel is taken as its EditText, and a cast failure leaves
                // the result null.
                reqestedComponent = (EditText) ((ViewGroup) pickerViewGroup.getChildAt(hourOrMinutePickerIndex)).getChildAt(1);
            } else {
                ViewGroup nestedViewGroup = (ViewGroup) ((ViewGroup) _timePicker.getChildAt(0)).getChildAt(0);
                reqestedComponent = (EditText) ((ViewGroup) nestedViewGroup.getChildAt(hourOrMinutePickerIndex)).getChildAt(1);
            }
        } catch (ClassCastException e) {
            // OK
        }

        assert(reqestedComponent != null);
        return reqestedComponent;
    }

    private Calendar roundTime(int hourOfDay, int minute) {
        // Only negative values are rejected; large values are left to the lenient calendar below.
        if (hourOfDay < 0)
            throw new InvalidParameterException("Hour of day has to be non-negative integer, given: '"
                                                                + hourOfDay  + "'");
        if (minute < 0)
            throw new InvalidParameterException("Minute has to be non-negative integer, given: '"
                                                                + minute + "'");

        AppSettings appSettings = AppSettings.getInstance();
        int minuteRounded = appSettings.get_timeEntryRounding().round(minute);

        Calendar c = Calendar.getInstance();
        // With leniency, a rounded minute of 60 rolls into the next hour, so hour 10 with minute
        // 60 reads back as 11:00.
        c.setLenient(true);
        c.set(Calendar.MINUTE, minuteRounded);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);

        return c;
    }

    private boolean validate() {
        return true;
    }
}
