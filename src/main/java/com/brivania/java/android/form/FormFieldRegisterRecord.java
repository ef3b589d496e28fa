/*
 * Database-record field whose id is resolved to a label from a named register list instead of an
 * entity table. The RegisterDb passed to the parent only fills the entity slot, because
 * getTextValue here does its own lookup and never reads it.
 */
package com.brivania.java.android.form;

import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.RegisterDb;

public class FormFieldRegisterRecord extends FormFieldDBRecord {

    private String _registerListName;

    public FormFieldRegisterRecord(FormData formData, int fieldID, String fieldName, String displayName, String registerListName) {
        super(formData, fieldID, fieldName, displayName, new RegisterDb());
        _registerListName = registerListName;
    }

    @Override
    public String getTextValue() {
        // Zero or negative ids skip the lookup and return the default text, which may be null.
        String retVal = _defaultTextValue;

        int id = getIntValue();
        if (id > 0) {
            retVal = DbHelper.getInstance().getRegisterListLabel(_registerListName, id);
            if (retVal.length() == 0) {
                // An id with no label yields a placeholder such as "<Unknown Status with id:7>",
                // keeping the gap visible.
                retVal = "<Unknown " + _registerListName + " with id:" + id + ">";
            }
        }

        return retVal;
    }
}
