/*
 * Edits one expense ticket held in the shared _formData. The screen has a fixed header with the
 * item, the date and a price × quantity total, a sectioned list of main and custom fields, and an
 * attachment zone. Header taps and list row taps both go to processClick. It opens a picker, text
 * or date dialog, or starts another screen for project/task or price/currency. Answers come back
 * through onDialogResult or onActivityResult, which write into _formData and refresh the views.
 * refresh rebuilds the sections, applies expense policy, recomputes the total and redraws the
 * header, and saving passes through validate and then saveRecord.
 */
package com.brivania.java.android.ui.expense;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.app.ExpensePolicyController;
import com.brivania.java.android.core.AppConstants;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.db.DataNotAvailableException;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.ItemDb;
import com.brivania.java.android.db.PaymenttypeDb;
import com.brivania.java.android.db.TaxLocationDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.db.UserLocationDb;
import com.brivania.java.android.db.VendorDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataTicket;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.form.FormFieldCustomProjectTask;
import com.brivania.java.android.form.FormFieldDate;
import com.brivania.java.android.form.FormFieldToggle;
import com.brivania.java.android.form.FormRulesHelper;
import com.brivania.java.android.ui.AttachmentZone;
import com.brivania.java.android.ui.EditingViewClientProjectTaskListActivity;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.OpenAirListEditActivity;
import com.brivania.java.android.ui.StatusDisplayHandler;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;
import com.brivania.java.android.ui.adaptor.OAListEditAdapter;
import com.brivania.java.android.ui.adaptor.SeparatedListEditAdapter;
import com.brivania.java.android.ui.adaptor.holder.BaseTextEditHolder;
import com.brivania.java.android.ui.dialog.CustomDialog;
import com.brivania.java.android.ui.dialog.DialogFactory;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.ui.editingrec.EditingPickerViewRec;
import com.brivania.java.android.ui.editingrec.EditingStaticArrayViewRec;
import com.brivania.java.android.ui.editingrec.EditingViewRec;
import com.brivania.java.android.ui.list.ListRecord;
import com.brivania.java.android.utils.Util;
import com.brivania.rwjsdk.OAParser;
import com.brivania.rwjsdk.OAParserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Serves as its own dialog callback, list row click listener and attachment zone listener.
 * _formData, _adapter, _readOnly and the save and back flags come from the base class chain and
 * are shared by every method below.
 */
public class TicketEditActivity extends TicketEditBaseActivity implements CustomDialog.CustomDialogInterface, AdapterView.OnItemClickListener, AttachmentZone.AttachmentZoneListener {
    /**
     * Created in initUIComponents and dereferenced without a null check in refreshGUI, so
     * initUIComponents must run before any refresh.
     */
    private AttachmentZone _attachmentZone;
    /**
     * Replaced on every refresh and null until the first one. refreshGUI sets its visibility from
     * its current count.
     */
    private TicketEditViewAdapter _customEditViewAdapter;

    // custom dialog results
    @Override
    public void onDialogResult(int resultCode, int fieldType, DialogResult result) {
        // A cancelled dialog, or one with no result, leaves the form untouched, and then no rules
        // pass or redraw happens either.
        if (resultCode == android.app.Activity.RESULT_OK && result != null) {
            switch (fieldType) {
                case FormDataTicket.ITEM_ROW: // item
                {
                    // The new item id is stored first because onItemChange and updateHeaderView
                    // both read the current item back from _formData.
                    _formData.setIntValue(fieldType, result.getInt());

                    // ask user if he wants to change the price too
                    this.onItemChange(false);
                    // A full refresh follows, so the new item's text, any policy-driven changes
                    // and the recomputed total appear.
                    this.refresh();
                }
                break;
                case FormDataTicket.DATE_ROW: // date
                {
                    _formData.setDateValue(fieldType, result.getDate());
                    // The date also triggers a full refresh, which reruns the policy update and
                    // the total. The plain text and lookup cases below rely only on the rules pass
                    // and notifyDataSetChanged at the end.
                    this.refresh();
                }
                break;
                case FormDataTicket.REF_NUM_ROW: {
                    // The reference number comes back from a numeric edit dialog and is stored as
                    // an int.
                    _formData.setIntValue(fieldType, result.getInt());
                }
                break;
                case FormDataTicket.STATUS_ROW:
                case FormDataTicket.LOCATION_ROW:
                case FormDataTicket.DESCRIPTION_ROW:
                case FormDataTicket.NOTES_ROW: {
                    // Status comes from the static R/N picker as a one-letter code. Location,
                    // description and notes come from text dialogs.
                    String result_str = result.getString();
                    _formData.setTextValue(fieldType, result_str);
                }
                break;
                case FormDataTicket.VENDOR_ROW:
                case FormDataTicket.PAYMENT_TYPE_ROW:
                case FormDataTicket.EXPENSE_LOCATION_ROW:
                case FormDataTicket.TAX_LOCATION_ROW: {
                    // These four lookups store the id of the record chosen in their picker.
                    _formData.setIntValue(fieldType, result.getInt());
                }
                break;
                default:
                    // Any other id, including custom fields above CUSTOM_ID_OFFSET, is passed to
                    // the form data to interpret.
                    _formData.onDialogResult(resultCode, fieldType, result);
            }

            // When applyRules returns true, refreshGUI also redraws attachments, invalidates the
            // list views and resets custom section visibility. notifyDataSetChanged runs whenever
            // a result was accepted.
            if (FormRulesHelper.applyRules(_adapter)) {
                this.refreshGUI();
            }
            _adapter.notifyDataSetChanged();
        }
    }

