/*
 * Binds one expense ticket record to an editable form whose fields are keyed by integer indexes,
 * copying values in both directions between the form and the record. Construction either builds a
 * new, unsaved ticket linked to an envelope, applies configured and envelope-derived defaults and
 * saves it locally, or loads an existing ticket by id. setTicketData builds any missing fields.
 * The typed get/set overrides then route each field to a record property, by explicit cases or
 * through reflection on _fieldsIndexToDBNameMap. The shared _isForeign flag decides whether price
 * and currency live in cost/currency or in currency_cost/currency_symbol. validate checks the
 * ticket before processForm sends it through Connector and rereads it, or deletes it together with
 * its attachment files.
 */
package com.brivania.java.android.form;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.app.CPTController;
import com.brivania.java.android.core.AppConstants;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.AttachmentManager;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.CompanyDb;
import com.brivania.java.android.db.CustomerDb;
import com.brivania.java.android.db.DataNotAvailableException;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.ItemDb;
import com.brivania.java.android.db.PaymenttypeDb;
import com.brivania.java.android.db.ProjectDb;
import com.brivania.java.android.db.ProjecttaskDb;
import com.brivania.java.android.db.TaxLocationDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.db.UserLocationDb;
import com.brivania.java.android.db.VendorDb;
import com.brivania.java.android.ui.expense.AttachmentFileUtil;
import com.brivania.java.android.utils.DateTimeHelper;
import com.brivania.java.android.utils.Util;
import com.brivania.rwjsdk.OAParser;
import com.brivania.rwjsdk.OAParserException;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FormDataTicket extends FormData {

    /**
     * Indexes that key the form's fields and both name maps; the FormData constants used alongside
     * them (client, project, task, attachment fields) are keys in the same maps and field table.
     */
    public static final int ITEM_ROW = 0;
    public static final int DATE_ROW = 1;
    public static final int REF_NUM_ROW = 2;
    public static final int QTY_ROW = 3;
    public static final int PRICE_ROW = 4;
    public static final int CLIENT_PROJECT_ROW = 5;
    public static final int STATUS_ROW = 6;
    public static final int VENDOR_ROW = 7;
    public static final int PAYMENT_TYPE_ROW = 8;
    public static final int EXPENSE_LOCATION_ROW = 9;
    public static final int TAX_LOCATION_ROW = 10;
    public static final int NON_BILLABLE_ROW = 11;
    public static final int LOCATION_ROW = 12;
    public static final int DESCRIPTION_ROW = 13;
    public static final int NOTES_ROW = 14;
    public static final int CURRENCY_FOREIGN_RECEIPT = 15;
    public static final int CURRENCY = 16;
    public static final int CURRENCY_RATE = 17;
    public static final int EXCHANGE_RATE_OVERRIDE = 18;
    /**
     * QTY_PRICE has no entry in either name map, so setDefaultValues never visits it and the
     * reflective accessors fall into their catch blocks and keep the base class value for it.
     */
    public static final int QTY_PRICE = 19;

    /**
     * True when the ticket records a foreign receipt; accessors, setPrice, updateTotal and
     * typeChanged then use currency_symbol and currency_cost instead of currency and cost.
     * updateFields sets it from currency_symbol, and the foreign-receipt toggle sets it through
     * setBoolValue.
     */
    protected boolean _isForeign;
    /**
     * The record being edited, also handed to the base class as _mainRecord by setTicketData; it
     * becomes null after deleteTicketData, after which most overrides return base class values.
     */
    protected TicketDb _ticketData = null;
    private static final long serialVersionUID = 1L;

    /**
     * Constructor for initializing form data for a new/existing ticket
     *
     * @param nTicketId ID of ticket for existing data, 0 for a new ticket's data
     * @param nEnvelopeID ID of an envelope for the new ticket's data
     * @throws DataNotAvailableException
     */
    protected FormDataTicket(int nTicketId, int nEnvelopeID) throws DataNotAvailableException, IllegalArgumentException {
        super("ticket");

        // Zero selects the new-ticket path below and positive ids load a record, so only negative
        // ids are rejected here.
        if (nTicketId < 0) {
            throw new IllegalArgumentException("Ticket ID is invalid.");
        }

        DbHelper db = DbHelper.getInstance();
        // Both maps must be filled before any field work: setDefaultValues iterates the
        // default-name map and the reflective accessors read the DB-name map.
        populateFieldsIndexToDefaultDBNameMap();
        populateFieldsIndexToDBNameMap();

        // New ticket: the fields are built by setTicketData first, then setDefaultValues runs, and
        // it runs again at the start of initFormData, which also applies envelope defaults and
        // saves the record.
        if (nTicketId == 0) {
            setIsAddingNew(true);
            // Throws when nEnvelopeID is not positive or names no envelope, so a new ticket always
            // needs a stored parent envelope.
            TicketDb ticketData = createNewTicket(nEnvelopeID);
            initCustomFieldHelper(ticketData);
            setTicketData(ticketData);
            setDefaultValues();
            initFormData();
        } else if (nTicketId > 0) {
            setIsAddingNew(false);
            // Existing ticket: no defaults are applied; the loaded record's sync status alone
            // decides, in setTicketData, whether the form counts as adding new.
            TicketDb ticketData = (TicketDb) db.getRecordWithId(TicketDb.class, nTicketId);
            if (ticketData == null) {
                throw new DataNotAvailableException("Ticket with ID: " + nTicketId + " doesn't exist.");
            }
            // The helper is set up before setTicketData, whose updateFields call ends with
            // updateCustomFields.
            initCustomFieldHelper(ticketData);
            setTicketData(ticketData);
        }

    }

    /**
     * For a new ticket this passes the id of the not-yet-committed record created by
     * createNewTicket.
     */
    private void initCustomFieldHelper(TicketDb ticketData) {
        _customFieldHelper = new CustomFieldHelper(this, "Ticket", ticketData.getId(), ticketData, null);
        _customFieldHelper.populateCustomFields();
    }

    /**
     * Ticket id 0 selects the new-ticket path; fails with IllegalArgumentException for a
     * non-positive envelope id and DataNotAvailableException when the envelope does not exist.
     */
    public static FormDataTicket createFormForNewTicket(int nEnvelopeID) {
        return new FormDataTicket(0, nEnvelopeID);
    }

    /**
     * The envelope id is unused on this path. A missing ticket throws DataNotAvailableException;
     * passing 0 instead takes the new-ticket path and then fails, because envelope id 0 is
     * rejected by createNewTicket.
     */
    public static FormDataTicket createFormForExistingTicket(int nTicketID) {
        return new FormDataTicket(nTicketID, 0);
    }


    /**
     * Create a new TicketDb
     *
     * @param nEnvelopeID
     *            the ID of the parent envelope.
     * @return the newly created ticket
     * @raise IllegalArgumentException if nEnvelopeID is not a valid ID.
     */
    protected TicketDb createNewTicket(int nEnvelopeID) throws IllegalArgumentException, DataNotAvailableException {
        DbHelper db = DbHelper.getInstance();
        EnvelopeDb envelope = null;

        // Non-positive ids stop here, so the lookup below runs for every id that gets past this
        // check.
        if (nEnvelopeID <= 0) {
            throw new IllegalArgumentException("Envelope with ID: " + nEnvelopeID + " is no valid.");
        }

        if (nEnvelopeID > 0) {
            envelope = (EnvelopeDb) db.getRecordWithId(EnvelopeDb.class,
                    nEnvelopeID);
        }
        if (envelope == null) {
            throw new DataNotAvailableException("Envelope with ID: " + nEnvelopeID + " doesn't exist.");
        }

        TicketDb newTicket = new TicketDb();
        if (newTicket == null) {
            throw new DataNotAvailableException("A new ticket could not be created.");
        }
        // set up id's so that this ticket, if committed to the DB, links to
        // this envelope
        newTicket.setEnvelopeid(envelope.getWebid());
        newTicket.setP_cntr(envelope.getId());
        // oatSyncDummy marks the record as not yet committed; setTicketData reads this status to
        // set _addingNew.
        newTicket.setSyncStatus(EntityTranDb.eSyncStatus.oatSyncDummy);
        return newTicket;
    }

    /**
     * Applies defaults that need the parent envelope and app settings, assigns a free reference
     * number and saves the ticket locally. With no ticket or no parent envelope only
     * setDefaultValues runs, and the unchanged ticket (possibly null) is returned.
     */
    protected TicketDb initFormData() {

        setDefaultValues();

        EnvelopeDb envelope = this.getParentEnvelope();
        if (_ticketData != null && envelope != null) {
            // Stays 0 unless the item-based tax location setting fills it from the current user;
            // the tax-location fallback below depends on it.
            int def_user_locationid = 0;
            {
        		/* default values */
                // w/o this check, default date is set based on system date
                boolean currDateUsageForbidden = AppSettings.getBoolFlag("te_tickets_no_default_current_date");
                if (!currDateUsageForbidden && _ticketData.getDate() == null) {
                    // the ticket we create should default to the current date.
                    _ticketData.setDate(DateTimeHelper.getCurrentDate());
                }

                // A zero or negative quantity becomes 1, so a price entered alone still gives a
                // total of one unit.
                if (_ticketData.getQuantity() <= 0.0) {
                    _ticketData.setQuantity(1.0);
                }

                // set default currency same as envelope default currency
                if (_ticketData.getCurrency().isEmpty() || AppSettings.getBoolFlag("te_ticket_use_envelope_currency") || AppSettings.getBoolFlag("te_lock_down_mc")) {
                    _ticketData.setCurrency(envelope.getCurrency());
                }

                // Only an empty status takes the payment type's default, so a status set by form
                // defaults is kept.
                if (_ticketData.getStatus().isEmpty()) {
                    String defaultStatus = DbHelper.getInstance().getDefaultStatus(_ticketData.getPayment_typeid());
                    if (defaultStatus != null && !defaultStatus.isEmpty()) {
                        _ticketData.setStatus(defaultStatus);
                    }
                }

                // set expense location based on item selected and set tax location based on expense location
                {
                    if (AppSettings.getBoolFlag("auto_ticket_tax_location_from_item")) {
                        // default expense location to user's default location
                        def_user_locationid = DbHelper.getInstance().getCurrentUser().getUser_locationid();
                        _ticketData.setUser_locationid(def_user_locationid);
                    }
                }

                // Also taken when the setting is on but the user's default location id is 0, so
                // the ticket then falls back to the envelope's tax location.
                if (def_user_locationid == 0) {
                    // if default expense location wasn't filled, set tax location to envelope's tax location
                    _ticketData.setTax_location_id(envelope.getTax_location_id());
                }

                // set non-billable checkbox based on a global setting
                if (AppSettings.getBoolFlag("te_non_billable_tickets")
                    && AppSettings.getBoolFlag("te_tickets_default_non_billable")) {
                    _ticketData.setNon_billable(1);
                }

                // With one customer/project per envelope the ticket copies both from the envelope,
                // overriding any form default; updateFields makes those fields non-editable in
                // this mode.
                if (AppSettings.getInstance().isOneProjectPerEnvelope()) {
                    _ticketData.setCustomerid(envelope.getCustomerid());
                    _ticketData.setProjectid(envelope.getProjectid());
                }
            }

            // Keeps the record flagged as uncommitted before the local save, so the form still
            // treats it as new until processForm sends it.
            _ticketData.setSyncStatus(EntityTranDb.eSyncStatus.oatSyncDummy);

            // An empty reference number, or one another ticket in the envelope already uses, is
            // replaced by the next free number; with existing references "3" and "7" the ticket
            // gets "8".
            if (_ticketData.getReference_number().isEmpty() || isRefNumInUse()) {
                _ticketData.setReference_number(String.format("%d",
                        getNextAvailRefNum(envelope.getId())));
            }
            _ticketData.save();
        }
        return _ticketData;
    }

    /**
     * Process form data
     *
     * @param operation
     *            operation enumeration - oaAdd, oaModify, oaDelete
     * @return true - operation performed successfully
     * 		   false - operation failed
     */
    @Override
    public boolean processForm(OAParser.oaAction operation) throws OAParserException {
        // Starts false so operations other than add, modify and delete report failure.
        boolean bRetVal = false;

        // The base class processing must succeed before anything is sent.
        if (super.processForm(operation) != true) {
            return false;
        }

        Connector con = new Connector();
        switch (operation) {
            case oaAdd:
            case oaModify:
                // Add and modify share one path; the custom field helper is sent with the record.
                bRetVal = con.updateRecord(_ticketData, _customFieldHelper, null, null);
                if (bRetVal) {
                    // reload the ticket from the DB
                    _ticketData = (TicketDb) DbHelper.getInstance().getRecordWithId(_ticketData.getClass(), _ticketData.getId());
                    if (_ticketData != null) {
                        setTicketData(_ticketData);
                    }

                    EnvelopeDb envelope = getParentEnvelope();
                    if (envelope != null) {
                        // Runs after every successful add or modify, so the parent envelope total
                        // is recomputed with the updated ticket.
                        envelope.recalculateTotal();
                    }
                }
                break;
            case oaDelete:
                ArrayList<EntityTranDb> del = new ArrayList<EntityTranDb>();
                del.add(_ticketData);
                bRetVal = con.deleteRecords(del);
                if (bRetVal) {
                    // Local cleanup happens only after Connector reports the delete succeeded; it
                    // removes attachment files and the local record.
                    deleteTicketData();
                }
                break;
            default:
                // other operations are not handled
                break;
        }

        return bRetVal;
    }

    /**
     * Reads a comma-separated list of field names from the ticket form rules and copies each named
     * field's text from oldTicket to newTicket when both forms have the field and the old one is
     * not empty. Names are not trimmed, so "date, notes" looks up " notes".
     */
    public void copyNonEmptySaveAndCreateFields(FormDataTicket oldTicket, FormDataTicket newTicket) {
        String strSaveAndCreate = FormRulesHelper.getSaveAndCreate("ticket");
        if (strSaveAndCreate == null || "".equals(strSaveAndCreate)) {
            return;
        }
        List<String> listSaveAndCreate = Arrays.asList(strSaveAndCreate.split(","));

        for (String li : listSaveAndCreate) {
            FormField newField = newTicket.getFieldByName(li);
            FormField oldField = oldTicket.getFieldByName(li);

            if (newField != null && oldField != null && !oldField.isFieldEmpty()) {
                newField.setTextValue(oldField.getTextValue());
            }
        }
    }

    /**
     * Starts a fresh ticket in the same envelope, found through p_cntr, and carries over the
     * save-and-create fields. The new form goes through the whole new-ticket path, so it is
     * already saved locally with its own reference number before the copy.
     */
    public FormDataTicket saveAndCreate() {
        DbHelper db = DbHelper.getInstance();

        // Requires p_cntr to name a stored envelope, since getId is called on the result directly.
        EnvelopeDb envelopeDb = (EnvelopeDb) db.getRecordWithId(EnvelopeDb.class, _ticketData.getP_cntr());

        // create new formDataTicket and initialize with values from envelope.
        FormDataTicket newFormDataTicket = new FormDataTicket(0, envelopeDb.getId());

        // copy none empty values from save into created
        copyNonEmptySaveAndCreateFields(this, newFormDataTicket);

        // The returned form is separate from this one; this form's ticket is left unchanged.
        return newFormDataTicket;
    }

    /**
     * Delete an existing ticket.
     *
     * @return void
     */
    public void deleteTicketData() {
        // Attachments are found by a parent id built from the ticket, and their files are removed
        // before the record itself is deleted.
        String parentId = AttachmentDb.constructParentId(_ticketData);
        List<AttachmentDb> attachmentsList = AttachmentDb
                .getAttachmentsList(parentId);

        if(attachmentsList!=null){
            for(AttachmentDb item:attachmentsList)
                AttachmentFileUtil.deleteFile(item);
        }

        if (_ticketData != null) {
            _ticketData.delete();
            // After this getParentEnvelope returns null and the overrides fall back to base class
            // values.
            _ticketData = null;
        }
    }


    /**
     * Switches the form to another record: the base class main record follows it, a dummy sync
     * status marks the form as adding new, and updateFields then adds any fields still missing.
     * Fields that already exist are kept, so settings read at field creation apply from the first
     * call on.
     */
    public void setTicketData(TicketDb ticketData) {
        this._ticketData = ticketData;
        this._mainRecord = ticketData;
        if (_ticketData != null) {
            // A null record leaves _addingNew at its previous value.
            this._addingNew = (_ticketData.getSyncStatus() == EntityTranDb.eSyncStatus.oatSyncDummy);
        }
        updateFields();
    }

    @Override
    protected void populateFieldsIndexToDBNameMap() {
        // Values are record property names used by reflection as "set"/"get" plus the name with a
        // capital first letter; for example "reference_number" gives setReference_number.
        _fieldsIndexToDBNameMap.put(ITEM_ROW, "itemid");
        _fieldsIndexToDBNameMap.put(DATE_ROW, "date");
        _fieldsIndexToDBNameMap.put(REF_NUM_ROW, "reference_number");
        _fieldsIndexToDBNameMap.put(QTY_ROW, "quantity");
        _fieldsIndexToDBNameMap.put(PRICE_ROW, "cost");
        _fieldsIndexToDBNameMap.put(FormData.CLIENT_FIELD, "customerid");
        _fieldsIndexToDBNameMap.put(FormData.PROJECT_FIELD, "projectid");
        _fieldsIndexToDBNameMap.put(FormData.PROJECT_TASK_FIELD, "projecttaskid");
        // The comma-separated value cannot be a Java method name, so the reflective accessors end
        // in their catch blocks for this row and keep base values.
        _fieldsIndexToDBNameMap.put(CLIENT_PROJECT_ROW, "customerid,projectid,projecttaskid");
        _fieldsIndexToDBNameMap.put(STATUS_ROW, "status");
        _fieldsIndexToDBNameMap.put(VENDOR_ROW, "vendorid");
        _fieldsIndexToDBNameMap.put(PAYMENT_TYPE_ROW, "payment_typeid");
        _fieldsIndexToDBNameMap.put(EXPENSE_LOCATION_ROW, "user_locationid");
        _fieldsIndexToDBNameMap.put(TAX_LOCATION_ROW, "tax_location_id");
        _fieldsIndexToDBNameMap.put(NON_BILLABLE_ROW, "non_billable");
        _fieldsIndexToDBNameMap.put(LOCATION_ROW, "city");
        _fieldsIndexToDBNameMap.put(DESCRIPTION_ROW, "description");
        _fieldsIndexToDBNameMap.put(NOTES_ROW, "notes");
        // CURRENCY_FOREIGN_RECEIPT and QTY_PRICE have no entry; their values come from explicit
        // cases or from the base class.
        _fieldsIndexToDBNameMap.put(CURRENCY, "currency");
        _fieldsIndexToDBNameMap.put(CURRENCY_RATE, "currency_rate");
        _fieldsIndexToDBNameMap.put(EXCHANGE_RATE_OVERRIDE, "exchange_rate_override");
    }

    /**
     * Default-name map: its values are the keys under which FormRulesHelper defaults are looked
     * up, through getFieldDefaultName.
     */
    protected void populateFieldsIndexToDefaultDBNameMap() {
        _fieldsIndexToDefaultDBNameMap.put(ITEM_ROW, "_item_id");
        _fieldsIndexToDefaultDBNameMap.put(DATE_ROW, "date");
        _fieldsIndexToDefaultDBNameMap.put(REF_NUM_ROW, "reference_number");
        _fieldsIndexToDefaultDBNameMap.put(QTY_ROW, "quantity");
        _fieldsIndexToDefaultDBNameMap.put(PRICE_ROW, "cost");
        // Client and project share "customer_project", whose value has the form "customer:project"
        // and is split in setDefaultIntValue.
        _fieldsIndexToDefaultDBNameMap.put(FormData.CLIENT_FIELD, "customer_project");
        _fieldsIndexToDefaultDBNameMap.put(FormData.PROJECT_FIELD, "customer_project");
        _fieldsIndexToDefaultDBNameMap.put(FormData.PROJECT_TASK_FIELD, "_project_task_id");
        _fieldsIndexToDefaultDBNameMap.put(STATUS_ROW, "_ticket_status");
        _fieldsIndexToDefaultDBNameMap.put(VENDOR_ROW, "vendorid");
        _fieldsIndexToDefaultDBNameMap.put(PAYMENT_TYPE_ROW, "_payment_type_id");
        _fieldsIndexToDefaultDBNameMap.put(EXPENSE_LOCATION_ROW, "user_location_id");
        _fieldsIndexToDefaultDBNameMap.put(TAX_LOCATION_ROW, "tax_location_id");
        _fieldsIndexToDefaultDBNameMap.put(NON_BILLABLE_ROW, "non_billable");
        _fieldsIndexToDefaultDBNameMap.put(LOCATION_ROW, "city");
        _fieldsIndexToDefaultDBNameMap.put(DESCRIPTION_ROW, "description");
        _fieldsIndexToDefaultDBNameMap.put(NOTES_ROW, "notes");
        _fieldsIndexToDefaultDBNameMap.put(CURRENCY, "currency");
        _fieldsIndexToDefaultDBNameMap.put(CURRENCY_RATE, "currency_rate");
        _fieldsIndexToDefaultDBNameMap.put(EXCHANGE_RATE_OVERRIDE, "exchange_rate_override");
    }

    TicketDb setDefaultValues(TicketDb ticketData) {
        return null;
    }

    @Override
    protected void setDefaultValues() {
        super.setDefaultValues();

        Iterator<Integer> hashMapIterator = _fieldsIndexToDefaultDBNameMap.keySet().iterator();
        while (hashMapIterator.hasNext()) {
            int fieldID = hashMapIterator.next();
            // DATE_ROW dereferences the field without a check; updateFields always creates the
            // date field, and the constructor calls setTicketData before this runs.
            FormField field = getField(fieldID);

            switch (fieldID) {
                case DATE_ROW:
                    String defaultValue = FormRulesHelper.getFieldDefaultValue(getFormName(), getFieldDefaultName(field.getFieldID()));
                    Date date = DateTimeHelper.createDateFromString(defaultValue);
                    // A default date that gives no Date leaves the ticket date unchanged, so
                    // initFormData can still use today's date.
                    if (date != null) {
                        setDateValue(fieldID, date);
                    }
                    break;
                case QTY_ROW:
                case CURRENCY_RATE:
                    setDefaultDoubleValue(field);
                    break;
                // Goes through the setDefaultTextValue override, which writes currency_symbol or
                // currency according to the foreign flag.
                case CURRENCY:
                    setDefaultTextValue(field);
                    break;
                case ITEM_ROW:
                case PAYMENT_TYPE_ROW:
                case TAX_LOCATION_ROW:
                case FormData.CLIENT_FIELD:
                case FormData.PROJECT_FIELD:
                    setDefaultIntValue(field);
                    break;
                case FormData.PROJECT_TASK_FIELD:
                    setDefaultIntValue(field);
                    break;
                case NON_BILLABLE_ROW:
                case CURRENCY_FOREIGN_RECEIPT:
                case EXCHANGE_RATE_OVERRIDE:
                    setDefaultBooleanValue(field);
                    break;
                case REF_NUM_ROW:
                case DESCRIPTION_ROW:
                case NOTES_ROW:
                case LOCATION_ROW:
                case STATUS_ROW:
                    setDefaultTextValue(field);
                    break;
                case EXPENSE_LOCATION_ROW:
                    setDefaultIntValue(field);
                    break;
                case PRICE_ROW:
                    setDefaultDoubleValue(field);
                    break;
                case VENDOR_ROW:
                    setDefaultIntValue(field);
                    break;
            }
        }
    }

    /**
     * Function to get the FormField objects and populate the data from
     * _ticketData to the FormField.
     */
    protected void updateFields() {
        NumberFormat nfQty = NumberFormat.getInstance();
        nfQty.setMaximumFractionDigits(2);
        nfQty.setMinimumFractionDigits(2);

        NumberFormat nfPrice = NumberFormat.getInstance();
        nfPrice.setMaximumFractionDigits(3);
        nfPrice.setMinimumFractionDigits(3);

        DbHelper db = DbHelper.getInstance();

        // A null ticket counts as foreign; otherwise any non-empty currency_symbol makes it
        // foreign. For example, symbol "" means home currency, so cost and currency are used.
        if (_ticketData == null || (_ticketData.getCurrency_symbol() != null && !_ticketData.getCurrency_symbol().equals(""))) {
            setForeign(true);
        } else {
            setForeign(false);
        }

        FormField formField = getField(ITEM_ROW);
        if (formField == null) {
            formField = new FormFieldDBRecord(this, ITEM_ROW,
                    "_item_id", "Item", new ItemDb());
            ((FormFieldDBRecord) formField).setDefaultTextValue("Select Expense Item");
            addField(formField);

            // only require an item if the company has any items
            if (AppSettings.getBoolFlag("require_te_item") && db.dbHasRecords("item")) {
                formField.setRequiredOffForm(true);
            }
        }

        if (getField(DATE_ROW) == null) {
            // DEFAULT style follows the device locale.
            DateFormat df = SimpleDateFormat.getDateInstance(
                    DateFormat.DEFAULT);
            formField = new FormFieldDate(this, DATE_ROW,
                    "date", "Date", df);

            addField(formField);
        }

        if (getField(REF_NUM_ROW) == null) {
            String refnumberName = "Reference #";
            // Only the label changes; the field still maps to reference_number.
            if (AppSettings.getBoolFlag("terminology_interface_update_v1")) {
                refnumberName = "Tracking #";
            }
            formField = new FormField(this, REF_NUM_ROW,
                    "reference_number", refnumberName);
            addField(formField);
        }

        if (getField(QTY_ROW) == null) {
            formField = new FormFieldDouble(this, QTY_ROW,
                    "quantity", "Quantity", 2);
            formField.setRequiredOffForm(true);
            addField(formField);
        }
        if (getField(PRICE_ROW) == null) {
            formField = new FormFieldDouble(this, PRICE_ROW,
                    "cost", AppSettings.getTerm("Price"), 3);
            formField.setRequiredOffForm(true);
            addField(formField);
        }

        if (getField(QTY_PRICE) == null) {
            formField = new FormFieldQtyPrice(this, QTY_PRICE);
            addField(formField);
        }

        // Customer field
        if (getField(FormData.CLIENT_FIELD) == null) {
            formField = new FormFieldDBRecord(this,
                    FormData.CLIENT_FIELD,
                    "customer_project_cust", AppSettings.getTerm("Customer"), new CustomerDb());
            addField(formField);

            // Required when the require setting is on or in one-project-per-envelope mode, where
            // initFormData copies the values from the envelope.
            if (isRequiredCustomerProjectInEnvelope()) {
                formField.setRequiredOffForm(true);
            }

            // with only one C/P per envelope the customer
            // can't be changed on the ticket
            if (AppSettings.getInstance().isOneProjectPerEnvelope()) {
                formField.setEditableDefault(false);
            }
        }

        // Project field
        if (getField(FormData.PROJECT_FIELD) == null) {
            formField = new FormFieldDBRecord(this,
                    FormData.PROJECT_FIELD,
                    "customer_project_proj", AppSettings.getTerm("Project"), new ProjectDb());
            addField(formField);

            if (isRequiredCustomerProjectInEnvelope()) {
                formField.setRequiredOffForm(true);
            }

            // with only one C/P per envelope the project
            // can't be changed on the ticket
            if (AppSettings.getInstance().isOneProjectPerEnvelope()) {
                formField.setEditableDefault(false);
            }
        }

        // Project task field
        if (getField(FormData.PROJECT_TASK_FIELD) == null) {
            formField = new FormFieldDBRecord(this,
                    FormData.PROJECT_TASK_FIELD,
                    "_project_task_id", AppSettings.getTerm("Project_task"), new ProjecttaskDb());
            addField(formField);
            // The setting decides both the default and the current visibility of the task field.
            boolean fieldVisibility = AppSettings.getInstance().isTE_ShowProjectTask();
            formField.setVisibleDefault(fieldVisibility);
            formField.setVisible(fieldVisibility);

            if (isRequiredProjectTaskInEnvelope()) {
                formField.setRequiredOffForm(true);
            }

            // field can't be edited if we have one project per envelope
            if (AppSettings.getInstance().isOneProjectPerEnvelope()) {
                formField.setEditableDefault(false);
            }
        }

        // Custom Client/Project field
        if (getField(FormData.CLIENT_PROJECT_FIELD) == null) {
            formField = new FormFieldCustomProject(this,
                    FormData.CLIENT_PROJECT_FIELD);
            addField(formField);
        }

        // Custom Client/Project/Task field
        if (getField(CLIENT_PROJECT_ROW) == null) {
            formField = new FormFieldCustomProjectTask(this, CLIENT_PROJECT_ROW);
            addField(formField);

            // with only one C/P per envelope this field
            // can't be changed on the ticket
            if (AppSettings.getInstance().isOneProjectPerEnvelope()) {
                formField.setEditableDefault(false);
            }
        }

        // A hidden vendor field is never created, so setDefaultValues gets null for VENDOR_ROW and
        // applies no vendor default.
        if (!AppSettings.getBoolFlag("te_hide_vendor")) {
            if (getField(VENDOR_ROW) == null) {
                formField = new FormFieldDBRecord(this, VENDOR_ROW, "_vendor_id",
                        AppSettings.getTerm("Vendor"), new VendorDb());
                addField(formField);
            }
        }

        // Created unless hidden, and also when required even if the hide setting is on.
        if (!AppSettings.getBoolFlag("hide_te_payment_type") || AppSettings.getBoolFlag("require_te_payment_type")) {
            if (getField(PAYMENT_TYPE_ROW) == null) {
                // fall back to the default payment type
                if (_ticketData != null && _ticketData.getPayment_typeid() == 0) {
                    _ticketData.setPayment_typeid(DbHelper.getInstance().getDefaultPaymentTypeId());
                }

                formField = new FormFieldDBRecord(this,
                        PAYMENT_TYPE_ROW,
                        "_payment_type_id",
                        AppSettings.getTerm("Paymenttype"),
                        new PaymenttypeDb());
                // only require a payment type if the company has any
                if (AppSettings.getBoolFlag("require_te_payment_type") && db.dbHasRecords("paymenttype")) {
                    formField.setRequiredOffForm(true);
                }
                addField(formField);
            }
        }

        if (getField(STATUS_ROW) == null) {
            formField = new FormField(this, STATUS_ROW,
                    "_ticket_status", "Status");

            // The status field is built after the payment field, so on the first call this lookup
            // finds the payment field whenever it is shown. Only the exact text "Company paid"
            // forces status "N" and locks the field.
            if (AppSettings.getBoolFlag("te_company_paid_non_reimbursable") &&
                    getField(PAYMENT_TYPE_ROW) != null && getField(PAYMENT_TYPE_ROW).getTextValue() != null &&
                    getField(PAYMENT_TYPE_ROW).getTextValue().compareTo("Company paid") == 0) {
                String statusValue = "N";
                if (_ticketData != null) {
                    _ticketData.setStatus(statusValue);
                }
                formField.setTextValue(statusValue);
                formField.setEditableDefault(false);
            } else {
                String defaultStatus = "";
                if (_ticketData != null) {
                    defaultStatus = DbHelper.getInstance().getDefaultStatus(_ticketData.getPayment_typeid());
                }
                // Otherwise the payment type's default status fills only an empty ticket status.
                if (_ticketData != null && (!defaultStatus.isEmpty()) && _ticketData.getStatus().isEmpty()) {
                    _ticketData.setStatus(defaultStatus);
                    formField.setTextValue(defaultStatus);
                }
            }
            addField(formField);
        }

        // Expense location appears only with the item-based tax location setting, the same
        // condition initFormData and onItemChange check.
        if (AppSettings.getBoolFlag("auto_ticket_tax_location_from_item")) {
            if (getField(EXPENSE_LOCATION_ROW) == null) {
                formField = new FormFieldDBRecord(this, EXPENSE_LOCATION_ROW,
                        "user_location_id", AppSettings.getTerm("Expense") + " " + AppSettings.getTerm("location"), new UserLocationDb());
                addField(formField);
            }
        }

        if (AppSettings.getBoolFlag("tax_location_ticket")) {
            if (getField(TAX_LOCATION_ROW) == null) {
                formField = new FormFieldDBRecord(this, TAX_LOCATION_ROW,
                        "tax_location_id", AppSettings.getTerm("Tax_location"), new TaxLocationDb());
                addField(formField);
            }
        }

        if (AppSettings.getBoolFlag("te_non_billable_tickets")) {
            if (getField(NON_BILLABLE_ROW) == null) {
                // The toggle shows "billable" while the record stores non_billable; setBoolValue
                // and getBoolValue invert between them.
                formField = new FormFieldToggle(this, NON_BILLABLE_ROW,
                        "billable", "Billable " + AppSettings.getTerm("ticket"));
                addField(formField);
            }
        }

        if (!AppSettings.getBoolFlag("te_hide_city")) {
            if (getField(LOCATION_ROW) == null) {
                formField = new FormField(this, LOCATION_ROW,
                        "city", AppSettings.getTerm("Location"));
                addField(formField);
            }
        }
        if (getField(DESCRIPTION_ROW) == null) {
            formField = new FormField(this, DESCRIPTION_ROW,
                    "description", "Description");
            addField(formField);
        }
        if (getField(NOTES_ROW) == null) {
            formField = new FormField(this, NOTES_ROW,
                    "notes", "Notes");
            addField(formField);
        }

        if (getField(CURRENCY) == null) {
            formField = new FormField(this, CURRENCY, "currency", AppSettings.getTerm("Currency"));
            formField.setRequiredOffForm(true); // don't allow empty currency
            addField(formField);
        }

        if (getField(EXCHANGE_RATE_OVERRIDE) == null) {
            formField = new FormField(this, EXCHANGE_RATE_OVERRIDE, "exchange_rate_override", "Exchange rate override");
            // With the "ticket_nomodify" receipt style the override toggle is read-only;
            // typeChanged also locks the rate field under this style.
            if (AppSettings.getFlagValue("te_foreign_receipt_style").equals("ticket_nomodify")) {
                formField.setEditable(false);
            }
            formField.setRequiredOffForm(true);
            addField(formField);
        }

        if (getField(CURRENCY_RATE) == null) {
            formField = new FormFieldDouble(this, CURRENCY_RATE, "currency_rate", "Exchange rate", 9);
            formField.setRequiredOffForm(true);
            addField(formField);
        }

        if (getField(CURRENCY_FOREIGN_RECEIPT) == null) {
            // No record property; its value comes from _isForeign in getBoolValue and
            // getTextValue.
            formField = new FormFieldToggle(this, CURRENCY_FOREIGN_RECEIPT, null, "Foreign currency");
            addField(formField);
        }

        if (getField(FormData.ATTACHMENT_COUNTER_FIELD) == null) {
            // Its value is counted live by AttachmentManager in getTextValue and getIntValue
            // rather than read from a property.
            formField = new FormField(this, FormData.ATTACHMENT_COUNTER_FIELD, "attachments", AppSettings.getTerm("Ticket") + " attachments:");
            addField(formField);
        }

        // read-only field (info only)
        if (getField(FormData.ATTACHMENT_ID_FIELD) == null) {
            formField = new FormField(this, FormData.ATTACHMENT_ID_FIELD, "attachmentid", "Attachment ID");
            addField(formField);
        }

        updateCustomFields();  // custom fields must update last
    }

    @Override
    public String getFilterStatusStr() {
        String retValue = "";
        if (_ticketData != null) {
            EnvelopeDb envelope = getParentEnvelope();
            if (envelope != null) {
                retValue = envelope.getStatus();
            }

        }
        return retValue;
    }

    /**
     * @param f_isForeign the f_isForeign to set
     */
    public void setForeign(boolean f_isForeign) {
        this._isForeign = f_isForeign;
    }

    /**
     * @return the f_isForeign
     */
    public boolean isForeign() {
        return _isForeign;
    }

    /**
     * Looks the envelope up by p_cntr on every call; returns null when there is no ticket or
     * p_cntr is not positive.
     */
    public EnvelopeDb getParentEnvelope() {
        EnvelopeDb envelope = null;

        if (_ticketData != null) {
            int nEnvelopeID = _ticketData.getP_cntr();
            if (nEnvelopeID > 0) {
                envelope = (EnvelopeDb) DbHelper.getInstance().getRecordWithId(
                        EnvelopeDb.class, nEnvelopeID);
            }
        }
        return envelope;
    }

    /**
     * A foreign receipt's currency is always editable. A home-currency ticket is locked when the
     * company is single-currency or either envelope-currency setting is on; otherwise the currency
     * field's default editability applies. It needs the currency field and a current company.
     */
    public boolean isCurrencyEditable() {
        boolean currencyEditable = getField(CURRENCY)._editableDefault;

        if (isForeign()) {
            currencyEditable = true;
        } else {
            CompanyDb company = DbHelper.getInstance().getCurrentCompany();
            if (!company.is_multicurrency()
                    || AppSettings.getBoolFlag("te_ticket_use_envelope_currency")
                    || AppSettings.getBoolFlag("te_lock_down_mc")) {
                currencyEditable = false;
            }
        }
        return currencyEditable;
    }

    /**
     * total = currency_cost × rate × quantity, with the rate parsed from its stored string;
     * currency_cost 10, rate "1.25" and quantity 2 give 25. The home cost is not used here.
     */
    public void calculateForeignTotal() {
        if (_ticketData != null) {
            double exchangeRate = Util.parseDouble(_ticketData.getCurrency_rate());
            double quantity = _ticketData.getQuantity();
            double currentCost = _ticketData.getCurrency_cost();
            double total = currentCost * exchangeRate;
            total = total * quantity;
            _ticketData.setTotal(total);
        }
    }

    /**
     * Puts the price in the amount slot for the current mode and zeroes the other one. In home
     * mode total = quantity × cost, so 3 × 4.5 gives 13.5; in foreign mode calculateForeignTotal
     * sets the total.
     */
    public void setPrice(double price) {
        if (_ticketData != null) {
            if (isForeign()) {
                _ticketData.setCost(0.0d);
                _ticketData.setCurrency_cost(price);
                calculateForeignTotal();
            } else {
                _ticketData.setCost(price);
                _ticketData.setTotal(_ticketData.getQuantity()
                        * _ticketData.getCost());
                _ticketData.setCurrency_cost(0.0d);
            }
        }
    }

    /**
     * itemid holds the item's web id, so the lookup goes by web id. Returns the item name, plus "
     * : price / unit" when pricing is requested and the cost is positive, or "" when there is no
     * item.
     */
    public String getCurrentExpenseItemText(boolean appendPricing) {
        String retVal = "";
        int expenseItemId = 0;

        if (_ticketData != null) {
            expenseItemId = _ticketData.getItemid();
        }

        if (expenseItemId > 0) {
            ItemDb expenseItem = (ItemDb) DbHelper.getInstance()
                    .getRecordsWithWebId(ItemDb.class, expenseItemId);
            if (expenseItem != null) {
                String costString = expenseItem.getName();
                if (expenseItem.getCost() > 0 && appendPricing) {
                    // Locale.US keeps '.' as the decimal separator whatever the device locale.
                    String appendString = String.format(Locale.US, " : " + AppConstants.TICKET_PRICE_DECIMAL_PRECISION_FORMAT + " / %s",
                            expenseItem.getCost(), expenseItem.getUnitm());
                    costString += appendString;
                }
                retVal = costString;
            }

        }
        return retVal;
    }

    /**
     * Recomputes the total with the same formulas as setPrice, without moving the price between
     * cost and currency_cost.
     */
    public void updateTotal() {
        if (isForeign()) {
            calculateForeignTotal();
        } else {
            if (_ticketData != null) {
                _ticketData.setTotal(_ticketData.getQuantity()
                        * _ticketData.getCost());
            }
        }
    }

    /**
     * Aligns currency, rate and price fields with the foreign flag. Home mode hides the currency
     * field for single-currency companies and, for new tickets, moves currency_cost into cost.
     * Foreign mode shows the rate, fills currency_symbol, can refetch the rate, and moves cost
     * into currency_cost for new tickets.
     */
    public void typeChanged(boolean resetRate, Date rateDateOverride) {
        CompanyDb company = DbHelper.getInstance().getCurrentCompany();
        EnvelopeDb envelope = this.getParentEnvelope();
        FormField currencyField = getField(CURRENCY);
        FormField rateField = getField(CURRENCY_RATE);

        // Runs first so the rate and override rows are shown or hidden to match the flag before
        // the currency field is handled.
        updateCurrencyRateField();  //before processing currency field validate

        if (!isForeign()) {
            // move the price to the right field
            // do we have multiple currency for the company?
            if ((company != null) && (!company.is_multicurrency())
                    && (currencyField != null)) {
                currencyField.setVisible(false);
                currencyField.setTextValue(company.getBase_currency());
            }
            // The currency field is always created by updateFields, so it is present here.
            currencyField.setEditable(this.isCurrencyEditable());

            // Only new tickets have their amount moved; existing tickets keep cost and
            // currency_cost as stored.
            if ((_ticketData != null) && (_ticketData.getCurrency_cost() > 0.0d) && isAddingNew()) {
                _ticketData.setCost(_ticketData.getCurrency_cost());
                _ticketData.setCurrency_cost(0);
            }
        } else {
            if (rateField != null) {
                rateField.setVisible(true);
            }
            // do we have multiple currency for the company?
            if ((company != null) && (!company.is_multicurrency())
                    && (currencyField != null)) {
                currencyField.setVisible(true);
            }
            // The receipt currency is filled only when empty: the ticket currency first, then the
            // envelope currency, then the company base. A ticket with currency "" in an envelope
            // in "EUR" gets symbol "EUR".
            if ((_ticketData != null) && (_ticketData.getCurrency_symbol().length() == 0)) {
                if (_ticketData.getCurrency().length() == 0) {
                    if (company != null && envelope != null) {
                        String symbol = envelope.getCurrency().length() > 0 ?
                                envelope.getCurrency() : company.getBase_currency();
                        _ticketData.setCurrency_symbol(symbol);
                    }
                } else {
                    _ticketData.setCurrency_symbol(_ticketData.getCurrency());
                }
            }
            if ((_ticketData != null)
                    && (_ticketData.getCurrency_symbol().length() > 0)) {

                // Fetches the rate from the envelope currency (or the company base) to the receipt
                // currency, for rateDateOverride. Envelope and company are read without checks
                // here, so callers passing resetRate need both present.
                if (resetRate) {
                    String symbol = envelope.getCurrency().length() > 0 ? envelope.getCurrency() : company.getBase_currency();
                    double rate = DbHelper.getInstance().getExchangeRate(symbol, _ticketData.getCurrency_symbol(), rateDateOverride);
                    // Stored with Locale.US formatting so later Double.valueOf and
                    // Util.parseDouble calls read a '.' separator.
                    _ticketData.setCurrency_rate(String.format(Locale.US, AppConstants.CURRENCY_RATE_DECIMAL_PRECISION_FORMAT, rate));
                }

                if ((_ticketData.getCost() > 0.0d) && isAddingNew()) {
                    _ticketData.setCurrency_cost(_ticketData.getCost());
                    _ticketData.setCost(0);
                }
            }

            // Both fields are always created by updateFields, so these lookups find them.
            if (AppSettings.getFlagValue("te_foreign_receipt_style").equals("ticket_nomodify")) {
                rateField.setEditable(false);
                this.getField(EXCHANGE_RATE_OVERRIDE).setEditable(false);
            }

            currencyField.setEditable(this.isCurrencyEditable());
        }
    }

    /**
     * The rate and override rows are visible only in foreign mode; missing fields are ignored.
     */
    public void updateCurrencyRateField() {
        FormField currencyRateField = getField(CURRENCY_RATE);
        if (currencyRateField != null) {
            currencyRateField.setVisible(isForeign());
        }

        FormField currencyRateOverride = getField(EXCHANGE_RATE_OVERRIDE);
        if (currencyRateOverride != null) {
            currencyRateOverride.setVisible(isForeign());
        }

    }

    /**
     * Makes the foreign-receipt toggle read-only; a missing toggle is ignored.
     */
    public void disableCurrencyForeign() {
        FormField currencyRateField = getField(CURRENCY_FOREIGN_RECEIPT);
        if (currencyRateField != null) {
            currencyRateField.setEditable(false);
        }
    }

    // ret value:  true  - called for confirmation
    //             false - no need for confirmation
    public boolean onItemChange(boolean bDontAsk) {
        boolean retValue = false;
        ItemDb item = null;
        int selItemId = 0;

        if (_ticketData != null) {
            selItemId = _ticketData.getItemid();
        }

        if (selItemId > 0) {
            item = (ItemDb) DbHelper.getInstance().getRecordsWithWebId(
                    ItemDb.class, selItemId);
        }

        // The item is looked up by web id; a missing item leaves the ticket unchanged and sends no
        // change notice.
        if (item != null) {
            if (!AppSettings.getBoolFlag("te_no_auto_populate_description")) {
                String description = item.getName();
                setTextValue(FormDataTicket.DESCRIPTION_ROW, description);
            }

            double currentPrice = 0.0d;
            String currentCurrency = null;
            if (_ticketData != null) {
                if (this.isForeign()) {
                    currentPrice = _ticketData.getCurrency_cost();
                    currentCurrency = _ticketData.getCurrency_symbol();
                } else {
                    currentPrice = _ticketData.getCost();
                    currentCurrency = _ticketData.getCurrency();
                }
            }


            // A zero item cost leaves the ticket's price and currency untouched.
            if (item.getCost() != 0.d) {
                if ((currentPrice != item.getCost()) ||
                        (currentCurrency == null) ||
                        (!currentCurrency.equals(item.getCurrency()))) {

                    if (item.getCost_is_fixed() || bDontAsk) { //aggregate to 3 decimals to avoid 8,090000000000001 in the db
                        String dbTmp = String.format(Locale.US, AppConstants.TICKET_PRICE_DECIMAL_PRECISION_FORMAT, item.getCost());
                        double dbPrice = Util.parseDouble(dbTmp);
                        this.setPrice(dbPrice);
                    } else {
                        retValue = true;
                    }


                    FormField fieldCurrency = getField(CURRENCY);
                    // Runs whether or not the price was applied, so a price awaiting confirmation
                    // already shows the item's currency.
                    fieldCurrency.setTextValue(item.getCurrency());
                }
            }

            if (AppSettings.getBoolFlag("auto_ticket_tax_location_from_item")) {
                int locationid = 0;
                int taxLocationVal = 0;

                if (_ticketData != null) {
                    locationid = _ticketData.getUser_locationid();
                }

                if (locationid != 0) {
                    taxLocationVal = DbHelper.getInstance().getTaxLocationForItemAndUserLocation(item.getWebid(), locationid);
                }

                // TAX_LOCATION_ROW has no explicit case in setIntValue, so the value is stored
                // through the reflective setTax_location_id; no expense location gives 0.
                this.setIntValue(TAX_LOCATION_ROW, taxLocationVal);
            }

            notifyOnDataChanged();
        }
        return retValue;
    }

    /**
     * Called by setIntValue when the expense location changes; pairs the new location with the
     * current item to look up the tax location, and resets it to 0 when the location is 0.
     */
    private void onExpenseLocationChange(int locationid) {
        if (AppSettings.getBoolFlag("auto_ticket_tax_location_from_item")) {
            int taxLocationVal = 0;

            int itemid = 0;

            if (_ticketData != null) {
                itemid = _ticketData.getItemid();
            }

            if (locationid != 0) {
                taxLocationVal = DbHelper.getInstance().getTaxLocationForItemAndUserLocation(itemid, locationid);
            }

            // Sets TAX_LOCATION_ROW, not EXPENSE_LOCATION_ROW, so this does not call itself again.
            this.setIntValue(TAX_LOCATION_ROW, taxLocationVal);

            notifyOnDataChanged();
        }
    }

    @Override
    public boolean validate() {
        prepareFieldsForValidation();
        boolean bRetVal = true;
        StringBuilder errMsgBuilder = new StringBuilder();
        DbHelper db = DbHelper.getInstance();

        FormField itemField = getField(ITEM_ROW);
        FormField dateField = getField(DATE_ROW);
        FormField refNumField = getField(REF_NUM_ROW);
        FormField priceField = getField(PRICE_ROW);
        FormField cpField = getField(CLIENT_PROJECT_ROW);
        FormField paymentField = getField(PAYMENT_TYPE_ROW);

        if (paymentField != null) {
            // Clears a payment error from an earlier run, because the check below only ever sets
            // one.
            paymentField.setError(FormField.ERROR_VALID, "");
        }

        if (_ticketData != null) {
            if (0 == _ticketData.getItemid()) {
                // itemid 0 is an error only when the item field is required; updateFields always
                // creates that field.
                if (itemField.isRequired()) {
                    itemField.setError(FormField.ERROR_MISSING_VALUE, itemField
                            .getDisplayName()
                            + " missing. Required fields are marked by an asterisk.");
                    bRetVal = false;
                }
            }
        }

        // The date bounds check runs only under this setting; the message built by
        // isWithinEnvelopeBounds goes on the date field.
        if (AppSettings.getBoolFlag("te_suppress_name")) {
            if (!isWithinEnvelopeBounds(errMsgBuilder)) {
                bRetVal = false;
                dateField.setError(FormField.ERROR_BAD_VALUE,
                        errMsgBuilder.toString());

            }
        }

        if (_ticketData != null) {

            // Check for the Ref number been not null and is unique
            if ((_ticketData.getReference_number() != null)
                    && (_ticketData.getReference_number().length() > 0)
                    && (isRefNumInUse())) {
                // Suggests the envelope's next free number: if "5" is taken and the highest
                // reference is "9", the message says to try 10.
                int nextAvailNumber = getNextAvailRefNum();

                String sErrorMessage = String
                        .format(refNumField.getDisplayName()
                                        + " %s is already in use in this %s.\n\n"
                                        + "Try using %d instead.",
                                _ticketData.getReference_number(),
                                AppSettings.getTerm("envelope"),
                                nextAvailNumber);
                refNumField.setError(FormField.ERROR_BAD_VALUE,
                        sErrorMessage);
                bRetVal = false;
            }
            // The price is checked in the slot the mode uses, currency_cost for foreign and cost
            // for home; only exactly zero fails.
            if ((isForeign() && _ticketData.getCurrency_cost() == 0)
                    || (!isForeign() && _ticketData.getCost() == 0)) {

                priceField
                        .setError(
                                FormField.ERROR_MISSING_VALUE,
                                priceField.getDisplayName()
                                        + " missing. Required fields are marked by an asterisk.");
                bRetVal = false;
            }
            // Same rule as in updateFields: required only with the setting on and payment types
            // present.
            if (paymentField != null && _ticketData.getPayment_typeid() == 0 &&
                    AppSettings.getBoolFlag("require_te_payment_type") && db.dbHasRecords("paymenttype")) {
                paymentField.setError(FormField.ERROR_MISSING_VALUE, paymentField.getDisplayName()
                        + " missing. Required fields are marked by an asterisk.");
                bRetVal = false;
            }
        }


        boolean bCustomerMissing = false;
        // CPTController decides whether an empty choice is allowed for expenses; the project rule
        // depends on the chosen customer, and the task rule below depends on the chosen project.
        if (_ticketData != null && 0 == _ticketData.getCustomerid() && !CPTController.isEmptySelectionOfCustomerAllowed(OpenAirApplication.EXPENSE)) {
            bCustomerMissing = true;
        }

        boolean bProjectMissing = false;
        if (_ticketData != null && 0 >= _ticketData.getProjectid() && !CPTController.isEmptySelectionOfProjectAllowed(_ticketData.getCustomerid(), OpenAirApplication.EXPENSE)) {
            bProjectMissing = true;
        }

        if (bCustomerMissing || bProjectMissing) {

            StringBuilder errorMsg = new StringBuilder();
            // For example, with both missing the message reads "Customer and Project missing.
            // Required fields are marked by an asterisk.", using the configured terms.
            if (bCustomerMissing && bProjectMissing) {
                errorMsg.append(AppSettings.getTerm("Customer")).append(" and ").append(AppSettings.getTerm("Project"));
            } else if (bCustomerMissing) {
                errorMsg.append(AppSettings.getTerm("Customer"));
            } else if (bProjectMissing) {
                errorMsg.append(AppSettings.getTerm("Project"));
            }
            errorMsg.append(" missing. Required fields are marked by an asterisk.");

            String value = errorMsg.toString();
            cpField.setError(FormField.ERROR_MISSING_VALUE, value);
            bRetVal = false;
        }

        boolean bProjectTaskMissing = false;
        if (_ticketData != null && 0 >= _ticketData.getProjecttaskid() && !CPTController.isEmptySelectionOfProjectTaskAllowed(_ticketData.getProjectid(), OpenAirApplication.EXPENSE)) {
            bProjectTaskMissing = true;
        }

        if (bProjectTaskMissing) {
            cpField.setError(FormField.ERROR_MISSING_VALUE, AppSettings.getTerm("Project_task")
                    + " missing. Required fields are marked by an asterisk.");
            bRetVal = false;
        }

        // The && means the base validation runs only after every ticket check passes.
        if (bRetVal && super.validate()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the ticket date against the envelope period, optionally widened. Returns true when
     * outside dates are allowed with approval, when there is no envelope or envelope dates, or
     * when the start year is 1980 or earlier. On failure it appends a message to errMsg and
     * returns false.
     */
    protected boolean isWithinEnvelopeBounds(StringBuilder errMsg) {
        boolean withinBounds = true;

        if (AppSettings.getBoolFlag("te_allow_outside_with_approval")) {
            return withinBounds;
        }

        EnvelopeDb envelope = this.getParentEnvelope();
        if (envelope != null) {
            Date envelopeStart = envelope.getDate_start();
            Date envelopeEnd = envelope.getDate_end();

            // getYear counts years from 1900, so adding 1900 gives the calendar year.
            if (envelopeStart != null && envelopeEnd != null
                    && ((envelopeStart.getYear() + 1900) > 1980)) { //small value is most likely buggus date

                // validate extended bounds
                // te_allow_outside_of_period is a multiplier of the envelope duration
                int nExtend = Util.parseInt(AppSettings.getFlagValue("te_allow_outside_of_period"));
                // Envelope 1st to 7th at midnight: 6 days plus the added day gives 7 days; a
                // multiplier of 1 with "after" moves the end to the 14th, and a multiplier of 0
                // widens nothing.
                long durationMS = envelopeEnd.getTime()
                        - envelopeStart.getTime();
                durationMS = durationMS
                        + TimeUnit.HOURS
                        .toMillis(24); /*
                                     * compute as 24 hours == 1 day, if start and
									 * end in same day duration is 0 days
									 */
                durationMS = durationMS * nExtend; /* extend 1, 2, 3... times */

                String extendWhen = AppSettings.getFlagValue("te_allow_outside_of_period_when");
                Date envEndExt = new Date(envelopeEnd.getTime());
                Date envStrtExt = new Date(envelopeStart.getTime());

                // An empty setting keeps the envelope's own dates; a value containing both words
                // widens both ends by the same amount.
                if (extendWhen.length() > 0) {
                    if (extendWhen.contains("before")) {
                        envStrtExt.setTime(envelopeStart.getTime() - durationMS);
                    }
                    if (extendWhen.contains("after")) {
                        envEndExt.setTime(envelopeEnd.getTime() + durationMS);
                    }
                }

                if (_ticketData != null) {
                    Date ticketDate = _ticketData.getDate();
                    if (ticketDate != null) {

                        // before and after are strict, so a date equal to either bound passes.
                        if (ticketDate.before(envStrtExt)
                                || ticketDate.after(envEndExt)) {
                            DateFormat dfMedium = SimpleDateFormat
                                    .getDateInstance(DateFormat.MEDIUM);
                            String errorString = String.format(
                                    "Date must be between %s and %s",
                                    dfMedium.format(envStrtExt),
                                    dfMedium.format(envEndExt));
                            errMsg.append(errorString);
                            return false;
                        }
                    }
                }
            }
        }
        return withinBounds;
    }

    /**
     * Scans the envelope's tickets, skipping this one by local id, and matches reference strings
     * exactly, so "07" and "7" do not clash. Without an envelope or a ticket it returns false.
     */
    protected boolean isRefNumInUse() {
        boolean bRetVal = false;
        EnvelopeDb _envelope = this.getParentEnvelope();

        if (_envelope != null && _ticketData != null) {
            List<TicketDb> tkcs = DbHelper.getInstance().getTicketsForEnvelope(_envelope.getId());
            Iterator<TicketDb> iter = tkcs.iterator();
            while (iter.hasNext()) {
                TicketDb t = iter.next();
                if (t.getId() != _ticketData.getId()) {
                    if ((t.getReference_number() != null)
                            && (t.getReference_number().equals(_ticketData.getReference_number()))) {
                        // refnum is in use
                        bRetVal = true;
                        break;
                    }
                }
            }
        }
        return bRetVal;
    }

    /**
     * Returns the highest reference number parsed from the envelope's tickets plus one; references
     * "2" and "10" give 11, and an empty envelope gives 1.
     */
    protected int getNextAvailRefNum(int nEnvelopeID) {
        int maxNum = 0;

        List<TicketDb> tkcs = DbHelper.getInstance().getTicketsForEnvelope(nEnvelopeID);
        Iterator<TicketDb> iter = tkcs.iterator();
        while (iter.hasNext()) {
            TicketDb t = iter.next();
            int refnum = Util.parseInt(t.getReference_number());
            if (refnum > maxNum) {
                maxNum = refnum;
            }
        }
        maxNum++;
        return maxNum;
    }

    /**
     * Uses the ticket's p_cntr as the envelope id, or 0 when there is no ticket.
     */
    protected int getNextAvailRefNum() {
        int nEnvelopeId = 0;

        if (_ticketData != null) {
            nEnvelopeId = _ticketData.getP_cntr();
        }
        return getNextAvailRefNum(nEnvelopeId);
    }

    /**
     * Customer and project are required by the setting or by one-project-per-envelope mode.
     */
    protected boolean isRequiredCustomerProjectInEnvelope() {
        return (AppSettings.getBoolFlag("require_te_cp") || AppSettings.getInstance().isOneProjectPerEnvelope());
    }

    public boolean isRequiredProjectTaskInEnvelope() {
        return (AppSettings.getBoolFlag("require_te_project_task"));
    }

    /**
     * Foreign: sets the ticket currency to the envelope currency, or to the company base when the
     * envelope has none, while currency_symbol keeps the receipt currency. Home: clears
     * currency_symbol, so the next updateFields treats the ticket as not foreign.
     */
    public void fixTicketCurrency() {
        if (_ticketData != null) {
            if (isForeign()) {
                EnvelopeDb envelope = getParentEnvelope();
                String currency = null;
                if (envelope != null) {
                    currency = envelope.getCurrency();
                }

                if ((currency == null) || (currency.length() <= 0)) {
                    CompanyDb company = DbHelper.getInstance().getCurrentCompany();
                    if (company != null) {
                        currency = company.getBase_currency();
                    }
                }
                if ((currency != null) && (currency.length() > 0)) {
                    _ticketData.setCurrency(currency);
                }
            } else {

                _ticketData.setCurrency_symbol("");
            }
        }

    }

    @Override
    protected void setDefaultTextValue(FormField field) {
        if (field != null) {
            String defaultValue = FormRulesHelper.getFieldDefaultValue(getFormName(), getFieldDefaultName(field.getFieldID()));
            if (!defaultValue.isEmpty() && _ticketData != null) {
                // override some values
                switch (field.getFieldID()) {
                    case STATUS_ROW:
                        // With this setting the default status is applied as is; without it, a
                        // status field showing "Company paid" forces status "N" and locks the
                        // field.
                        if (AppSettings.getBoolFlag("te_company_paid_non_reimbursable")) {
                            _ticketData.setStatus(defaultValue);
                        } else {
                            String paidByCompanyNonReimsibleText =
                                    "Company paid";
                            if (field.getTextValue()
                                    .equals(paidByCompanyNonReimsibleText)) {
                                _ticketData.setStatus("N");
                                field.setEditableDefault(false);
                            } else {
                                _ticketData.setStatus(defaultValue);
                            }
                        }
                        break;
                    case CURRENCY:
                        if (isForeign()) {
                            _ticketData.setCurrency_symbol(defaultValue);
                        } else {
                            _ticketData.setCurrency(defaultValue);
                        }
                        break;
                    default:
                        setTextValue(field.getFieldID(), defaultValue);
                }
            }
        }

    }

    /**
     * Applies a non-empty configured default to id fields, writing both the record and the base
     * field value. A non-numeric default throws NumberFormatException from Integer.valueOf, which
     * is not caught here.
     */
    private void setDefaultIntValue(FormField field) {
        if (field != null) {
            String defaultValue = FormRulesHelper.getFieldDefaultValue(getFormName(), getFieldDefaultName(field.getFieldID()));
            if (!defaultValue.isEmpty() && _ticketData != null) {
                // override some values
                switch (field.getFieldID()) {
                    case ITEM_ROW:
                        _ticketData.setItemid(Integer.valueOf(defaultValue));
                        super.setIntValue(field.getFieldID(), Integer.valueOf(defaultValue));
                        break;
                    case FormDataTicket.PAYMENT_TYPE_ROW:
                        _ticketData.setPayment_typeid(Integer.valueOf(defaultValue));
                        // With this setting, a payment field showing "Company paid" also forces
                        // status "N" and locks the status field.
                        if (AppSettings.getBoolFlag("te_company_paid_non_reimbursable")) {
                            FormField formField = getField(STATUS_ROW);
                            String paidByCompanyNonReimsibleText =
                                    "Company paid";
                            if (field.getTextValue().equals(paidByCompanyNonReimsibleText)) {
                                String statusValue = "N";
                                _ticketData.setStatus(statusValue);
                                super.setTextValue(formField.getFieldID(), statusValue);
                                formField.setEditableDefault(false);
                            }
                        }
                        break;
                    case EXPENSE_LOCATION_ROW:
                        _ticketData.setUser_locationid(Integer.valueOf(defaultValue));
                        super.setIntValue(field.getFieldID(), Integer.valueOf(defaultValue));
                        break;
                    case TAX_LOCATION_ROW:
                        _ticketData.setTax_location_id(Integer.valueOf(defaultValue));
                        super.setIntValue(field.getFieldID(), Integer.valueOf(defaultValue));
                        break;
                    case FormData.CLIENT_FIELD:
                        // The -1 limit keeps empty parts: "12:" sets customer 12 only, ":34" sets
                        // nothing here, and "12" alone still sets the customer.
                        String[] customerProject = defaultValue.split(":", -1);
                        try {
                            if (!customerProject[0].isEmpty()) {
                                int customerId = Integer.valueOf(customerProject[0]);
                                _ticketData.setCustomerid(customerId);
                                super.setIntValue(field.getFieldID(), customerId);
                            }
                        } catch (ArrayIndexOutOfBoundsException ex) {
                            // no customer:project supplied
                        }
                        break;
                    case FormData.PROJECT_FIELD:
                        String[] custProject = defaultValue.split(":", -1);
                        try {
                            // ":34" sets project 34; "12" has no second part, so the caught
                            // ArrayIndexOutOfBoundsException leaves the project unchanged.
                            if (!custProject[1].isEmpty()) {
                                int projectId = Integer.valueOf(custProject[1]);
                                _ticketData.setProjectid(projectId);
                                super.setIntValue(field.getFieldID(), projectId);
                            }
                        } catch (ArrayIndexOutOfBoundsException ex) {
                            // no customer:project supplied
                        }
                        break;
                    case FormData.PROJECT_TASK_FIELD:
                        _ticketData.setProjecttaskid(Integer.valueOf(defaultValue));
                        super.setIntValue(field.getFieldID(), Integer.valueOf(defaultValue));
                        break;
                    default:
                        // Covers VENDOR_ROW, whose id goes through setIntValue's reflective branch
                        // to setVendorid.
                        setIntValue(field.getFieldID(), Integer.valueOf(defaultValue));
                }
            }
        }

    }

    @Override
    public void setTextValue(int fieldID, String textValue) {
        if (_ticketData != null) {
            // override some values
            switch (fieldID) {
                case STATUS_ROW:
                    _ticketData.setStatus(textValue);
                    break;
                case CURRENCY:
                    // The entered currency goes into currency_symbol for foreign receipts and
                    // currency otherwise, matching getTextValue.
                    if (isForeign()) {
                        _ticketData.setCurrency_symbol(textValue);
                    } else {
                        _ticketData.setCurrency(textValue);
                    }

                    String currencyValue = "";
                    int itemID = _ticketData.getItemid();
                    if (itemID > 0) {
                        ItemDb item = (ItemDb) DbHelper.getInstance().getRecordsWithWebId(ItemDb.class, itemID);
                    }
                    currencyValue = textValue;

                    // Listeners are told before the field value changes, and the early return
                    // skips the reflective setter.
                    notifyOnDataChanged();

                    super.setTextValue(fieldID, currencyValue);
                    return;
                default:
                    break;
            }

            try {
                String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
                String methodName = internalFieldName.substring(0, 1).toUpperCase()
                        + internalFieldName.substring(1);
                Class<?>[] string_param = {(textValue.getClass())};
                Method method = _ticketData.getClass().getMethod(
                        "set" + methodName, string_param);
                Object[] arglist = {textValue};
                method.invoke(_ticketData, arglist);
            } catch (Exception ex) {
                //NoSuchMethod
            }
        }

        super.setTextValue(fieldID, textValue);
    }

    @Override
    public String getTextValue(int fieldID) {
        String retValue = super.getTextValue(fieldID);
        if (_ticketData != null) {
            switch (fieldID) {
                case CURRENCY:
                    if (isForeign()) {
                        retValue = _ticketData.getCurrency_symbol();
                    } else {
                        retValue = _ticketData.getCurrency();
                    }
                    break;
                case CURRENCY_FOREIGN_RECEIPT:
                    if (isForeign()) {
                        retValue = "yes";
                    } else {
                        retValue = "no";
                    }
                    break;
                case STATUS_ROW:
                    retValue = TicketDb.getStatusString(_ticketData.getStatus());
                    break;
                case FormData.ATTACHMENT_COUNTER_FIELD:
                    int numberOfAttachments = AttachmentManager.getNumberOfAttachments(_ticketData);
                    retValue = String.format("%d", numberOfAttachments);
                    break;
                default:
                    try {
                        String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
                        String methodName = internalFieldName.substring(0, 1)
                                .toUpperCase() + internalFieldName.substring(1);
                        Method method = _ticketData
                                .getClass().getMethod("get" + methodName);
                        Object retObject = method.invoke(_ticketData);
                        if (retObject != null) {
                            retValue = retObject.toString();
                        }
                    } catch (Exception ex) {
                        //NoSuchMethod
                    }
            }
        }
        return retValue;
    }

    @Override
    public void setBoolValue(int fieldID, boolean boolValue) {

        if (_ticketData != null) {
            switch (fieldID) {
                case NON_BILLABLE_ROW:
                    _ticketData.setNon_billable(boolValue ? 0 : 1);
                    break;
                case CURRENCY_FOREIGN_RECEIPT:
                    this.setForeign(boolValue);
                    break;
                case EXCHANGE_RATE_OVERRIDE:
                    _ticketData.setExchange_rate_override(boolValue ? 1 : 0);
                    break;
                default:
                    break;
            }
        }
        super.setBoolValue(fieldID, boolValue);
    }

    @Override
    public boolean getBoolValue(int fieldID) {
        boolean retValue = super.getBoolValue(fieldID);
        if (_ticketData != null) {
            switch (fieldID) {
                case CURRENCY_FOREIGN_RECEIPT:
                    retValue = this.isForeign();
                    break;

                case NON_BILLABLE_ROW:
                    // NON-billable is the reverse of billable field
                    if (_ticketData.getNon_billable() == 0) { // 0 false means billable
                        retValue = true; // so we need to return true or checked
                    }
                    break;
                case EXCHANGE_RATE_OVERRIDE:
                    if (_ticketData.getExchange_rate_override() == 1) {
                        retValue = true;
                    }
                    break;
                default:
                    break;
            }
        }

        return retValue;
    }

    @Override
    public void setDoubleValue(int fieldID, double doubleValue) {

        if (_ticketData != null) {
            switch (fieldID) {
                case QTY_ROW:
                    _ticketData.setQuantity(doubleValue);
                    break;
                case CURRENCY_RATE:
                    _ticketData.setCurrency_rate(String.valueOf(doubleValue));
                    break;
                case PRICE_ROW:
                    // The price goes into the slot the current mode uses, as in getDoubleValue.
                    if (this.isForeign()) {
                        _ticketData.setCurrency_cost(doubleValue);
                    } else {
                        _ticketData.setCost(doubleValue);
                    }
                    break;
            }
        }
        super.setDoubleValue(fieldID, doubleValue);
    }

    @Override
    public double getDoubleValue(int fieldID) {
        double retValue = super.getDoubleValue(fieldID);
        if (_ticketData != null) {
            switch (fieldID) {
                case CURRENCY_RATE:
                    if (!_ticketData.getCurrency_rate().isEmpty()) {
                        retValue = Double.valueOf(_ticketData.getCurrency_rate());
                    }
                    break;

                case QTY_ROW:
                    retValue = _ticketData.getQuantity();
                    break;
                case PRICE_ROW:
                    if (this.isForeign()) {
                        retValue = _ticketData.getCurrency_cost();
                    } else {
                        retValue = _ticketData.getCost();
                    }
                    break;
            }
        }
        return retValue;
    }

    @Override
    public void setIntValue(int fieldID, int intValue) {
        if (_ticketData != null) {
            switch (fieldID) {
                case ITEM_ROW:
                    _ticketData.setItemid(intValue);
                    break;
                case REF_NUM_ROW:
                    _ticketData.setReference_number(String
                            .valueOf(intValue));
                    break;

                case PAYMENT_TYPE_ROW:
                    _ticketData.setPayment_typeid(intValue);
                    FormField statusField = getField(STATUS_ROW);
                    // Check if we need to set status to Non-Reimbursible when paid by company is selected
                    if (!AppSettings.getBoolFlag("te_company_paid_non_reimbursable")) {
                        String defaultStatus = DbHelper.getInstance().getDefaultStatus(_ticketData.getPayment_typeid());
                        if (!defaultStatus.isEmpty()) {
                            _ticketData.setStatus(defaultStatus);
                        }
                    } else {
                        FormField formField = getField(PAYMENT_TYPE_ROW);
                        // The status field is always created by updateFields; choosing another
                        // payment type unlocks it again.
                        if (formField != null && formField.getTextValue().equals("Company paid")) {
                            String statusValue = "N";
                            _ticketData.setStatus(statusValue);
                            statusField.setTextValue(statusValue);
                            statusField.setEditableDefault(false);
                        } else {
                            statusField.setEditableDefault(true);
                            String defaultStatus = DbHelper.getInstance().getDefaultStatus(_ticketData.getPayment_typeid());
                            if (!defaultStatus.isEmpty()) {
                                _ticketData.setStatus(defaultStatus);
                            }
                        }

                    }
                    break;
                case EXPENSE_LOCATION_ROW:
                    _ticketData.setUser_locationid(intValue);
                    // Stored before the tax location is recomputed, since onExpenseLocationChange
                    // reads the ticket's item with the new location.
                    onExpenseLocationChange(intValue);
                    break;
                case FormData.PROJECT_TASK_FIELD:
                    _ticketData.setProjecttaskid(intValue);
                    break;
                default:
                    try {
                        String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
                        String methodName = internalFieldName
                                .substring(0, 1).toUpperCase()
                                + internalFieldName.substring(1);
                        Method method = _ticketData
                                .getClass().getMethod("set" + methodName,
                                        int.class);
                        method.invoke(_ticketData, intValue);
                    } catch (Exception ex) {
                        //NoSuchMethod
                    }
            }
        }

        super.setIntValue(fieldID, intValue);
    }

    @Override
    public int getIntValue(int fieldID) {
        int retValue = super.getIntValue(fieldID);
        if (_ticketData != null) {
            switch (fieldID) {
                case ITEM_ROW:
                    retValue = _ticketData.getItemid();
                    break;
                case REF_NUM_ROW:
                    retValue = Integer.valueOf(_ticketData
                            .getReference_number());
                    break;
                case FormData.ATTACHMENT_COUNTER_FIELD:
                    retValue = AttachmentManager.getNumberOfAttachments(_ticketData);
                    break;
                default:
                    try {
                        String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
                        String methodName = internalFieldName
                                .substring(0, 1).toUpperCase()
                                + internalFieldName.substring(1);
                        Method method = _ticketData.getClass()
                                .getMethod("get" + methodName);
                        Object retObject = method.invoke(_ticketData);
                        if (retObject != null) {
                            retValue = (Integer) retObject;
                        }
                    } catch (Exception ex) {
                        //NoSuchMethod
                    }
            }
        }

        return retValue;
    }

    @Override
    public void setDateValue(int fieldID, Date dateValue) {
        if (_ticketData != null) {
            switch (fieldID) {
                case DATE_ROW:
                    _ticketData.setDate(dateValue);
                    break;
            }
        }
        super.setDateValue(fieldID, dateValue);
    }

    @Override
    public Date getDateValue(int fieldID) {
        Date retValue = super.getDateValue(fieldID);
        if (_ticketData != null) {
            switch (fieldID) {
                case DATE_ROW:
                    retValue = _ticketData.getDate();
                    break;
            }
        }
        return retValue;
    }

    @Override
    public void reloadData() {
        TicketDb ticketData = null;

        DbHelper db = DbHelper.getInstance();
        if (db != null && _ticketData != null && _ticketData.getId() > 0) {
            ticketData = (TicketDb) db.getRecordWithId(TicketDb.class, _ticketData.getId());
        }

        if (ticketData != null) {
            setTicketData(ticketData);
        }
    }

}
