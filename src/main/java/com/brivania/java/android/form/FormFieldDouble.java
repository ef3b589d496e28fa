/*
 * Displays and filters a numeric field stored as a double. Text is formatted with the default
 * locale's number format at exactly the configured number of fraction digits, and text input is
 * parsed back through Util.parseDouble. Rule checks format the stored value to text and parse it
 * again, so comparisons run on the rounded, displayed value rather than the raw double.
 */
package com.brivania.java.android.form;

import android.util.Log;

import com.brivania.java.android.utils.Util;
import com.brivania.rwjsdk.Viewfilterrule;

import java.text.NumberFormat;

public class FormFieldDouble extends FormField {

    /**
     * Used as both minimum and maximum fraction digits, so 2 shows 3.5 as "3.50" and 3.456 as
     * "3.46".
     */
    private int _numberPrecision;

    public FormFieldDouble(FormData formData, int fieldID, String fieldName, String displayName, int numberPrecision) {
        super(formData, fieldID, fieldName, displayName);
        setNumberPrecision(numberPrecision);
    }

    public void setNumberPrecision(int numberPrecision) {
        _numberPrecision = numberPrecision;
    }

    public int getNumberPrecision() {
        return _numberPrecision;
    }

    @Override
    public String getTextValue() {
        // Grouping and the decimal separator follow the device locale, for example "1,234.50" or
        // "1.234,50".
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(getNumberPrecision());
        numberFormat.setMinimumFractionDigits(getNumberPrecision());
        return numberFormat.format(super.getDoubleValue());
    }

    @Override
    public void setTextValue(String textValue) {
        // Whatever Util.parseDouble returns for the text is stored directly.
        double doubleValue = Util.parseDouble(textValue);
        super.setDoubleValue(doubleValue);
    }

    @Override
    boolean isFieldEmpty() {
        // Zero counts as empty, so an entered 0 looks the same as a cleared field.
        return super.getDoubleValue() == 0;
    }

    @Override
    public void clearField() {
        setDoubleValue(0.0);
    }

    @Override
    public boolean checkFormRuleCondition(Viewfilterrule viewfilterrule) {
        boolean result = false;

        String condition = viewfilterrule.getCondition();

        String value = viewfilterrule.getValue();

        try {
            double valueFloat = Util.parseDouble(value);
            // Going through getTextValue means that with precision 0 a stored 2.6 becomes "3" and
            // is compared as 3.0; the result depends on Util.parseDouble reading back the locale's
            // formatted text.
            double userValueFloat = Util.parseDouble(getTextValue());

            if ("eq".equals(condition)) {
                // The rule value is not rounded, so with precision 2 a rule of 0.125 can never be
                // matched by "eq", since displayed values stop at two digits.
                if (userValueFloat == valueFloat) {
                    result = true;
                } else {
                    result = false;
                }
            } else if ("ne".equals(condition)) {
                if (userValueFloat != valueFloat) {
                    result = true;
                } else {
                    result = false;
                }
            } else if ("gt".equals(condition)) {
                if (userValueFloat > valueFloat) {
                    result = true;
                } else {
                    result = false;
                }
            } else if ("ge".equals(condition)) {
                if (userValueFloat >= valueFloat) {
                    result = true;
                } else {
                    result = false;
                }
            } else if ("lt".equals(condition)) {
                if (userValueFloat < valueFloat) {
                    result = true;
                } else {
                    result = false;
                }
            } else if ("le".equals(condition)) {
                if (userValueFloat <= valueFloat) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (NumberFormatException e) {
            // Reached only if Util.parseDouble throws NumberFormatException; the result then stays
            // false.
            Log.d("Viewfilterrule", "CheckRule: Incorrect number format - value: " + value + " userValue: " + getDoubleValue());
        }

        return result;
    }

}