    // result from other screens
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns from login or single sign-on carry an operationState bundle that tells which
        // pending action to resume.
        if (requestCode == OpenAirApplication.REQ_CODE_LOGIN || requestCode == OpenAirApplication.REQ_CODE_SSO_WEBVIEW) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                // Stays -1 when there is no intent or no bundle. A bundle without an "action" key
                // yields 0 from Bundle.getInt, which takes the form-data branch.
                int action = -1;
                if (data != null) {
                    Bundle localData = data.getBundleExtra("operationState");
                    if (localData != null) {
                        action = localData.getInt("action");
                    }
                }

                switch (action) {
                    case 0:
                        // Case 0 needs a bundle to have been read, so data is non-null here.
                        FormData resultFormData = (FormData) data.getSerializableExtra("formData");
                        if (resultFormData != null) {
                            this.setFormData(resultFormData);
                        }
                        this.refresh();
                        break;

                    case OpenAirListActivity.ACTION_DELETE:
                        // A delete that was interrupted by the login is resumed.
                        deleteRecord(this);
                        break;

                    case OpenAirListActivity.ACTION_SAVE:
                        // A resumed save is always sent as an add, and it goes through the
                        // overridden saveRecord, so the currency fix still runs.
                        saveRecord(OAParser.oaAction.oaAdd);
                        break;
                }
            }
        } else {
            // from class EditingPriceCurrencyRate
            if (resultCode == android.app.Activity.RESULT_OK) {
                // Every other request code lands here, including the 0 used for the project/task
                // screen and the price screen.
                if (data != null) {
                    // The returned form data replaces the current one only when present, but
                    // refresh runs whenever an intent came back.
                    FormData resultData = (FormData) data.getSerializableExtra("formData");
                    if (resultData != null) {
                        this.setFormData(resultData);
                    }
                    this.refresh();
                }
            }
        }
    }

    @Override
    public String getListLabel() {
        // Prefixes the configured term for "ticket" with the state string from the base class.
        return getStateString() + AppSettings.getTerm("ticket");
    }

    /**
     * With bDontAsk false, the form data decides whether to ask about the standard price. The Yes
     * button calls this again with bDontAsk true, and the No button only dismisses the dialog.
     */
    private void onItemChange(boolean bDontAsk) {
        boolean bAskNow = ((FormDataTicket) _formData).onItemChange(bDontAsk);
        if (bAskNow) {
            // The item's display text fills the quoted part of the question.
            String expenseItemName = ((FormDataTicket) _formData).getCurrentExpenseItemText(false);
            new AlertDialog.Builder(this)
                    .setTitle("Question")
                    .setMessage("Do you want to change the price to the standard price for \"" + expenseItemName + "\"?")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onItemChange(true);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        // update display
        updateHeaderView();
        // The header and list update at once, before the user answers, because show() does not
        // block. A Yes answer runs the update again after the second onItemChange.
        _adapter.notifyDataSetChanged();
    }

    /**
     * Dispatches header taps and list row taps. Null and non-editable fields are ignored. Each
     * case builds an editing record with title, current value and input type and shows the
     * matching dialog, whose answer returns to onDialogResult under the same field id.
     */
    private void processClick(FormField formField) {
        // The simple text and date cases fill this shared record, while the picker cases build
        // their own.
        EditingViewRec edit = new EditingViewRec();
        if (formField != null && formField.isEditable()) {
            edit._editFieldType = formField.getFieldID();
            // ids above 1000 are custom fields
            if (formField.getFieldID() > FormData.CUSTOM_ID_OFFSET) {
                // Custom fields open their own editors through the form data.
                _formData.processClickOnCustomField(formField, this);
            } else {
                switch (formField.getFieldID()) {
                    case FormDataTicket.ITEM_ROW: {
                        // Item choices are limited to those the expense policy allows for the
                        // ticket's current project id.
                        List<Integer> filterIDs = ExpensePolicyController.getListOfAllowedExpenseItems(_formData.getIntValue(FormData.PROJECT_FIELD));
                        EditingPickerViewRec rec = EditingViewRec.getListEditRec(FormDataTicket.ITEM_ROW, AppSettings.getTerm("Item"), "Item", new ItemDb(), _formData.getIntValue(FormDataTicket.ITEM_ROW), filterIDs);
                        // Rows are loaded into the picker record before the dialog is shown.
                        rec.populateData(false);
                        DialogFactory.showPickerIdListDialog(this, rec);
                    }
                    break;
                    case FormDataTicket.DATE_ROW: {
                        edit._editFieldType = FormDataTicket.DATE_ROW;
                        EditingViewRec.getDateFieldEditIntent(edit, AppSettings.getTerm("Date"), _formData.getDateValue(FormDataTicket.DATE_ROW), this);
                        DialogFactory.showDatePickerDialog(this, edit);
                    }
                    break;
                    case FormDataTicket.REF_NUM_ROW:
                        edit._editTitle = formField.getDisplayName();
                        edit._textValue = formField.getTextValue();
                        edit._editType = EditingViewRec.EditType.Numeric;
                        // The current text is edited with a numeric keyboard type, and the result
                        // is stored as an int in onDialogResult.
                        DialogFactory.showEditTextDialog(this, edit, formField.getFieldID());
                        break;
                    case FormDataTicket.CLIENT_PROJECT_ROW:
                        // Only the combined project/task field type opens the separate selection
                        // screen. Any other field type on this row does nothing.
                        if (formField instanceof FormFieldCustomProjectTask) {
                            if (_formData != null) {
                                // The activity stops listening to the form data before handing it
                                // to another screen. The result returns through onActivityResult
                                // with request code 0.
                                _formData.removeListener(this);
                            }
                            // start multiple selection (sent project and task intent)
                            Intent intent = new Intent(this, EditingViewClientProjectTaskListActivity.class);
                            intent.putExtra("formData", _formData);
                            intent.putExtra("module", OpenAirApplication.EXPENSE);
                            startActivityForResult(intent, 0);
                        }
                        break;
                    case FormDataTicket.STATUS_ROW: {
                        // add items manually
                        ArrayList<ListRecord> status = new ArrayList<ListRecord>();
                        status.add(new ListRecord("R", "Reimbursable"));
                        status.add(new ListRecord("N", "Non-reimbursable"));
                        EditingViewRec edit1 = new EditingStaticArrayViewRec(status, true);
                        edit1._editFieldType = formField.getFieldID();
                        edit1._editTitle = formField.getDisplayName();
                        edit1._pickerItemType = "Status";
                        String statusValue = formField.getTextValue();
                        // Status is edited as its first letter, so a stored value such as
                        // "Reimbursable" becomes "R" and preselects that entry. Null or
                        // one-character values pass through as they are.
                        if (statusValue != null && statusValue.length() > 1) {
                            statusValue = statusValue.substring(0, 1);
                        }
                        edit1._textValue = statusValue;// status is first letter "R" or "N"
                        edit1._editType = EditingViewRec.EditType.ListMandatorySelection;
                        DialogFactory.showPickerIdListDialog(this, edit1);
                    }
                    break;
                    case FormDataTicket.VENDOR_ROW: {
                        // Vendor, payment type, expense location and tax location share one
                        // pattern: a picker over the matching table, preselected with the field's
                        // current id, with no id filter.
                        EditingPickerViewRec rec = EditingViewRec.getListEditRec(formField.getFieldID(), formField.getDisplayName(), formField.getFieldName(), new VendorDb(), formField.getIntValue(), null);
                        rec.populateData(false);
                        DialogFactory.showPickerIdListDialog(this, rec);
                    }
                    break;
                    case FormDataTicket.PAYMENT_TYPE_ROW: {
                        EditingPickerViewRec rec = EditingViewRec.getListEditRec(formField.getFieldID(), formField.getDisplayName(), formField.getFieldName(), new PaymenttypeDb(), formField.getIntValue(), null);
                        rec.populateData(false);
                        DialogFactory.showPickerIdListDialog(this, rec);
                    }
                    break;
                    case FormDataTicket.EXPENSE_LOCATION_ROW: {
                        EditingPickerViewRec rec = EditingViewRec.getListEditRec(formField.getFieldID(), formField.getDisplayName(), formField.getFieldName(), new UserLocationDb(), formField.getIntValue(), null);
                        rec.populateData(false);

                        DialogFactory.showPickerIdListDialog(this, rec);
                    }
                    break;
                    case FormDataTicket.TAX_LOCATION_ROW: {
                        EditingPickerViewRec rec = EditingViewRec.getListEditRec(formField.getFieldID(), formField.getDisplayName(), formField.getFieldName(), new TaxLocationDb(), formField.getIntValue(), null);
                        rec.populateData(false);

                        DialogFactory.showPickerIdListDialog(this, rec);
                    }
                    break;
                    case FormDataTicket.LOCATION_ROW:
                        // Location, description and notes open the same text dialog and differ
                        // only in the number passed to getTextFieldEditRec.
                        edit = EditingViewRec.getTextFieldEditRec(edit, formField.getDisplayName(), formField.getTextValue(), 1, this);
                        DialogFactory.showEditTextDialog(this, edit, formField.getFieldID());
                        break;
                    case FormDataTicket.DESCRIPTION_ROW:
                        edit = EditingViewRec.getTextFieldEditRec(edit, formField.getDisplayName(), formField.getTextValue(), 3, this);
                        DialogFactory.showEditTextDialog(this, edit, formField.getFieldID());
                        break;
                    case FormDataTicket.NOTES_ROW:
                        edit = EditingViewRec.getTextFieldEditRec(edit, formField.getDisplayName(), formField.getTextValue(), 6, this);
                        DialogFactory.showEditTextDialog(this, edit, formField.getFieldID());
                        break;
                    case FormDataTicket.QTY_PRICE: {
                        // start new activity for multi currency menu
                        edit._editTitle = AppSettings.getTerm("Price");
                        // The header price tap edits PRICE_ROW rather than QTY_PRICE. Its text is
                        // the current price formatted with the ticket price precision.
                        edit._editFieldType = FormDataTicket.PRICE_ROW;
                        edit._textValue = String.format(AppConstants.TICKET_PRICE_DECIMAL_PRECISION_FORMAT, _formData.getDoubleValue(FormDataTicket.PRICE_ROW));
                        edit._editType = EditingViewRec.EditType.NumericDecimal;
                        // Price, currency and rate are edited on a separate screen that receives
                        // the whole form data, this record and the read-only flag.
                        Intent intent = new Intent(this, EditingPriceCurrencyRate.class);

                        if (_formData != null) {
                            _formData.removeListener(this);
                        }

                        intent.putExtra("formData", _formData);
                        intent.putExtra("editrec", edit);
                        intent.putExtra("readonly", _readOnly);
                        startActivityForResult(intent, 0);
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any failure while building the screen posts an error message and closes the activity.
        // Missing data and argument errors also ask the user to sync.
        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.edit_list_te_layout);
            this.setStatusDisplayHandler(new StatusDisplayHandler(this, this, false));

            Intent intent = this.getIntent();
            // initData must run before initUIComponents, since the attachment zone is built from
            // _formData.
            this.initData(intent, savedInstanceState);
            this.initUIComponents();

            // show subheader
            RelativeLayout subMenu = (RelativeLayout) this.findViewById(R.id.list_submenu);
            if (subMenu != null) {
                subMenu.setVisibility(View.VISIBLE);
            }

            // The sectioned adapter starts empty. Sections are added by refresh, which onResume
            // calls.
            _adapter = new SeparatedListEditAdapter(this, R.layout.list_te_header);
            this.setListAdapter(_adapter);

            // setup all fields and add listeners if it's editing
            if (_formData != null) {
                // Each header view carries its FormField as a tag so that onClick can route it
                // through processClick like a list row. These three views are dereferenced before
                // any null check, so the layout must contain them.
                RelativeLayout expenseItem = (RelativeLayout) this.findViewById(R.id.edit_view_expense_item);
                expenseItem.setTag(_formData.getField(FormDataTicket.ITEM_ROW));

                LinearLayout priceField = (LinearLayout) this.findViewById(R.id.edit_view_subheader_right);
                priceField.setTag(_formData.getField(FormDataTicket.QTY_PRICE));
                LinearLayout dateField = (LinearLayout) this.findViewById(R.id.edit_view_subheader_left);
                dateField.setTag(_formData.getField(FormDataTicket.DATE_ROW));

                // Read-only tickets keep the tags but get no click listeners.
                if (!_readOnly) {
                    if (dateField != null) {
                        dateField.setOnClickListener(this);
                    }
                    if (priceField != null) {
                        priceField.setOnClickListener(this);
                    }
                    if (expenseItem != null) {
                        expenseItem.setOnClickListener(this);
                    }
                }
            }

            ListView listView = this.getListView();
            if (listView != null) {
                listView.setOnItemClickListener(this);
            }
            // Cleared before the first refresh, so the adapters built there receive a null helper.
            _customFieldHelper = null;

        } catch (DataNotAvailableException dx) {
            NotificationCenter.sendMessage(dx.getMessage() + " " + this.getResources().getString(R.string.request_to_sync), Connector.oaError, false);
            this.finish();
        } catch (IllegalArgumentException ix) {
            NotificationCenter.sendMessage(ix.getMessage() + " " + this.getResources().getString(R.string.request_to_sync), Connector.oaError, false);
            this.finish();

        } catch (Exception x) {
            NotificationCenter.sendMessage(x.getMessage(), Connector.oaError, false);
            this.finish();
        }
    }

    @Override
    public void initUIComponents() {
        super.initUIComponents();

        // Needs _formData already loaded. The counter is set once here, and the zone is redrawn on
        // each refreshGUI.
        _attachmentZone = new AttachmentZone(this, _formData);
        _attachmentZone.addAttachmentZoneListener(this);
        _attachmentZone.updateAttachmentCounter();
    }

    public void onAttachmentZoneClicked() {
        if (_formData != null) {
            // Listening stops before the attachments are shown, and onResume refreshes afterwards.
            _formData.removeListener(this);
        }
        viewAttachments(_formData);
    }

    public void onClick(View view) {
        // handle form data
        Object tag = view.getTag();
        // Only the header views from onCreate carry a FormField tag. Every other view goes to the
        // base handler.
        if (tag != null && tag instanceof FormField) {
            processClick((FormField) tag);
        } else {
            super.onClick(view); // base class handler
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object itemObject = null;
        // The position is resolved through the sectioned adapter's getVisibleItem. Rows that do
        // not resolve to a FormField are ignored.
        SeparatedListEditAdapter sla = ((SeparatedListEditAdapter) parent.getAdapter());
        if (sla != null) {
            itemObject = sla.getVisibleItem(position);
        }

        // all click events are handled by same code
        if (itemObject != null && itemObject instanceof FormField) {
            processClick((FormField) itemObject);
        }
    }

    // save..
    @Override
    protected boolean saveRecord(OAParser.oaAction action) {
        ((FormDataTicket) _formData).fixTicketCurrency();
        // The currency is fixed before the base class sends the record. Because of this, every
        // save path here, including save-and-create and the resumed save after login, passes
        // through fixTicketCurrency.
        return super.saveRecord(action);
    }

    // UI callbacks - home
    @Override
    protected boolean onMenuHome() {
        // remove this incomplete entry if it was saved from phone only
        if (((FormDataTicket) _formData).getSyncStatus() == EntityTranDb.eSyncStatus.oatSyncDummy) {
            ((FormDataTicket) _formData).deleteTicketData();
        }
        // context switch - cancel
        this.setResult(android.app.Activity.RESULT_CANCELED, null);
        this.finish();
        // Returning true marks the home action as handled.
        return true;
    }

    protected boolean hasContentEnableExpensePolicy() {
        // Asks the policy controller about the ticket's project id. The answer enables or greys
        // the policy menu entry in onPrepareOptionsMenu.
        return ExpensePolicyController.hasProjectExpenseItem(((TicketDb) _formData.getMainRecord()).getProjectid());
    }

    @Override
    protected boolean isContentSaveAndCreate() {
        // Save-and-create is offered exactly when the content is editable, and accept below
        // follows the same rule.
        return this.isContentEditable();
    }

    @Override
    protected boolean isContentAcceptable() {
        return this.isContentEditable();
    }

    // UI callbacks - save and create
    @Override
    protected boolean onMenuSaveAndCreate() {
        if (this.validate()) {
            // The flag is set only after validation passes, so a failed validation saves nothing
            // and leaves the flag as it was.
            _save_and_create = true;
            this.saveRecord(OAParser.oaAction.oaAdd);
        }
        return true;
    }

    // UI callbacks - about expense policy
    protected boolean onMenuExpensePolicy() {
        // Shows the policy description for the ticket's project in a web view dialog titled with
        // the expense policy string.
        DialogFactory.showOAWebViewDialog(this, -1, ExpensePolicyController.getDescription(((TicketDb) _formData.getMainRecord()).getProjectid()), getResources().getString(R.string.expense_policy));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the policy entry is handled here. Every other item goes to the base class.
        switch (item.getItemId()) {

            case R.id.oa_expense_policy_menu_item:
                result = onMenuExpensePolicy();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // refresh tools
        super.onPrepareOptionsMenu(menu);

        AppSettings.getInstance();
        // The setting decides whether the entry exists at all, and the project decides whether it
        // is enabled.
        final boolean bShowExpensePolicyDescription = AppSettings.isTeEnableProjectExpensePolicies();
        final boolean bEnebleExpensePolicy = this.hasContentEnableExpensePolicy();

        // see if we have a menu
        MenuItem expensePolicyMenuItem = menu.findItem(R.id.oa_expense_policy_menu_item);

        // add the menu when setting is ON
        if (bShowExpensePolicyDescription) {
            // The entry is added once and reused on later calls. SHOW_AS_ACTION_NEVER keeps it in
            // the overflow menu.
            if (expensePolicyMenuItem == null) {
                expensePolicyMenuItem = menu.add(0, R.id.oa_expense_policy_menu_item, 0, getString(R.string.expense_policy_menu_item));
                expensePolicyMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else { // in case it was hidden before
                expensePolicyMenuItem.setVisible(true);
            }
        }
        // update menu text/icons
        if (expensePolicyMenuItem != null) {
            // The title is rebuilt as a colored span each time, black when enabled and gray when
            // disabled, and setEnabled receives the same flag.
            if (bEnebleExpensePolicy) { // enable menu
                SpannableString s = new SpannableString(getString(R.string.expense_policy_menu_item));
                s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0); // set text color to Black
                expensePolicyMenuItem.setTitle(s);
                expensePolicyMenuItem.setEnabled(bEnebleExpensePolicy);
            } else { // disable menu
                SpannableString s = new SpannableString(getString(R.string.expense_policy_menu_item));
                s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0); // set text color to Grey
                expensePolicyMenuItem.setTitle(s);
                expensePolicyMenuItem.setEnabled(bEnebleExpensePolicy);
            }
        }

        // Always true, so the menu is displayed.
        return true;
    }

    // network process
    @Override
    protected void processRecord(Object message) throws OAParserException {
        // After the base class handles the server reply, success is recomputed. It stays true only
        // if the form data also accepts the result for the operation that was sent.
        super.processRecord(message);

        if (_networkUpdateSuccess) {
            _networkUpdateSuccess = false;
            if (_formData != null) {
                _networkUpdateSuccess = _formData.processForm(_networkOperation);
            }

            if (_networkUpdateSuccess) {
                switch (_networkOperation) {
                    case oaAdd:
                    case oaModify:

                        // Adds and modifies only show a toast and keep the screen open.
                        StatusDisplayHandler.DisplayToast("Record saved...", Toast.LENGTH_SHORT);

                        if (_save_and_create) {
                        }

                        break;

                    case oaDelete:
                        // A successful delete returns RESULT_OK. finish is posted through the
                        // status display handler created in onCreate, so it runs on that handler's
                        // thread and not inside this callback.
                        this.setResult(android.app.Activity.RESULT_OK, null);
                        this.getStatusDisplayHandler().post(new Runnable() {
                            public void run() {
                                TicketEditActivity.this.finish();
                            }
                        });

                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The flag is set after the base back handling has run.
        _backPressed = true;
    }

    public void refresh() {
        // Rebuilds everything from _formData in order: currency rate, both sections, policy
        // adjustments and total, then header, list and toolbar. It is called from onResume, from
        // form data change events and after item or date edits.
        super.refresh();

        // Casting null is allowed, so formDataTicket is null exactly when _formData is.
        FormDataTicket formDataTicket = (FormDataTicket) _formData;
        if (_formData != null) {
            formDataTicket.updateCurrencyRateField();
        }

        // layout fields
        TicketEditViewAdapter mainEditViewAdapter = new TicketEditViewAdapter(this, OpenAirListEditActivity.MAIN_SECTION, _readOnly);
        // A new main section adapter is built on every refresh and registered under the
        // MAIN_SECTION key.
        _adapter.addSection("Main", mainEditViewAdapter, OpenAirListEditActivity.MAIN_SECTION);

        _customEditViewAdapter = new TicketEditViewAdapter(this, OpenAirListEditActivity.CUSTOM_SECTION, _readOnly);
        // An empty custom section starts hidden. It is still added when getTotalCount is positive,
        // so refreshGUI can show it once its count grows.
        if (_customEditViewAdapter.getCount() == 0) {
            _customEditViewAdapter.setVisible(false);
        }
        if (_customEditViewAdapter.getTotalCount() > 0) {
            _adapter.addSection("Additional Fields", _customEditViewAdapter, OpenAirListEditActivity.CUSTOM_SECTION);
        }

        // expense policy
        if (formDataTicket != null) {
            // The policy update runs before updateTotal, so the total is computed from the form
            // after any policy adjustments.
            ExpensePolicyController.updateFormToComplyWithExpensePolicy(formDataTicket);
            formDataTicket.updateTotal();
        }

        updateHeaderView();
        this.refreshGUI();
        this.refreshHeaderToolbar();
    }

    public void refreshGUI() {
        // attachment zone
        _attachmentZone.refreshAttachmentZone();

        ListView listView = this.getListView();
        if (listView != null) {
            listView.invalidateViews();
        }

        if (_customEditViewAdapter != null) {
            // Visibility follows the current count on each call, so a custom section that gains
            // fields after a rules pass reappears.
            _customEditViewAdapter.setVisible(_customEditViewAdapter.getCount() > 0);
        }
    }

    /**
     * Fills the fixed header. The right part shows price × quantity and the total in the ticket
     * currency, the left part shows the date, and a lefttext view found from the activity root
     * shows the item.
     */
    protected void updateHeaderView() {
        View headerRight = this.findViewById(R.id.edit_view_subheader_right);
        View headerLeft = this.findViewById(R.id.edit_view_subheader_left);

        // remove disclosure indicator if we don't allow edit
        ImageView disclosure = (ImageView) headerRight.findViewById(R.id.disclosure);
        // In read-only mode the price disclosure indicator is removed, and nothing here makes it
        // visible again.
        if (_readOnly) {
            disclosure.setVisibility(View.GONE);
        }

        FormField priceField = null;
        FormField qtyField = null;

        Double price = null;
        String currency = null;

        if (_formData != null) {
            priceField = _formData.getField(FormDataTicket.PRICE_ROW);
            qtyField = _formData.getField(FormDataTicket.QTY_ROW);
            price = _formData.getDoubleValue(FormDataTicket.PRICE_ROW);
            currency = _formData.getTextValue(FormDataTicket.CURRENCY);
        }

        TextView priceLabel = (TextView) headerRight.findViewById(R.id.lefttext);
        ImageView symbol = (ImageView) headerRight.findViewById(R.id.symbol);
        symbol.setVisibility(View.GONE); // arrow
        TextView priceValue = (TextView) headerRight.findViewById(R.id.value);

        // PRICE x QTY = TOTAL
        TextView priceFormula = (TextView) headerRight.findViewById(R.id.toptext);
        // Defaults to 0.0, so a missing price or quantity field shows a zero total whenever a
        // currency is known.
        Double totalPriceNumber = 0.0;
        if (price != null && qtyField != null) {
            // Example: price 12.5 with quantity text "3" shows "12.50 x 3" and gives a total of
            // 37.5, which formatPrice then renders with two decimals in the ticket currency.
            priceFormula.setText(Util.formatDouble(price.doubleValue(), 2) + " x " + qtyField.getTextValue());
            totalPriceNumber = price.doubleValue() * Util.parseDouble(qtyField.getTextValue());
        }

        // Without a currency the total text is left as it was.
        if (currency != null) {
            priceValue.setText(String.format("%s", Util.formatPrice(totalPriceNumber.doubleValue(), currency, 2)));
        }

        // just make sure if they aren't setup txt will be void
        if (priceLabel != null && priceField != null && qtyField != null) {
            // The red star appears when either price or quantity is required.
            if (!priceField.isRequired() && !qtyField.isRequired()) {
                priceLabel.setText(priceField.getDisplayName().toUpperCase());
            } else {
                priceLabel.setText(priceField.getDisplayName().toUpperCase() + " *", TextView.BufferType.SPANNABLE);
                // set required * to RED
                try {
                    // The span starts after the name and its space. For the name "Price" the label
                    // is "PRICE *", so the span covers index 6 to the end, which is just the star.
                    // If the text is not a Spannable, the label keeps its plain text.
                    Spannable spannableText = (Spannable) priceLabel.getText();
                    spannableText.setSpan(new ForegroundColorSpan(Color.RED), priceField.getDisplayName().length() + 1, priceLabel.length(), 0);
                } catch (ClassCastException cc) {

                }
            }
        }

        // date
        FormField formField = null;
        if (_formData != null) {
            formField = _formData.getField(FormDataTicket.DATE_ROW);
        }

        TextView left = (TextView) headerLeft.findViewById(R.id.lefttext);
        TextView value = (TextView) headerLeft.findViewById(R.id.value);
        TextView top = (TextView) headerLeft.findViewById(R.id.toptext);

        if (formField != null) {
            // setSpannableValue from the base class formats the uppercase date label for this
            // field id.
            setSpannableValue(left, FormDataTicket.DATE_ROW, formField.getDisplayName().toUpperCase());
            value.setText(formField.getTextValue());
        }

        // The date value is always shown in the lightest grey, whether or not a date field was
        // found.
        value.setTextColor(this.getResources().getColor(R.color.lightest_grey));
        top.setVisibility(View.GONE);
        // type
        formField = null;
        if (_formData != null) {
            formField = _formData.getField(FormDataTicket.ITEM_ROW);
        }

        // Searched from the activity root rather than from a header part, so the item text goes to
        // whichever lefttext view that search finds first.
        TextView leftText = (TextView) this.findViewById(R.id.lefttext);

        if (formField != null) {
            setSpannableValue(leftText, FormDataTicket.ITEM_ROW, formField.getTextValue());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume rebuilds the screen, including returns from the picker, price, project/task
        // and attachment screens.
        this.refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public boolean validate() {
        FormField firstInvalidFieldInList = null;
        // Both the form's own checks and the expense policy checks always run, because &= does not
        // short-circuit.
        boolean bValid = _formData.validate();
        bValid &= ExpensePolicyController.validate((FormDataTicket) _formData);
        if (!bValid) {
            Vector<FormField> invalidFields = _formData.getInvalidFields();
            // scroll to 1st selected
            if (invalidFields.size() > 0) {
                // header fields take precedence over list fields
                FormField itemField = _formData.getField(FormDataTicket.ITEM_ROW);
                // Header fields are checked in the fixed order item, price, quantity, currency,
                // exchange rate. The first invalid one is reported but not scrolled to.
                FormField priceField = _formData.getField(FormDataTicket.PRICE_ROW);
                FormField qtyField = _formData.getField(FormDataTicket.QTY_ROW);
                FormField currencyField = _formData.getField(FormDataTicket.CURRENCY);
                FormField exchange_rate = _formData.getField(FormDataTicket.CURRENCY_RATE);
                if ((itemField != null) && (itemField.isValid() == false)) {
                    firstInvalidFieldInList = itemField;
                }
                // check price, qty
                else if ((priceField != null) && priceField.isValid() == false) {
                    firstInvalidFieldInList = priceField;
                } else if (qtyField != null && qtyField.isValid() == false) {
                    firstInvalidFieldInList = qtyField;
                }
                // validate currencyField
                else if (currencyField != null && currencyField.isValid() == false) {
                    firstInvalidFieldInList = currencyField;
                }
                // validate exchangeRate
                else if (exchange_rate != null && exchange_rate.isValid() == false) {
                    firstInvalidFieldInList = exchange_rate;
                }

                if (firstInvalidFieldInList == null) {
                    // Only when no header field is invalid is the topmost invalid list field
                    // chosen and scrolled into view.
                    firstInvalidFieldInList = _adapter.getTopFieldFrom(invalidFields);
                    if (firstInvalidFieldInList != null) {
                        scrollTo(firstInvalidFieldInList);
                    }
                }

                // notify
                if (firstInvalidFieldInList != null) {
                    // A single long toast shows the chosen field's error message.
                    StatusDisplayHandler.DisplayToast(firstInvalidFieldInList.getErrorMessage(), Toast.LENGTH_LONG);
                }

            }
        }
        // False when either check failed, even if no field could be chosen to report.
        return bValid;
    }

    public void run() {
        // Performs a full connector update on whatever thread calls run.
        Connector con = new Connector();

        {
            try {
                con.updateFull();
            } catch (Exception x) {
                // we ignore errors here
            }
        }
    }

    // save and create
    @Override
    public void onSaveAndCreate() {
        // After the base save-and-create step, the ticket builds its successor form data, and a
        // new instance of this activity is started with it. This activity stops listening first
        // but is not finished here.
        super.onMenuSaveAndCreate();

        FormDataTicket newFormDataTicket = ((FormDataTicket) _formData).saveAndCreate();

        Intent editTicketIntent = new Intent(this, TicketEditActivity.class);
        _formData.removeListener(this);
        editTicketIntent.putExtra("formData", newFormDataTicket);
        startActivity(editTicketIntent);

    }

    /**
     * Reads the activity's _formData and _customFieldHelper when constructed. PopulateFieldViews
     * chooses which field ids appear in its section and which row layout each one uses.
     */
    public class TicketEditViewAdapter extends OAListEditAdapter {
        public TicketEditViewAdapter(Context context, int section, boolean readOnly) {
            super(context, section, null, TicketEditActivity.this._formData, readOnly, TicketEditActivity.this._customFieldHelper);
        }

        @Override
        protected void PopulateFieldViews() {
            switch (_section) {
                case OpenAirListEditActivity.MAIN_SECTION: {
                    // Main rows keep a fixed order. Optional rows depend on settings flags, and
                    // each flag check is repeated below so that the id list and the view type map
                    // stay in step.
                    _fieldIDs = new Vector<Integer>();
                    _fieldIDs.add(FormDataTicket.REF_NUM_ROW);
                    _fieldIDs.add(FormDataTicket.CLIENT_PROJECT_ROW);
                    if (!AppSettings.getBoolFlag("te_hide_vendor")) {
                        _fieldIDs.add(FormDataTicket.VENDOR_ROW);
                    }
                    // Payment type shows unless hidden, and a required payment type overrides
                    // hiding.
                    if (!AppSettings.getBoolFlag("hide_te_payment_type") || AppSettings.getBoolFlag("require_te_payment_type")) {
                        _fieldIDs.add(FormDataTicket.PAYMENT_TYPE_ROW);
                    }
                    if (!AppSettings.getBoolFlag("te_suppress_status")) {
                        _fieldIDs.add(FormDataTicket.STATUS_ROW);
                    }
                    // Expense location appears only when the flag for taking the tax location from
                    // the item is on.
                    if (AppSettings.getBoolFlag("auto_ticket_tax_location_from_item")) {
                        _fieldIDs.add(FormDataTicket.EXPENSE_LOCATION_ROW);
                    }
                    if (AppSettings.getBoolFlag("tax_location_ticket")) {
                        _fieldIDs.add(FormDataTicket.TAX_LOCATION_ROW);
                    }
                    if (AppSettings.getBoolFlag("te_non_billable_tickets")) {
                        _fieldIDs.add(FormDataTicket.NON_BILLABLE_ROW);
                    }
                    if (!AppSettings.getBoolFlag("te_hide_city")) {
                        _fieldIDs.add(FormDataTicket.LOCATION_ROW);
                    }
                    _fieldIDs.add(FormDataTicket.DESCRIPTION_ROW);
                    _fieldIDs.add(FormDataTicket.NOTES_ROW);

                    // define type
                    _fieldViewTypeMap = new HashMap<Integer, Integer>();
                    _fieldViewTypeMap.put(FormDataTicket.REF_NUM_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
                    _fieldViewTypeMap.put(FormDataTicket.CLIENT_PROJECT_ROW, OAAdapterFactory.ITEM_LIST_EDIT_CLIENT_PROJECT_TASK);
                    if (!AppSettings.getBoolFlag("te_hide_vendor")) {
                        _fieldViewTypeMap.put(FormDataTicket.VENDOR_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
                    }
                    if (!AppSettings.getBoolFlag("hide_te_payment_type") || AppSettings.getBoolFlag("require_te_payment_type")) {
                        _fieldViewTypeMap.put(FormDataTicket.PAYMENT_TYPE_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
                    }
                    if (!AppSettings.getBoolFlag("te_suppress_status")) {
                        _fieldViewTypeMap.put(FormDataTicket.STATUS_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
                    }
                    if (AppSettings.getBoolFlag("auto_ticket_tax_location_from_item")) {
                        _fieldViewTypeMap.put(FormDataTicket.EXPENSE_LOCATION_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
                    }
                    if (AppSettings.getBoolFlag("tax_location_ticket")) {
                        _fieldViewTypeMap.put(FormDataTicket.TAX_LOCATION_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
                    }
                    if (AppSettings.getBoolFlag("te_non_billable_tickets")) {
                        // Non-billable uses a toggle row, and every other main row is a horizontal
                        // text row.
                        _fieldViewTypeMap.put(FormDataTicket.NON_BILLABLE_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TOGGLE);
                    }
                    if (!AppSettings.getBoolFlag("te_hide_city")) {
                        _fieldViewTypeMap.put(FormDataTicket.LOCATION_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
                    }
                    _fieldViewTypeMap.put(FormDataTicket.DESCRIPTION_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
                    _fieldViewTypeMap.put(FormDataTicket.NOTES_ROW, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);

                }
                break;
                case OpenAirListEditActivity.CUSTOM_SECTION: {
                    Vector<FormField> fields = null;
                    _fieldIDs = new Vector<Integer>();
                    _fieldViewTypeMap = new HashMap<Integer, Integer>();
                    if (_formData != null) {
                        // Custom fields keep the form data's order. Toggles get toggle rows, dates
                        // get horizontal rows and all others get vertical rows.
                        fields = _formData.getCustomFormFields();
                    }
                    // With no form data or no custom fields, the section gets empty lists and a
                    // count of zero, which refresh then hides.
                    if (fields != null) {
                        for (FormField ff : fields) {
                            _fieldIDs.add(ff.getFieldID());
                            if (ff instanceof FormFieldToggle) {
                                _fieldViewTypeMap.put(ff.getFieldID(), OAAdapterFactory.ITEM_LIST_EDIT_TOGGLE);
                            } else if (ff instanceof FormFieldDate) {
                                _fieldViewTypeMap.put(ff.getFieldID(), OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
                            } else {
                                _fieldViewTypeMap.put(ff.getFieldID(), OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL);
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onFormDataChanged(FormData formData) {
        // Any change reported by the form data while this activity listens triggers a full
        // refresh. The removeListener calls before leaving for other screens stop these events.
        refresh();
    }

    @Override
    public void onChange(BaseTextEditHolder holder) {
    }

    @Override
    public void onFinish(BaseTextEditHolder holder) {
    }
}
