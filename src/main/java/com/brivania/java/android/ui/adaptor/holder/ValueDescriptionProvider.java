/*
 * Supplies a description string for a form field's new value.
 */
package com.brivania.java.android.ui.adaptor.holder;

import com.brivania.java.android.form.FormField;

public interface ValueDescriptionProvider {

    public String getValueDescription(FormField formField, String newValue);

}
