/*
 * Renders and filters a field that stores a Date. Display text comes from the field's DateFormat,
 * and a medium-style date format is created on first use if none was given. Filter rules carry
 * their comparison date as "yyyy-MM-dd" text, which is parsed and compared with the stored Date by
 * exact equality, after and before. A rule value that fails to parse is logged and leaves the rule
 * false, whatever the condition.
 */
package com.brivania.java.android.form;

import android.util.Log;

import com.brivania.rwjsdk.Viewfilterrule;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormFieldDate extends FormField {

    /**
     * May be null until getTextValue first runs, which fills in the default.
     */
    private DateFormat _dateFormat;

    public FormFieldDate(FormData formData, int fieldID, String fieldName, String displayName, DateFormat dateFormat) {
        super(formData, fieldID, fieldName, displayName);
        setDateFormat(dateFormat);
    }

    public void setDateFormat(DateFormat dateFormat) {
        _dateFormat = dateFormat;
    }

    @Override
    public String getTextValue() {
        String retVal = "";
        if (_dateFormat == null) {
            // The lazy default means a null DateFormat in the constructor still gives readable
            // text.
            setDateFormat(SimpleDateFormat.getDateInstance(DateFormat.MEDIUM));
        }
        Date date = getDateValue();
        if (date != null) {
            retVal = _dateFormat.format(date);
        }
        return retVal;
    }

    @Override
    boolean isFieldEmpty() {
        Date value = getDateValue();
        // A Date at time 0 is treated as empty, the same as no date at all.
        return value == null || value.getTime() == 0L;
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

        // Parsing uses the default time zone, so the rule date becomes midnight local time on that
        // day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date valueDate = format.parse(value);
            Date holderValue = getDateValue();

            if ("eq".equals(condition)) {
                // Equality compares milliseconds, so a stored date carrying a time of day other
                // than midnight never equals the rule date; for example 09:30 on the rule's day
                // fails "eq" and passes "gt".
                if (holderValue != null && holderValue.equals(valueDate)) {
                    result = true;
                } else {
                    result = false;
                }
            } else if ("ne".equals(condition)) {
                // A missing date counts as not equal, so "ne" is true when the field is empty.
                if (holderValue != null && holderValue.equals(valueDate)) {
                    result = false;
                } else {
                    result = true;
                }
            } else if ("gt".equals(condition)) {
                // For gt, ge, lt and le an empty field always yields false.
                if (holderValue != null && holderValue.after(valueDate)) {
                    result = true;
                } else {
                    result = false;
                }
            } else if ("ge".equals(condition)) {
                if (holderValue != null && (holderValue.equals(valueDate) || holderValue.after(valueDate))) {
                    result = true;
                } else {
                    result = false;
                }
            } else if ("lt".equals(condition)) {
                if (holderValue != null && holderValue.before(valueDate)) {
                    result = true;
                } else {
                    result = false;
                }
            } else if ("le".equals(condition)) {
                if (holderValue != null && (holderValue.equals(valueDate) || holderValue.before(valueDate))) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (ParseException ex) {
            // With an unparseable rule value the result stays false for every condition, including
            // "ne".
            Log.d("Viewfilterrule", "Date checkRule in incorrect format:" + value);
            ex.printStackTrace();
        }

        return result;
    }

}
