/*
 * Edits one expense envelope as a sectioned, scrollable form and keeps it in step with its backing
 * FormDataEnvelope. initData loads or creates the form data. onResume and form-change events call
 * refresh, which uses the inner adapter to build the main, currency and custom-field sections. A
 * tapped row goes through processClick to a dialog or a child activity. The result comes back
 * through onDialogResult or onActivityResult and is written into the form data. processRecord then
 * reacts to the outcome of the network save or delete. The attachment zone shares the same form
 * data object and is updated whenever setFormData swaps it.
 */
package com.brivania.java.android.ui.expense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.db.CompanyDb;
import com.brivania.java.android.db.DataNotAvailableException;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.TaxLocationDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataEnvelope;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.form.FormFieldCustomProjectTask;
import com.brivania.java.android.form.FormFieldDate;
import com.brivania.java.android.form.FormFieldToggle;
import com.brivania.java.android.form.FormRulesHelper;
import com.brivania.java.android.ui.AttachmentZone;
import com.brivania.java.android.ui.EditingViewClientProjectTaskListActivity;
import com.brivania.java.android.ui.OpenAirListEditActivity;
import com.brivania.java.android.ui.StatusDisplayHandler;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;
import com.brivania.java.android.ui.adaptor.OAListEditAdapter;
import com.brivania.java.android.ui.adaptor.SeparatedListEditAdapter;
import com.brivania.java.android.ui.dialog.DialogFactory;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.ui.editingrec.EditingCurrencyViewRec;
import com.brivania.java.android.ui.editingrec.EditingPickerViewRec;
import com.brivania.java.android.ui.editingrec.EditingViewRec;
import com.brivania.rwjsdk.OAParserException;

import java.util.HashMap;
import java.util.Vector;

public class EnvelopeEditActivity extends OpenAirListEditActivity implements AdapterView.OnItemClickListener, AttachmentZone.AttachmentZoneListener {

	public static final int DATE_DIALOG_ID = 1;

	/**
	 * Both adapters are kept as fields so refreshGUI can switch their sections on or off. refresh
	 * replaces them with new instances each time it runs.
	 */
	private EnvelopeEditViewAdapter _currencyEditViewAdapter;
	private EnvelopeEditViewAdapter _customEditViewAdapter;

