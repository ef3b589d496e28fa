package com.brivania.java.android.ui.expense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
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

	private EnvelopeEditViewAdapter _currencyEditViewAdapter;
	private EnvelopeEditViewAdapter _customEditViewAdapter;

	private AttachmentZone _attachmentZone;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {

			super.onCreate(savedInstanceState);

			setContentView(R.layout.edit_list_te_layout);
			Intent intent = getIntent();
			initData(intent, savedInstanceState);
			initUIComponents();

			setStatusDisplayHandler(new StatusDisplayHandler(this, this, false));

			_adapter = new SeparatedListEditAdapter(
					EnvelopeEditActivity.this, R.layout.list_te_header);
			setListAdapter(_adapter);
			ListView listView = getListView();
			if (listView != null) {
				listView.setOnItemClickListener(this);
			}
		} catch (DataNotAvailableException | IllegalArgumentException e) {
			NotificationCenter.sendMessage(e.getMessage() + " "+ getResources().getString(R.string.request_to_sync), 1, false);
			finish();
		} catch (Exception e) {
			NotificationCenter.sendMessage(e.getMessage(), 1, false);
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
		_attachmentZone.addAttachmentZoneListener(this);
		_attachmentZone.updateAttachmentCounter();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFormData(FormData formData) {
		super.setFormData(formData);
		if (_attachmentZone != null) {
			_attachmentZone.setFormData(formData);
		}
	}

	@Override
	public String getListLabel () {
		return getStateString() + AppSettings.getTerm("Envelopes");
	}

	/**
	 * Loads the envelope form data from the intent extras, the saved state
	 * or, failing both, creates it for a new or an existing envelope.
	 */
	public void initData(Intent intent, Bundle savedInstanceState) {

		FormDataEnvelope formDataEnvelope = null;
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
			formDataEnvelope = (FormDataEnvelope) savedInstanceState
					.getSerializable("formData");
		}

		if (formDataEnvelope == null) {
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
			Object oField = sla.getVisibleItem(position);

			if (oField != null && oField instanceof FormField) {

				currentField = (FormField) oField;
				processClick(currentField);
			}
		}
	}

	@Override
	protected boolean onMenuHome() {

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
			_formData.removeListener(this);
		}

		viewAttachments(_formData);
	}

	@Override
	protected void processRecord(Object data) throws OAParserException {

		super.processRecord(data);

		if (_networkUpdateSuccess) {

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
								0);
						break;
					case oaDelete:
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
		if (resultCode == Activity.RESULT_OK) {

			if (result != null) {
				switch (request) {

					// Text fields...
					case 0:
					case 1:
					case 7:
						_formData.setTextValue(request, result.getString());
						break;

					// Date fields...
					case 2:
						_formData.setDateValue(request, result.getDate());
						break;

					// Currency
					case 4:
						_formData.setTextValue(4, result.getString());
						break;
					// Location
					case 5:
						_formData.setIntValue(request, result.getInt());
						break;

					// Cash Advance
					case 6:
						_formData.setDoubleValue(6, result.getDouble());
						break;
					default:
						_formData.onDialogResult(resultCode, request, result);
						break;
				}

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
		intent.putExtra("envelopeID", _formData.getMainRecordId());
		startActivity(intent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

			// Returning from the attachment screens
			case 100:
			case 103: {
				if (resultCode == RESULT_OK) {
					saveRecord(_networkOperation);
				}
				break;
			}

			default:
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

		if (formField != null && formField.isEditable()) {

			edit._editFieldType = formField.getFieldID();

			// Ids above 1000 belong to custom fields
			if (formField.getFieldID() > 1000) {
				_formData.processClickOnCustomField(formField, this);
			}else
			switch (formField.getFieldID()) {
			
			case 0:
				
				edit = EditingViewRec.getTextFieldEditRec(edit,
						formField.getDisplayName(), formField.getTextValue(), 1,
						this);
				
				DialogFactory.showEditTextDialog(this, edit,
						formField.getFieldID());
				break;

			case 1:
				
				edit = EditingViewRec.getTextFieldEditRec(edit,
						formField.getDisplayName(), formField.getTextValue(),
						3, this);
				
				DialogFactory.showEditTextDialog(this, edit,
						formField.getFieldID());
				break;

			case 2:
				
				edit._editFieldType = 2;
				EditingViewRec.getDateFieldEditIntent(edit,
						AppSettings.getTerm("Date"), _formData.getDateValue(2), 
						this);
				DialogFactory.showDatePickerDialog(this, edit);
				break;
			case 3:
				if (formField instanceof FormFieldCustomProjectTask) {
					if (_formData != null) {
						_formData.removeListener(this);
					}
					Intent intent = new Intent(this, EditingViewClientProjectTaskListActivity.class);
					intent.putExtra("formData", _formData);
					intent.putExtra("module", 0);
					startActivityForResult(intent, 0);
				}
				break;
			case 4:
				
				edit = new EditingCurrencyViewRec(false);

				edit._editFieldType = formField.getFieldID();
				edit._textValue = _formData.getTextValue(4);

				((EditingCurrencyViewRec) edit).populateData(false);
				edit._editType = EditingViewRec.EditType.ListMandatorySelection;

				DialogFactory.showPickerIdListDialog(this, edit);
				break;
			case 5:
				
				edit = EditingViewRec.getListEditRec(formField.getFieldID(),
						formField.getDisplayName(), formField.getFieldName(),
						new TaxLocationDb(), formField.getIntValue(), null);

				((EditingPickerViewRec) edit).populateData(false);

				DialogFactory.showPickerIdListDialog(this, edit);
				break;

			case 6:
				
				edit = EditingViewRec.getTextFieldEditRec(edit,
						formField.getDisplayName(), formField.getTextValue(),
						1, this);
				edit._editType = EditingViewRec.EditType.NumericDecimal;
				DialogFactory.showEditTextDialog(this, edit,
						formField.getFieldID());
				break;
			case 7:
				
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
			formField = _formData.getField(4);
		}

		if (formField != null) {
			formField.setEditable(((FormDataEnvelope) _formData).isCurrencyEditable());
		}

		EnvelopeEditViewAdapter mainEditViewAdapter = new EnvelopeEditViewAdapter(
				this, 0, _readOnly);
		_adapter.addSection("Main", mainEditViewAdapter,
				0);

		_currencyEditViewAdapter = new EnvelopeEditViewAdapter(this,
				1, _readOnly);
		if (_currencyEditViewAdapter.getTotalCount() > 0) {
			_adapter.addSection("Currency Information",
					_currencyEditViewAdapter,
					1);
		}

		_customEditViewAdapter = new EnvelopeEditViewAdapter(this,
				2, _readOnly);
		if (_customEditViewAdapter.getTotalCount() > 0) {
			_adapter.addSection("Additional Fields", _customEditViewAdapter,
					2);
		}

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

		_attachmentZone.refreshAttachmentZone();

		ListView listView = getListView();
		if (listView != null) {
			listView.invalidateViews();
		}

		// Check visibility of sections

		if (_currencyEditViewAdapter != null) {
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
		if (!bValid) {
			Vector<FormField> vInvalid = _formData.getInvalidFields();

			if (vInvalid.size() > 0) {

				if (firstInvalidIndex == 0) {
					firstInvalidFieldInList = _adapter
							.getTopFieldFrom(vInvalid);
					if (firstInvalidFieldInList != null) {
						scrollTo(firstInvalidFieldInList);
					}
				}

				if (firstInvalidFieldInList != null) {
					StatusDisplayHandler.DisplayToast(
							firstInvalidFieldInList.getErrorMessage(),
							1);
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
			super(context, section, null, EnvelopeEditActivity.this._formData, readOnly,
					EnvelopeEditActivity.this._customFieldHelper);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void PopulateFieldViews() {

			switch (_section) {

			case 0: {

				_fieldIDs = new Vector<Integer>();
				_fieldIDs.add(0);
				_fieldIDs.add(1);
				
				if (AppSettings.getInstance().isOneProjectPerEnvelope()) {
					_fieldIDs.add(3);
				}
				
				_fieldIDs.add(2);

				if (AppSettings.getBoolFlag("tax_location_ticket")) {
					_fieldIDs.add(5);
				}
	
				if (!AppSettings.getBoolFlag("te_suppress_cash_advance")) {
					_fieldIDs.add(6);
				}
				
				_fieldIDs.add(7);

				_fieldViewTypeMap = new HashMap<Integer, Integer>();

				_fieldViewTypeMap.put(0,
						5);
				_fieldViewTypeMap.put(1,
						5);
			
				if (AppSettings.getInstance().isOneProjectPerEnvelope()) {
					_fieldViewTypeMap.put(3,
							8);
				}
				
				_fieldViewTypeMap.put(2,
						2);

				if (AppSettings
						.getBoolFlag("tax_location_ticket")) {
					_fieldViewTypeMap.put(5,
							2);
				}
				if (!AppSettings
						.getBoolFlag("te_suppress_cash_advance")) {
					_fieldViewTypeMap
							.put(6,
									2);
				}
				_fieldViewTypeMap.put(7,
						2);

				break;
			}
			case 1: {

				// Multi-Currency company?
				CompanyDb companyDb = DbHelper.getInstance()
						.getCurrentCompany();
				if (companyDb != null && companyDb.is_multicurrency()) {

					_fieldIDs = new Vector<Integer>();
					_fieldIDs.add(4);

					_fieldViewTypeMap = new HashMap<Integer, Integer>();
					_fieldViewTypeMap.put(4,
							2);
				}
				break;
			}
			case 2: {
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
									7);
						} else if (formField instanceof FormFieldDate) {
							_fieldViewTypeMap.put(formField.getFieldID(),
									2);
						} else {
							_fieldViewTypeMap.put(formField.getFieldID(),
									5);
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
