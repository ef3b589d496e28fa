/*
 * Backs a form field whose stored integer is a web id of a database record, and shows it as that
 * record's name. getTextValue looks the id up through the shared DbHelper, passing the class of
 * the entity given at construction, so that entity instance only selects which record type to
 * search. Ids of zero or below, or a failed lookup, fall back to the default text. Emptiness,
 * clearing and filter rules all work on the raw integer id, not on the name.
 */
package com.brivania.java.android.form;

import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityDb;
import com.brivania.rwjsdk.Viewfilterrule;

public class FormFieldDBRecord extends FormField {

    /**
     * Only its runtime class is read, in getTextValue, to tell DbHelper which record type to
     * search.
     */
    protected EntityDb _recordDBEntity;
    /**
     * Returned when no id is set or no record matches; stays null until setDefaultTextValue is
     * called.
     */
    protected String _defaultTextValue;

    public FormFieldDBRecord(FormData formData, int fieldID, String fieldName, String displayName, EntityDb recordDbEntity) {
        super(formData, fieldID, fieldName, displayName);
        setRecordDBEntity(recordDbEntity);
    }

    public void setRecordDBEntity(EntityDb recordDBEntity) {
        _recordDBEntity = recordDBEntity;
    }

    public EntityDb getRecordDBEntity() {
        return _recordDBEntity;
    }

    public void setDefaultTextValue(String defaultTextValue) {
        _defaultTextValue = defaultTextValue;
    }

    @Override
    public String getTextValue() {
        String retVal = _defaultTextValue;
        // Ids of zero or below count as no selection and skip the database lookup.
        int id = getIntValue();
        if (id > 0) {
            // getRecordDBEntity must be non-null here, since its class picks the record type.
            EntityDb item = DbHelper.getInstance().getRecordsWithWebId(getRecordDBEntity().getClass(), id);

            if (item != null) {
                retVal = item.getName();
            }
        }
        return retVal;
    }

    @Override
    boolean isFieldEmpty() {
        int value = getIntValue();
        // Only zero counts as empty here, while the blank rule checks below also treat negative
        // ids as blank.
        return value == 0;
    }

    @Override
    public void clearField() {
        setIntValue(0);
    }

    @Override
    public boolean checkFormRuleCondition(Viewfilterrule viewfilterrule) {
        boolean result = false;
        int fieldValue = getIntValue();
        // Rules compare against the id as decimal text, so a rule value of "42" matches id 42, not
        // a record named 42.
        String fieldTextValue = String.valueOf(fieldValue);
        String condition = viewfilterrule.getCondition();
        String value = viewfilterrule.getValue();

        if (fieldTextValue == null) {
            fieldTextValue = "";
        }

        if ("eq".equals(condition)) {
            // Lower-casing changes nothing for digits; a rule value containing letters simply
            // never matches.
            result = fieldTextValue.toLowerCase().equals(value.toLowerCase());
        } else if ("ne".equals(condition)) {
            if (fieldTextValue.toLowerCase().equals(value.toLowerCase()) == false) {
                result = true;
            } else {
                result = false;
            }
        } else if ("ib".equals(condition) || "is".equals(condition)) {
            // "ib"/"is" treat zero and negative ids alike as blank, "nb"/"ns" need a positive id,
            // and any other condition returns false.
            if (fieldValue <= 0) {
                result = true;
            } else {
                result = false;
            }
        } else if ("nb".equals(condition) || "ns".equals(condition)) {
            if (fieldValue > 0) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

}