	/**
	 * Created in initUIComponents. refreshGUI uses it without a null check, so refreshGUI must
	 * only run after initUIComponents has completed.
	 */
	private AttachmentZone _attachmentZone;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Any failure during setup is reported through NotificationCenter and closes the activity,
		// so no half-built screen is left showing.
		try {

			super.onCreate(savedInstanceState);

			setContentView(R.layout.edit_list_te_layout);
			Intent intent = getIntent();
			// initData must run before initUIComponents, because the AttachmentZone is built from
			// the _formData that initData sets.
			initData(intent, savedInstanceState);
			initUIComponents();

			setStatusDisplayHandler(new StatusDisplayHandler(this, this, false));

			// The list starts empty. Its sections are only added by refresh, which runs from
			// onResume.
			_adapter = new SeparatedListEditAdapter(
					EnvelopeEditActivity.this, R.layout.list_te_header);
			setListAdapter(_adapter);
			ListView listView = getListView();
			if (listView != null) {
				listView.setOnItemClickListener(this);
			}
		} catch (DataNotAvailableException | IllegalArgumentException e) {
			// For missing data or bad arguments, the localized request_to_sync text is appended
			// after a space to the exception message.
			NotificationCenter.sendMessage(e.getMessage() + " "+ getResources().getString(R.string.request_to_sync), Connector.oaError, false);
			finish();
		} catch (Exception e) {
			NotificationCenter.sendMessage(e.getMessage(), Connector.oaError, false);
			finish();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initUIComponents() {

		super.initUIComponents();

		// Attachment zone
		_attachmentZone = new AttachmentZone(this, _formData);
		// Registering as listener routes taps on the zone to onAttachmentZoneClicked.
		_attachmentZone.addAttachmentZoneListener(this);
		_attachmentZone.updateAttachmentCounter();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFormData(FormData formData) {
		super.setFormData(formData);
		// initData calls this before initUIComponents creates the zone, so the first call finds it
		// null and only the super class stores the form data.
		if (_attachmentZone != null) {
			_attachmentZone.setFormData(formData);
		}
	}

	@Override
	public String getListLabel () {
		// The state string is prefixed directly, with no separator, to the configured term for
		// envelopes.
		return getStateString() + AppSettings.getTerm("Envelopes");
	}

	/**
	 * Loads the envelope form data from the intent extras, the saved state
	 * or, failing both, creates it for a new or an existing envelope.
	 */
	public void initData(Intent intent, Bundle savedInstanceState) {

		FormDataEnvelope formDataEnvelope = null;
		// Without extras the id stays 0. With extras but no "envelopeID" key it becomes -1.
		int envelopeID = 0;

		Bundle extras = intent.getExtras();
		if (extras != null) {
			envelopeID = extras.getInt("envelopeID", -1);
			formDataEnvelope = (FormDataEnvelope) extras
					.getSerializable("formData");
		}

		// Use the form data kept in the saved state from a possible earlier
		// Activity Destroy Event.

		if (savedInstanceState != null) {
			// When a saved state exists, its "formData" replaces the one from the extras. This
			// happens even when the saved value is null, which leads to the fallback creation
			// below.
			formDataEnvelope = (FormDataEnvelope) savedInstanceState
					.getSerializable("formData");
		}

		if (formDataEnvelope == null) {
			// Only id 0 creates a new envelope. Any other value, including -1, is passed to
			// createFormForExistingEnvelope.
			if (envelopeID == 0) {
				// create new formData
				formDataEnvelope = FormDataEnvelope
						.createFormForNewEnvelope();
			} else {
				// load formData for the existing envelope
				formDataEnvelope = FormDataEnvelope
						.createFormForExistingEnvelope(envelopeID);
			}
		}

		// Called even when the result is null, so the attachment zone and super class always see
		// the current value.
		setFormData(formDataEnvelope);

		if (formDataEnvelope != null) {
			// Set the display state.
			setFilterStatus(formDataEnvelope.getFilterStatus());
			// still adding?
			if (formDataEnvelope.getSyncStatus() == EntityTranDb.eSyncStatus.oatSyncDummy) {
				_adding = true;
				setDirty(true);
			}

			if (formDataEnvelope != null) {
				// The whole form becomes read-only whenever the envelope content is not editable.
				// The adapters created in refresh receive this flag.
				_readOnly = formDataEnvelope.isContentEditable() ? false : true;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		FormField currentField = null;
		SeparatedListEditAdapter sla = (SeparatedListEditAdapter) parent
				.getAdapter();

		if (sla != null) {
			// The adapter maps the list position to its visible item. Items that are not FormField
			// instances are ignored, so only field rows open an editor.
			Object oField = sla.getVisibleItem(position);

			if (oField != null && oField instanceof FormField) {

				currentField = (FormField) oField;
				processClick(currentField);
			}
		}
	}

	@Override
	protected boolean onMenuHome() {

		// Leaving through the home button while the envelope is still a dummy discards its local
		// data. The list activity is then opened with the current filter status.
		if (((FormDataEnvelope) _formData).getSyncStatus() == EntityTranDb.eSyncStatus.oatSyncDummy) {
			((FormDataEnvelope) _formData).deleteEnvelopeData();
		}

		Intent intent = new Intent(this, EnvelopeListActivity.class);
		intent.putExtra("status", _filterStatus);
		startActivity(intent);
		finish();
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttachmentZoneClicked() {
		if (_formData != null) {
			// The form data stops notifying this activity before the attachment viewer takes over.
			_formData.removeListener(this);
		}

		viewAttachments(_formData);
	}

	@Override
	protected void processRecord(Object data) throws OAParserException {

		super.processRecord(data);

		if (_networkUpdateSuccess) {

			// The super class may set the flag. It is reset here so that it only stays true if the
			// form data also processes the operation successfully.
			_networkUpdateSuccess = false;

			if (_formData != null) {
				// process received network operation
				_networkUpdateSuccess = _formData.processForm(_networkOperation);
			}

			if (_networkUpdateSuccess) {

				// what was the network operation?
				switch (_networkOperation) {
					case oaAdd:
					case oaModify:
						StatusDisplayHandler.DisplayToast("Record saved...",
								Toast.LENGTH_SHORT);
						break;
					case oaDelete:
						// After a delete the caller gets RESULT_OK. finish is queued through the
						// status display handler's post instead of being called inline.
						setResult(Activity.RESULT_OK, null);
						getStatusDisplayHandler().post(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onDialogResult(int resultCode, int request, DialogResult result) {
		// Cancelled dialogs and null results leave the form data unchanged.
		if (resultCode == Activity.RESULT_OK) {

			if (result != null) {
				switch (request) {

					// Text fields...
					case FormDataEnvelope.NAME_ROW:
					case FormDataEnvelope.DESCRIPTION_ROW:
					case FormDataEnvelope.NOTES_ROW:
						_formData.setTextValue(request, result.getString());
						break;

					// Date fields...
					case FormDataEnvelope.DATE_ROW:
						_formData.setDateValue(request, result.getDate());
						break;

					// Currency
					case FormDataEnvelope.CURRENCY_ROW:
						// The currency picker returns the currency as a string, so it is stored as
						// text.
						_formData.setTextValue(FormDataEnvelope.CURRENCY_ROW, result.getString());
						break;
					// Location
					case FormDataEnvelope.TAX_LOCATION_ROW:
						// The tax location picker returns the selected id as an int.
						_formData.setIntValue(request, result.getInt());
						break;

					// Cash Advance
					case FormDataEnvelope.CASH_ADVANCE_ROW:
						_formData.setDoubleValue(FormDataEnvelope.CASH_ADVANCE_ROW, result.getDouble());
						break;
					default:
						// Any other request id, such as a custom field, is passed on to the form
						// data's own handler.
						_formData.onDialogResult(resultCode, request, result);
						break;
				}

				// The form rules are re-evaluated after every change. A full GUI refresh happens
				// only when applyRules returns true, while the list data is always re-notified.
				if (FormRulesHelper.applyRules(_adapter)) {
					refreshGUI();
				}

				_adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void startChildActivity() {
		Intent intent = new Intent(getApplicationContext(),
				TicketListActivity.class);
		// The ticket list is scoped to this envelope through its main record id.
		intent.putExtra("envelopeID", _formData.getMainRecordId());
		startActivity(intent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

			// Returning from the login screens
			case OpenAirApplication.REQ_CODE_LOGIN:
			case OpenAirApplication.REQ_CODE_SSO_WEBVIEW: {
				if (resultCode == RESULT_OK) {
					// After a successful login the save is retried with the network operation that
					// was pending.
					saveRecord(_networkOperation);
				}
				break;
			}

			default:
				// Other requests, such as request 0 from the project picker, may return updated
				// form data in "formData". That data replaces the current form data before the
				// view is rebuilt.
				if (resultCode == RESULT_OK && data != null) {
					FormData resultFormData = (FormData) data.getSerializableExtra("formData");
					if (resultFormData != null) {
						setFormData(resultFormData);
					}
					refresh();
				}
		}
	}

	/**
	 * Set up dialogs to handle envelope properties edit request.
	 * 
	 * @param formField the clicked field
	 */
	private void processClick(FormField formField) {

		EditingViewRec edit = new EditingViewRec();

		// Null or non-editable fields open nothing. The field id becomes the request id that
		// onDialogResult later switches on.
		if (formField != null && formField.isEditable()) {

			edit._editFieldType = formField.getFieldID();

			// Ids above 1000 belong to custom fields
			if (formField.getFieldID() > FormData.CUSTOM_ID_OFFSET) {
				_formData.processClickOnCustomField(formField, this);
			}else
			switch (formField.getFieldID()) {
			
			case FormDataEnvelope.NAME_ROW:
				
				// The text editors differ only in the int argument passed here: 1 for name, 3 for
				// description and 6 for notes.
				edit = EditingViewRec.getTextFieldEditRec(edit,
						formField.getDisplayName(), formField.getTextValue(), 1,
						this);
				
				DialogFactory.showEditTextDialog(this, edit,
						formField.getFieldID());
				break;

			case FormDataEnvelope.DESCRIPTION_ROW:
				
				edit = EditingViewRec.getTextFieldEditRec(edit,
						formField.getDisplayName(), formField.getTextValue(),
						3, this);
				
				DialogFactory.showEditTextDialog(this, edit,
						formField.getFieldID());
				break;

			case FormDataEnvelope.DATE_ROW:
				
				edit._editFieldType = FormDataEnvelope.DATE_ROW;
				// The date editor starts from the value currently stored for DATE_ROW. The picked
				// date returns through setDateValue.
				EditingViewRec.getDateFieldEditIntent(edit,
						AppSettings.getTerm("Date"), _formData.getDateValue(FormDataEnvelope.DATE_ROW), 
						this);
				DialogFactory.showDatePickerDialog(this, edit);
				break;
			case FormDataEnvelope.CLIENT_PROJECT_ROW:
				// The picker opens only for a project-task field. It receives the serialized form
				// data with the expense module, and its result returns through onActivityResult.
				if (formField instanceof FormFieldCustomProjectTask) {
					if (_formData != null) {
						_formData.removeListener(this);
					}
					Intent intent = new Intent(this, EditingViewClientProjectTaskListActivity.class);
					intent.putExtra("formData", _formData);
					intent.putExtra("module", OpenAirApplication.EXPENSE);
					startActivityForResult(intent, 0);
				}
				break;
			case FormDataEnvelope.CURRENCY_ROW:
				
				// The currency picker requires a selection. It starts from the currency text
				// currently stored in the form data.
				edit = new EditingCurrencyViewRec(false);

				edit._editFieldType = formField.getFieldID();
				edit._textValue = _formData.getTextValue(FormDataEnvelope.CURRENCY_ROW);

				((EditingCurrencyViewRec) edit).populateData(false);
				edit._editType = EditingViewRec.EditType.ListMandatorySelection;

				DialogFactory.showPickerIdListDialog(this, edit);
				break;
			case FormDataEnvelope.TAX_LOCATION_ROW:
				
				// The tax location list is read from TaxLocationDb, and the field's current int
				// value is passed as the initial selection.
				edit = EditingViewRec.getListEditRec(formField.getFieldID(),
						formField.getDisplayName(), formField.getFieldName(),
						new TaxLocationDb(), formField.getIntValue(), null);

				((EditingPickerViewRec) edit).populateData(false);

				DialogFactory.showPickerIdListDialog(this, edit);
				break;

			case FormDataEnvelope.CASH_ADVANCE_ROW:
				
				edit = EditingViewRec.getTextFieldEditRec(edit,
						formField.getDisplayName(), formField.getTextValue(),
						1, this);
				// Input is limited to decimal numbers, and onDialogResult stores the result with
				// getDouble.
				edit._editType = EditingViewRec.EditType.NumericDecimal;
				DialogFactory.showEditTextDialog(this, edit,
						formField.getFieldID());
				break;
			case FormDataEnvelope.NOTES_ROW:
				
				edit = EditingViewRec
						.getTextFieldEditRec(edit,
								formField.getDisplayName(),
								formField.getTextValue(),
								6,
								this);

				DialogFactory.showEditTextDialog(this, edit,
						formField.getFieldID());
				break;
			default: {
			}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// The flag is set only after the super class has handled the back press.
		_backPressed = true;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void refresh() {

		super.refresh();

		FormField formField = null;
		if (_formData != null) {
			// The currency field's editability is recomputed from the envelope on every refresh,
			// before the adapters read the fields.
			formField = _formData.getField(FormDataEnvelope.CURRENCY_ROW);
		}

		if (formField != null) {
			formField.setEditable(((FormDataEnvelope) _formData).isCurrencyEditable());
		}

		// Every refresh builds new section adapters from the current _formData and _readOnly. The
		// main section is always added. The currency and custom sections are added only when they
		// have rows.
		EnvelopeEditViewAdapter mainEditViewAdapter = new EnvelopeEditViewAdapter(
				this, OpenAirListEditActivity.MAIN_SECTION, _readOnly);
		_adapter.addSection("Main", mainEditViewAdapter,
				OpenAirListEditActivity.MAIN_SECTION);

		_currencyEditViewAdapter = new EnvelopeEditViewAdapter(this,
				OpenAirListEditActivity.CURRENCY_SECTION, _readOnly);
		if (_currencyEditViewAdapter.getTotalCount() > 0) {
			_adapter.addSection("Currency Information",
					_currencyEditViewAdapter,
					OpenAirListEditActivity.CURRENCY_SECTION);
		}

		_customEditViewAdapter = new EnvelopeEditViewAdapter(this,
				OpenAirListEditActivity.CUSTOM_SECTION, _readOnly);
		if (_customEditViewAdapter.getTotalCount() > 0) {
			_adapter.addSection("Additional Fields", _customEditViewAdapter,
					OpenAirListEditActivity.CUSTOM_SECTION);
		}

		// refreshGUI has to follow the section setup, because it sets the visibility of the
		// adapters created just above.
		refreshGUI();

		refreshHeaderToolbar();
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void refreshHeaderToolbar() {

		// update menu
		invalidateOptionsMenu();

		View header_toolbar = null;
		if (header_toolbar != null) {
			header_toolbar.setVisibility(View.GONE);
			if (isContentEditable()) {
				header_toolbar.setEnabled(true);
				header_toolbar.setVisibility(View.VISIBLE);
			}
		}
		
	}

	/**
	 * Refreshes the attachment zone, the list and the visibility of the sections.
	 */
	public void refreshGUI() {

		// This dereferences the zone, so this method depends on initUIComponents having run.
		_attachmentZone.refreshAttachmentZone();

		ListView listView = getListView();
		if (listView != null) {
			listView.invalidateViews();
		}

		// Check visibility of sections

		if (_currencyEditViewAdapter != null) {
			// Visibility here depends on getCount, whereas refresh decided whether to add the
			// section by getTotalCount.
			_currencyEditViewAdapter.setVisible(_currencyEditViewAdapter
					.getCount() > 0);
		}
		if (_customEditViewAdapter != null) {
			_customEditViewAdapter.setVisible(_customEditViewAdapter
					.getCount() > 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isContentAcceptable() {
		// Content counts as acceptable exactly when it is editable.
		return isContentEditable();
	}

	/**
	 * Validate the envelope data
	 * 
	 * @return whether the envelope data is valid
	 */
	@Override
	public boolean validate() {

		FormField firstInvalidFieldInList = null;
		int firstInvalidIndex = 0;

		/**
		 * Validate base form and specific additional fields
		 */
		boolean bValid = _formData.validate();
		// When validation fails, the invalid fields are taken from the form data. The screen
		// scrolls to the one shown highest in the list, and its error message appears as a long
		// toast.
		if (!bValid) {
			Vector<FormField> vInvalid = _formData.getInvalidFields();

			if (vInvalid.size() > 0) {

				if (firstInvalidIndex == 0) {
					// getTopFieldFrom may return null when no invalid field is in the list. In
					// that case neither the scroll nor the toast happens.
					firstInvalidFieldInList = _adapter
							.getTopFieldFrom(vInvalid);
					if (firstInvalidFieldInList != null) {
						scrollTo(firstInvalidFieldInList);
					}
				}

				if (firstInvalidFieldInList != null) {
					StatusDisplayHandler.DisplayToast(
							firstInvalidFieldInList.getErrorMessage(),
							Toast.LENGTH_LONG);
				}
			}
		}
		return bValid;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFormDataChanged(FormData target) {
		// Any change to the form data rebuilds the whole view through refresh.
		refresh();
	}

	/**
	 * 
	 * List adapter for the sections of the envelope edit view
	 *
	 */
	public class EnvelopeEditViewAdapter extends OAListEditAdapter {

		/**
		 * Constructor
		 */
		public EnvelopeEditViewAdapter(Context context, int section,
				boolean readOnly) {
			// Each adapter is bound to the activity's form data and custom field helper at
			// construction time, with no parent view passed.
			super(context, section, null, EnvelopeEditActivity.this._formData, readOnly,
					EnvelopeEditActivity.this._customFieldHelper);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void PopulateFieldViews() {

			// For each section, _fieldIDs is filled with the row order and _fieldViewTypeMap with
			// each row's layout type.
			switch (_section) {

			case OpenAirListEditActivity.MAIN_SECTION: {

				_fieldIDs = new Vector<Integer>();
				_fieldIDs.add(FormDataEnvelope.NAME_ROW);
				_fieldIDs.add(FormDataEnvelope.DESCRIPTION_ROW);
				
				// Optional rows depend on settings. The project row needs one project per
				// envelope. Tax location needs its flag. Cash advance appears unless it is
				// suppressed. The map below checks the same conditions, so every listed id gets a
				// view type.
				if (AppSettings.getInstance().isOneProjectPerEnvelope()) {
					_fieldIDs.add(FormDataEnvelope.CLIENT_PROJECT_ROW);
				}
				
				_fieldIDs.add(FormDataEnvelope.DATE_ROW);

				if (AppSettings.getBoolFlag("tax_location_ticket")) {
					_fieldIDs.add(FormDataEnvelope.TAX_LOCATION_ROW);
				}
	
				if (!AppSettings.getBoolFlag("te_suppress_cash_advance")) {
					_fieldIDs.add(FormDataEnvelope.CASH_ADVANCE_ROW);
				}
				
				_fieldIDs.add(FormDataEnvelope.NOTES_ROW);

				_fieldViewTypeMap = new HashMap<Integer, Integer>();

				_fieldViewTypeMap.put(FormDataEnvelope.NAME_ROW,
						OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL);
				_fieldViewTypeMap.put(FormDataEnvelope.DESCRIPTION_ROW,
						OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL);
			
				if (AppSettings.getInstance().isOneProjectPerEnvelope()) {
					_fieldViewTypeMap.put(FormDataEnvelope.CLIENT_PROJECT_ROW,
							OAAdapterFactory.ITEM_LIST_EDIT_CLIENT_PROJECT_TASK);
				}
				
				_fieldViewTypeMap.put(FormDataEnvelope.DATE_ROW,
						OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);

				if (AppSettings
						.getBoolFlag("tax_location_ticket")) {
					_fieldViewTypeMap.put(FormDataEnvelope.TAX_LOCATION_ROW,
							OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
				}
				if (!AppSettings
						.getBoolFlag("te_suppress_cash_advance")) {
					_fieldViewTypeMap
							.put(FormDataEnvelope.CASH_ADVANCE_ROW,
									OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
				}
				_fieldViewTypeMap.put(FormDataEnvelope.NOTES_ROW,
						OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);

				break;
			}
			case OpenAirListEditActivity.CURRENCY_SECTION: {

				// Multi-Currency company?
				CompanyDb companyDb = DbHelper.getInstance()
						.getCurrentCompany();
				// Only a multi-currency company gets the currency row. Otherwise no row lists are
				// built for this section.
				if (companyDb != null && companyDb.is_multicurrency()) {

					_fieldIDs = new Vector<Integer>();
					_fieldIDs.add(FormDataEnvelope.CURRENCY_ROW);

					_fieldViewTypeMap = new HashMap<Integer, Integer>();
					_fieldViewTypeMap.put(FormDataEnvelope.CURRENCY_ROW,
							OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
				}
				break;
			}
			case OpenAirListEditActivity.CUSTOM_SECTION: {
				// Custom rows follow the order returned by getCustomFormFields. Toggles use the
				// toggle layout, dates use the horizontal layout, and all other fields use the
				// vertical layout.
				_fieldIDs = new Vector<Integer>();
				_fieldViewTypeMap = new HashMap<Integer, Integer>();

				Vector<FormField> formFields = null;
				if (_formData != null) {
					formFields = _formData.getCustomFormFields();
				}

				if (formFields != null) {

					for (FormField formField : formFields) {
						_fieldIDs.add(formField.getFieldID());

						if (formField instanceof FormFieldToggle) {
							_fieldViewTypeMap.put(formField.getFieldID(),
									OAAdapterFactory.ITEM_LIST_EDIT_TOGGLE);
						} else if (formField instanceof FormFieldDate) {
							_fieldViewTypeMap.put(formField.getFieldID(),
									OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
						} else {
							_fieldViewTypeMap.put(formField.getFieldID(),
									OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_VERTICAL);
						}

					}
				}

				break;
			}

			default: {

			}
			}
		}
	}

}
