/*
 * Fixed label field with no form data attached, which uses the display name as both its field name
 * and its label.
 */
package com.brivania.java.android.form;

public class FormFieldStatic extends FormField {

    public FormFieldStatic(int fieldId, String displayName) {
        super(null, fieldId, displayName, displayName);
    }
}
