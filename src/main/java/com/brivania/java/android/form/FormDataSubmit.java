/*
 * Builds the notes-and-cc form used to submit, approve or reject the main record of another form.
 * The action enum is stored as a string, and that string decides which fields exist and whether
 * notes are required. Email and note text are held in fields on this object, seeded from form-rule
 * defaults, and the overridden getters return them instead of the base values. validateForSubmit
 * checks each semicolon-separated address and then runs base validation. processForm sends the
 * record through Connector and afterwards refreshes or deletes the local copy, depending on the
 * action and the result.
 */
package com.brivania.java.android.form;

import android.text.TextUtils;
import android.util.Patterns;

import com.brivania.java.android.core.Connector;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.rwjsdk.Entity;
import com.brivania.rwjsdk.OAParser;
import com.brivania.rwjsdk.OAParserException;

import java.util.Iterator;
import java.util.Set;

public class FormDataSubmit extends FormData {
    public static final int FIELD_SUBMIT_EMAILS = 600;
    public static final int FIELD_SUBMIT_NOTES = 601;
    public static final int FIELD_SUBMIT_ON_WARNING = 602;

    protected EntityTranDb _submitData = null;
    protected String _action = null;
    protected String _submitEmails = "";
    protected String _submitNotes = "";
    protected boolean _submitOnWarning = false;

    /**
     * setAction has to come first: setSubmitData calls updateFields, which calls getAction on
     * _action, and a null _action would throw. Defaults are applied last, once the fields and
     * default-name map exist.
     */
    protected FormDataSubmit(FormData formData, OAParser.oaAction action) {
        super("approval_submit");
        setAction(action);
        setSubmitData(formData);
        populateFieldsIndexToDBNameMap();
        _customFieldHelper = new CustomFieldHelper(this, _action, formData.getMainRecord().getId(), formData.getMainRecord(), null);
        _customFieldHelper.populateCustomFields();
        populateFieldsIndexToDefaultDBNameMap();
        setDefaultValues();
    }

    /**
     * Same three IDs as the DB-name map; setDefaultValues iterates over this map.
     */
    protected void populateFieldsIndexToDefaultDBNameMap() {
        _fieldsIndexToDefaultDBNameMap.put(FIELD_SUBMIT_EMAILS, "cc");
        _fieldsIndexToDefaultDBNameMap.put(FIELD_SUBMIT_NOTES, "notes");
        _fieldsIndexToDefaultDBNameMap.put(FIELD_SUBMIT_ON_WARNING, "submit_on_warning");
    }

    @Override
    public boolean isContentEditable() {
        return true;
    }

    @Override
    protected void setDefaultValues() {
        Set<Integer> hashMapKeys = _fieldsIndexToDefaultDBNameMap.keySet();
        Iterator<Integer> hashMapIterator = hashMapKeys.iterator();
        while (hashMapIterator.hasNext()) {
            int fieldID = hashMapIterator.next();
            // May be null: the submit-on-warning field exists only for a Submit action.
            FormField field = getField(fieldID);
            switch (fieldID) {
                case FIELD_SUBMIT_EMAILS:
                    setDefaultTextValue(field);
                    break;
                case FIELD_SUBMIT_NOTES:
                    setDefaultTextValue(field);
                    break;
                case FIELD_SUBMIT_ON_WARNING:
                    setDefaultBooleanValue(field);
                    break;
            }
        }
    }

    @Override
    protected void setDefaultTextValue(FormField field) {
        // An empty default leaves the current value alone. Emails and notes are stored directly in
        // their backing strings, so the base form's setTextValue is not called for them.
        if (field != null) {
            String defaultValue = FormRulesHelper.getFieldDefaultValue(this.getFormName(), getFieldDefaultName(field.getFieldID()));
            if (!defaultValue.isEmpty()) {
                switch (field.getFieldID()) {
                    case FIELD_SUBMIT_EMAILS:
                        _submitEmails = defaultValue;
                        break;
                    case FIELD_SUBMIT_NOTES:
                        _submitNotes = defaultValue;
                        break;
                    default:
                        setTextValue(field.getFieldID(), defaultValue);
                        break;
                }
            }
        }
    }

