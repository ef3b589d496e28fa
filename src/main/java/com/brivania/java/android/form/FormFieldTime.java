/*
 * Displays and filters a duration stored as a signed millisecond count. The text form is hours and
 * minutes, two digits each, with a leading minus sign for negative values. Rule values arrive as
 * "h:m" text, optionally with a leading minus, and are converted to milliseconds before being
 * compared with the stored count.
 */
package com.brivania.java.android.form;

import com.brivania.java.android.utils.DateTimeHelper;
import com.brivania.rwjsdk.Viewfilterrule;

import java.sql.Time;
import java.text.DecimalFormat;

public class FormFieldTime extends FormField {

    public FormFieldTime(FormData formData, int fieldID, String fieldName, String displayName) {
        super(formData, fieldID, fieldName, displayName);
    }

    @Override
    public String getTextValue() {
        // "00" pads single digits, so 5 hours 3 minutes prints "05h 03m".
        DecimalFormat formatPatern = new DecimalFormat("00");
        long timeLong = super.getTimeValue();
        boolean isNegative = false;
        if (timeLong < 0) {
            isNegative = true;
            // The sign is removed before conversion and added back as text, so -90 minutes shows
            // "-01h 30m".
            timeLong *= -1L;
        }

        Time time = DateTimeHelper.createTimeWithoutTimezoneoffset(timeLong);
        String retValue = "";
        if (isNegative) {
            retValue += "-";
        }
        // Only the hours and minutes of the Time are printed; Date.getHours ranges 0 to 23, so
        // seconds and whole days are not shown.
        retValue += formatPatern.format(time.getHours()) + "h " + formatPatern.format(time.getMinutes()) + "m";

        return retValue;
    }

    @Override
    boolean isFieldEmpty() {
        // A count of zero milliseconds counts as empty.
        return getTimeValue() == 0;
    }

    @Override
    public void clearField() {
        setDateValue(null);
    }

    @Override
    public boolean checkFormRuleCondition(Viewfilterrule viewfilterrule) {
        boolean result = false;

        String condition = viewfilterrule.getCondition();
        String value = viewfilterrule.getValue();

        boolean isNegative = false;
        if (value.startsWith("-")) {
            value = value.substring(1);
            isNegative = true;
        }

        // Limit -1 keeps trailing empty parts, so "1:" splits into "1" and "".
        String[] timeParts = value.split(":", -1);

        long valueTimeLong = 0L;

        for (String timePart : timeParts) {
            if (timePart.isEmpty()) {
            }
        }

        // Trace: "-1:30" gives hours 1 and minutes 30, so 3,600,000 + 1,800,000 = 5,400,000 ms,
        // negated to -5,400,000; only the first two parts are read, and a third such as seconds is
        // ignored.
        long minutes = Integer.valueOf(timeParts[1]) * 60 * 1000;
        long hours = Integer.valueOf(timeParts[0]) * 60 * 60 * 1000;

        valueTimeLong += minutes + hours;

        if (isNegative) {
            valueTimeLong *= -1L;
        }

        Long timeLong = getTimeValue();

        // Comparisons are exact to the millisecond, so a stored value with leftover seconds never
        // equals a rule given in hours and minutes; an unknown condition returns false.
        if ("eq".equals(condition)) {
            if (timeLong != null && timeLong == valueTimeLong) {
                result = true;
            } else {
                result = false;
            }
        } else if ("ne".equals(condition)) {
            if (timeLong != null && timeLong == valueTimeLong) {
                result = false;
            } else {
                result = true;
            }
        } else if ("gt".equals(condition)) {
            if (timeLong != null && timeLong > valueTimeLong) {
                result = true;
            } else {
                result = false;
            }
        } else if ("ge".equals(condition)) {
            if (timeLong != null && (timeLong == valueTimeLong || timeLong > valueTimeLong)) {
                result = true;
            } else {
                result = false;
            }
        } else if ("lt".equals(condition)) {
            if (timeLong != null && timeLong < valueTimeLong) {
                result = true;
            } else {
                result = false;
            }
        } else if ("le".equals(condition)) {
            if (timeLong != null && (timeLong == valueTimeLong || timeLong < valueTimeLong)) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }
}
