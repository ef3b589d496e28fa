/*
 * Boolean form field whose rule checks test only whether it is on or off.
 */
package com.brivania.java.android.form;

import com.brivania.rwjsdk.Viewfilterrule;

public class FormFieldToggle extends FormField {

    public FormFieldToggle(FormData formData, int fieldID, String fieldName, String displayName) {
        super(formData, fieldID, fieldName, displayName);
    }


    @Override
    boolean isFieldEmpty() {
        // A toggle always holds true or false, so it is never reported empty, even after
        // clearField.
        return false;
    }

    @Override
    public void clearField() {
        setBoolValue(false);
    }

    @Override
    public boolean checkFormRuleCondition(Viewfilterrule viewfilterrule) {
        boolean result = false;

        String condition = viewfilterrule.getCondition();
        boolean value = getBoolValue();

        // "it" passes when the toggle is on and "if" when it is off; any other condition gives
        // false, and the rule's value text is not read.
        if ("it".equals(condition)) {
            result = value;
        } else if ("if".equals(condition)) {
            if (value == false) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }
}