    public static FormDataSubmit createSubmitFormData(FormData formData, OAParser.oaAction action) {
        return new FormDataSubmit(formData, action);
    }

    public EntityTranDb getMainRecord() {
        return _submitData;
    }

    /**
     * The same record becomes both the base main record and the record to submit, and then any
     * missing fields are created.
     */
    public void setSubmitData(FormData formData) {
        this._mainRecord = formData._mainRecord;
        this._submitData = formData._mainRecord;
        updateFields();
    }
    public String getSubmitEmails() {
        return getTextValue(FIELD_SUBMIT_EMAILS);

    }
    public String getSubmitNotes() {
        return getTextValue(FIELD_SUBMIT_NOTES);
    }

    public boolean isSubmitOnWarning() {
        return getBoolValue(FIELD_SUBMIT_ON_WARNING);
    }

    /**
     * Emails and notes are kept in this object, and getTextValue reads them from here.
     */
    @Override
    public void setTextValue(int fieldID, String textValue) {
        switch (fieldID) {
            case FIELD_SUBMIT_EMAILS:
                _submitEmails = textValue;
                break;
            case FIELD_SUBMIT_NOTES:
                _submitNotes = textValue;
                break;
        }
        super.setTextValue(fieldID, textValue);
    }

    @Override
    public String getTextValue(int fieldID) {
        // The base value is kept only for IDs other than emails and notes.
        String retValue = super.getTextValue(fieldID);
        switch (fieldID) {
            case FIELD_SUBMIT_EMAILS:
                retValue = _submitEmails;
                break;
            case FIELD_SUBMIT_NOTES:
                retValue = _submitNotes;
                break;
        }
        return retValue;
    }

    @Override
    public String getFilterStatusStr() {
        return getStatus();
    }

    private String getStatus() {
        String ret = "";
        if (_submitData != null) {
            if (_submitData instanceof TimesheetDb) {
                ret = ((TimesheetDb) _submitData).getStatus();
            } else if (_submitData instanceof EnvelopeDb) {
                ret = ((EnvelopeDb) _submitData).getStatus();
            }
        }
        return ret;
    }

    @Override
    public void setBoolValue(int fieldID, boolean boolValue) {
        switch (fieldID) {
            case FIELD_SUBMIT_ON_WARNING:
                _submitOnWarning = boolValue;
                break;
        }
        super.setBoolValue(fieldID, boolValue);
    }

    @Override
    public boolean getBoolValue(int fieldID) {
        boolean retValue = super.getBoolValue(fieldID);
        switch (fieldID) {
            case FIELD_SUBMIT_ON_WARNING:
                retValue = _submitOnWarning;
                break;
        }
        return retValue;
    }

    /**
     * Returns false on the first bad address, and the email field then shows an error.
     */
    public boolean validateForSubmit() {
        boolean isCorrect = true;
        prepareFieldsForValidation();

        // Check email addresses
        TextUtils.SimpleStringSplitter emailList = new TextUtils.SimpleStringSplitter(';');
        String emails = getSubmitEmails();
        if (emails != null) emails = emails.replaceAll("[\n\r]", "");
        emailList.setString(emails);
        for (String email : emailList) {
            // Empty pieces, such as one after a trailing ';', are skipped, and the loop stops at
            // the first address that does not match.
            if (!TextUtils.isEmpty(email))
                isCorrect = Patterns.EMAIL_ADDRESS.matcher(email).matches();
            if (!isCorrect) {
                break;
            }
        }
        if (!isCorrect) {
            FormField field = getField(FIELD_SUBMIT_EMAILS);
            if (field != null)
                field.setError(FormField.ERROR_BAD_VALUE, "An email address is not valid");
        }

        // Check other fields
        if (isCorrect && super.validate()) {
            isCorrect = true;
        } else {
            isCorrect = false;
        }
        // True only when every address matched and super.validate() passed. Because &&
        // short-circuits, super.validate() is not run when an address failed.
        return isCorrect;
    }

    @Override
    public boolean isContentApprovable() {
        return getAction() == OAParser.oaAction.oaApprove;
    }

    @Override
    public boolean isContentRejectable() {
        return getAction() == OAParser.oaAction.oaReject;
    }

    /**
     * Turns the stored string back into the enum; any other string, such as "Undefined", gives
     * oaUndefined.
     */
    public OAParser.oaAction getAction() {
        return _action.compareTo("Submit") == 0 ? OAParser.oaAction.oaSubmit :
                _action.compareTo("Approve") == 0 ? OAParser.oaAction.oaApprove :
                        _action.compareTo("Reject") == 0 ? OAParser.oaAction.oaReject : OAParser.oaAction.oaUndefined;
    }

    public String getActionString() {
        return _action;
    }

    public void setAction(OAParser.oaAction action) {
        switch (action) {
            case oaSubmit:
                _action = "Submit";
                break;
            case oaApprove:
                _action = "Approve";
                break;
            case oaReject:
                _action = "Reject";
                break;
            default:
                _action = "Undefined";
                break;
        }
    }

    /**
     * Creates only missing fields. Notes are required only for Reject, and the submit-on-warning
     * toggle is added only for Submit.
     */
    protected void updateFields() {
        FormField field = this.getField(FIELD_SUBMIT_EMAILS);
        if (field == null) {
            FormField fld = new FormField(this, FIELD_SUBMIT_EMAILS, "cc", "Additional emails separated by semicolon");
            this.addField(fld);
        }

        field = this.getField(FIELD_SUBMIT_NOTES);
        if (field == null) {
            FormField fld = new FormField(this, FIELD_SUBMIT_NOTES, "notes", "Notes");
            if (isContentRejectable()) {
                fld.setRequiredOffForm(true);
            }
            this.addField(fld);
        }

        field = this.getField(FIELD_SUBMIT_ON_WARNING);
        if (field == null && getAction() == OAParser.oaAction.oaSubmit) {
            FormField fld = new FormFieldToggle(this, FIELD_SUBMIT_ON_WARNING, "submit_on_waring", "Submit on warning");
            this.addField(fld);
        }
    }

    @Override
    public boolean processForm(OAParser.oaAction operation) throws OAParserException {
        boolean success = false;
        if (super.processForm(operation)) {
            Connector.SubmitResult result = Connector.SubmitResult.OK;
            Connector con = new Connector();
            switch (operation) {
                case oaApprove:
                case oaReject:
                case oaSubmit:
                    StringBuilder message = new StringBuilder();
                    result = con.submitRecord(_submitData, this, message);
                    boolean refresh_record = false;
                    boolean delete_record = false;
                    // On failure the error message is shown, and a not-found or illegal-state
                    // result also removes the local record.
                    if (result != Connector.SubmitResult.OK) {
                        con.handleError(message.toString(), OAParser.oaAction.oaUndefined, OAParser.oaAction.oaUndefined, 0);
                        switch (result) {
                            case OPERATION_ID_NOT_FOUND:
                            case OPERATION_ILLEGAL_STATE:
                                delete_record = true;
                                break;
                        }
                    } else {
                        // On success a submitted record is fetched again by class name and web ID,
                        // while an approved or rejected one is removed locally.
                        switch (operation) {
                            case oaSubmit:
                                refresh_record = true;
                                break;
                            case oaApprove:
                            case oaReject:
                                delete_record = true;
                                break;
                        }
                    }
                    if (refresh_record) {
                        con.retrieveRecord(Entity.EntityFactory(_submitData).getClassName(), _submitData.getWebid(), false);
                    }
                    if (delete_record) {
                        _submitData.setSyncStatus(EntityTranDb.eSyncStatus.oatSyncDummy);
                        _submitData.delete();
                    }
                    break;
            }
            // A failed submit returns false even when the local record was deleted above.
            if (result == Connector.SubmitResult.OK) {
                success = true;
            }
        }
        return success;
    }

    @Override
    protected void populateFieldsIndexToDBNameMap() {
        _fieldsIndexToDBNameMap.put(FIELD_SUBMIT_EMAILS, "cc");
        _fieldsIndexToDBNameMap.put(FIELD_SUBMIT_NOTES, "notes");
        _fieldsIndexToDBNameMap.put(FIELD_SUBMIT_ON_WARNING, "submit_on_warning");
    }
}
