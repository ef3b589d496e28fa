/*
 * Runs the screen where a ticket's price, quantity, currency and exchange rate are edited, then
 * hands the edited form data back through the launching intent. A nested adapter fixes the six
 * rows and chooses a view type for each. Form-data change callbacks lead back to refresh or
 * refreshPrice, which recompute the total, the rate field state and the list. Exchange rates come
 * from the local database or from a server sync task, whose results arrive in syncTaskFinished or
 * processRecord. Those write CURRENCY_RATE on the UI thread and block the calling thread until it
 * is done, with _networkUpdateSuccess passing the outcome between these steps.
 */
package com.brivania.java.android.ui.expense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.NotificationCenter;
import com.brivania.java.android.db.CompanyDb;
import com.brivania.java.android.db.CurrencyrateDb;
import com.brivania.java.android.db.DataNotAvailableException;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.form.FormData;
import com.brivania.java.android.form.FormDataTicket;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.service.SyncService;
import com.brivania.java.android.service.SyncServiceListener;
import com.brivania.java.android.ui.OpenAirListEditActivity;
import com.brivania.java.android.ui.StatusDisplayHandler;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;
import com.brivania.java.android.ui.adaptor.OAListEditAdapter;
import com.brivania.java.android.ui.adaptor.holder.BaseTextEditHolder;
import com.brivania.java.android.ui.dialog.DialogFactory;
import com.brivania.java.android.ui.dialog.DialogResult;
import com.brivania.java.android.ui.editingrec.EditingCurrencyViewRec;
import com.brivania.java.android.utils.Assert;
import com.brivania.java.android.utils.Util;
import com.brivania.rwjsdk.OAParserException;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

public class EditingPriceCurrencyRate extends TicketEditBaseActivity implements SyncServiceListener {

	/**
	 * Supplies the list rows from the activity's own form data and custom field helper, so it must
	 * be built after initData has filled them.
	 */
	public class CurrencyViewAdapter extends OAListEditAdapter
	{
		
		public CurrencyViewAdapter(Context context, int section) 
		{
			super(context, section, null, EditingPriceCurrencyRate.this._formData, EditingPriceCurrencyRate.this._customFieldHelper);
		}
		
		/**
		 * Row order follows the order in _fieldIDs. CURRENCY_FOREIGN_RECEIPT is a toggle only
		 * while adding a ticket; for an existing ticket it uses the same text row type as
		 * CURRENCY.
		 */
		protected void PopulateFieldViews() {
			_fieldIDs = new Vector<Integer>();
			
			_fieldIDs.add(FormDataTicket.PRICE_ROW);
			_fieldIDs.add(FormDataTicket.QTY_ROW);
			_fieldIDs.add(FormDataTicket.CURRENCY);
			_fieldIDs.add(FormDataTicket.CURRENCY_FOREIGN_RECEIPT);
			_fieldIDs.add(FormDataTicket.EXCHANGE_RATE_OVERRIDE);
			_fieldIDs.add(FormDataTicket.CURRENCY_RATE);
			
			_fieldViewTypeMap = new HashMap< Integer, Integer >();
			_fieldViewTypeMap.put(FormDataTicket.PRICE_ROW, OAAdapterFactory.ITEM_LIST_EDIT_DOUBLE_EDIT_VIEW);
			_fieldViewTypeMap.put(FormDataTicket.QTY_ROW, OAAdapterFactory.ITEM_LIST_EDIT_DOUBLE_EDIT_VIEW);
			_fieldViewTypeMap.put(FormDataTicket.CURRENCY, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);
			_fieldViewTypeMap.put(FormDataTicket.EXCHANGE_RATE_OVERRIDE, OAAdapterFactory.ITEM_LIST_EDIT_TOGGLE);
			_fieldViewTypeMap.put(FormDataTicket.CURRENCY_RATE, OAAdapterFactory.ITEM_LIST_EDIT_CURRENCY_RATE_EDIT_VIEW);
			if (EditingPriceCurrencyRate.this._adding)
				_fieldViewTypeMap.put(FormDataTicket.CURRENCY_FOREIGN_RECEIPT, OAAdapterFactory.ITEM_LIST_EDIT_TOGGLE);
			else
				_fieldViewTypeMap.put(FormDataTicket.CURRENCY_FOREIGN_RECEIPT, OAAdapterFactory.ITEM_LIST_EDIT_TEXT_TEXT_HORIZONTAL);

		}

	}
	
	public CurrencyViewAdapter _adapter = null;
	private enum CurrencyRateUpdateState {
		UNDEFINED, DATE_PENDING, DATE_RECEIVED, CURRENCY_RATE_PENDING, CURRENCY_RATE_RECEIVED
	};
	

	
	@Override
	public boolean isContentSubmitable()
	{
		return false;
	}
	
	/**
	 * Recomputes only the total and the price label, without the full refresh; the double-value
	 * listener uses this for quantity, price and override changes.
	 */
	public void onChange()
	{
		refreshPrice();
	}
	
	@Override
	public void onChange(BaseTextEditHolder holder)
	{
		refreshPrice();
	}
	

	
	/**
	 * Finishing an edit triggers the full refresh, while each keystroke through onChange(holder)
	 * only updates the price.
	 */
	@Override
	public void onFinish(BaseTextEditHolder holder)
	{
		refresh();
	}
	
	@Override
	protected void processRecord(Object record) throws OAParserException {
		super.processRecord(record);

		// The flag is cleared before the call, and setCurrencyRate sets it again from its own
		// outcome.
		if (_networkUpdateSuccess) {
			_networkUpdateSuccess = false;
			setCurrencyRate();
		}
	}
	

	/**
	 * Updates "Currency Rate" field with the actual currency rate between the foreign currency
	 * and the envelope currency, or the company base currency when the envelope has none.
	 */
	public void setCurrencyRate() {

		// Passing true means that under the today_modify setting the server time is refreshed
		// before it is read.
		Date currencyRateDate = getForeignCurrencyRateDate(true);
		_networkUpdateSuccess = (currencyRateDate != null);
		if (_networkUpdateSuccess) {
			// With forceServerRequest false, a missing local rate starts a sync task and yields a
			// record holding only the currency and date. The positive-rate check below decides
			// whether both lookups gave usable rates.
			final CurrencyrateDb foreignCurrencyRate = getCurrencyRate(_formData.getTextValue(FormDataTicket.CURRENCY), currencyRateDate, false);
			final TicketDb ticket = (TicketDb) _formData.getMainRecord();
			final EnvelopeDb envelope = (EnvelopeDb) DbHelper.getInstance().getRecordsWithWebId(EnvelopeDb.class, ticket.getEnvelopeid());
			final CompanyDb company = DbHelper.getInstance().getCurrentCompany();
			String baseCurrencyRateKey = "";
			// The envelope's own currency takes precedence, and the company base currency is used
			// only when the envelope currency is empty.
			if (envelope.getCurrency().length() > 0)
				baseCurrencyRateKey = envelope.getCurrency();
			else
				baseCurrencyRateKey = company.getBase_currency();

			final CurrencyrateDb baseCurrencyRate = getCurrencyRate(baseCurrencyRateKey, currencyRateDate, false);
			// The ratio is computed before the check. For example, a foreign rate of 1.2 and a
			// base rate of 0.8 give 1.5. A zero base rate yields a non-finite double, but it is
			// then never written.
			double exRate = foreignCurrencyRate.getCrate() / baseCurrencyRate.getCrate();
			final boolean hasRates = foreignCurrencyRate.getCrate() > 0 && baseCurrencyRate.getCrate() > 0;
			
			if (hasRates) {
				// The latch makes this thread wait until the UI thread has written the field, so
				// the flag set below matches a value already stored. If this runs on the UI
				// thread, the runnable executes at once and the wait returns immediately.
				CountDownLatch latch = new CountDownLatch(1);
				runOnUiThread(new Runnable() {
					public void run() {
						_formData.setDoubleValue(FormDataTicket.CURRENCY_RATE, exRate);
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
					Assert.fail("UI thread unexpected failure");
				}
			}
			// The flag now means that a rate was actually written.
			_networkUpdateSuccess = hasRates;
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The order matters: the layout must exist before updatePrice looks up price_value,
			// and initData must fill _formData before the adapter is built.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.price_currency_rate_layout);
			setStatusDisplayHandler(new StatusDisplayHandler(this, this, false));
			Intent i = getIntent();
			initData(i, savedInstanceState);
			initUIComponents();
			
			setMenuAcceptTitle("Set");
			
			_adapter = new CurrencyViewAdapter(this, OpenAirListEditActivity.CURRENCY_SECTION);
	        setListAdapter(_adapter);

	        ListView lv = getListView();
	        if (lv != null) { 
	        	lv.setDivider(null);
	        	lv.setDividerHeight(0);
	        }
	        updatePrice();
	          
	        if (lv != null)
	        {
	        	lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        	{

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						FormField ff = _adapter.getFormFieldOnPosition(position);
						processClick(ff);
					}
	        	});
	        }
           	
           	// For an existing ticket, the rate field is updated only when the ticket is not
           	// foreign, but the foreign-receipt option is disabled in both cases.
           	if (!_adding && (_formData != null))
        	{
        		if (!((FormDataTicket)_formData).isForeign())
        		{
        			updateCurrencyRateField();
        		}
        		((FormDataTicket)_formData).disableCurrencyForeign();
        	}

           	refresh();
        } 
		catch (DataNotAvailableException ex) {
            // Notify the user.
            NotificationCenter.sendMessage(ex.getMessage() + " " + getResources().getString(R.string.request_to_sync), Connector.oaError, false);
            // Any setup failure closes the screen after the message, rather than leaving it partly
            // initialized.
            finish();
        }
		catch (IllegalArgumentException ex) {
            // Notify the user.
            NotificationCenter.sendMessage(ex.getMessage() + " " + getResources().getString(R.string.request_to_sync), Connector.oaError, false);
            finish();
        }
		catch (Exception ex) {
			NotificationCenter.sendMessage(ex.getMessage(), Connector.oaError, false);
	        finish();
		}
	}
	
	private void processClick(FormField ff)
	{
		// Only the currency row reacts to clicks. It opens a picker built with the ticket's
		// foreign flag and preselected with the current code, and its choice comes back through
		// onDialogResult under the same field id.
		if (ff != null)
		{
			int fieldType = ff.getFieldID();
			switch (fieldType)
			{
			case FormDataTicket.CURRENCY:
				EditingCurrencyViewRec ecr = new EditingCurrencyViewRec(((FormDataTicket)_formData).isForeign());
				ecr._editFieldType = fieldType;
				ecr._textValue = _formData.getTextValue(FormDataTicket.CURRENCY);
				ecr.populateData(false);
				DialogFactory.showPickerIdListDialog(this, ecr);
				break;
			default:
				;
			}
		}
	}

	/**
	 * The rate field is updated first, and then the form data is told of the change along with the
	 * rate date, computed without a server-time refresh. Passing true asks it to reset the rate.
	 */
	public void typeChanged(boolean isToResetRate)
	{
		this.updateCurrencyRateField();
		((FormDataTicket)_formData).typeChanged(isToResetRate, getForeignCurrencyRateDate(false));
	}

	/**
	 * Updates the "Currency Rate" field.
	 */
	protected void updateCurrencyRateField() {
		((FormDataTicket)_formData).updateCurrencyRateField();
	}
	
	/**
	 * Called when a dialog is closed; on OK applies the picked currency.
	 */
	public void onDialogResult(int action, int fieldid, DialogResult result)
	{
		// A cancelled dialog changes nothing. On OK the picked string replaces the currency code,
		// and the whole screen is redrawn.
		if (action == Activity.RESULT_OK)
		{
			switch (fieldid)
			{
			case FormDataTicket.CURRENCY:
				_formData.setTextValue(FormDataTicket.CURRENCY, result.getString());
				refresh();
				break;
			default:
			}
		}	
	}
	
	@Override
	public void refreshPrice()
	{
		((FormDataTicket)_formData).updateTotal();
		updatePrice();
	}
	
	/**
	 * typeChanged(false) runs before refreshPrice so the total uses the current currency state
	 * without discarding an entered rate. The override state is then applied, and the adapter
	 * redraws last so every row shows the updated fields.
	 */
	public void refresh()
	{
		super.refresh();
		typeChanged(false);
		refreshPrice();
		updateExchangeRateOverrideState();
		_adapter.notifyDataSetChanged();
	}
	
	private void updatePrice() {
		if (_formData != null) {
			TextView valView = (TextView) findViewById(R.id.price_value);
			
			// The shown total is quantity times unit price, formatted with two decimals and the
			// currency code. For example, 3 × 12.50 shows 37.50.
			Double totalPriceNumber = _formData.getDoubleValue(FormDataTicket.QTY_ROW) * _formData.getDoubleValue(FormDataTicket.PRICE_ROW);
			
			valView.setText(String.format("%s", Util.formatPrice(
					totalPriceNumber.doubleValue(), 
					_formData.getTextValue(FormDataTicket.CURRENCY), 2)));
		}
	}
	

	/**
	 * Marks price, quantity and rate as valid and always accepts, so accepting never stops on
	 * field errors.
	 */
	public boolean validate()
	{
		_formData.getField(FormDataTicket.PRICE_ROW).setError(FormField.ERROR_VALID, "");
		_formData.getField(FormDataTicket.QTY_ROW).setError(FormField.ERROR_VALID, "");
		_formData.getField(FormDataTicket.CURRENCY_RATE).setError(FormField.ERROR_VALID, "");
		return true;
	}
	
	@Override
	protected boolean onMenuAccept()
	{
		boolean bResult = false;
		// Refreshing first makes the returned form data carry the latest totals and rate state.
		// The activity stops listening before the data is passed back, and the launching intent is
		// reused as the result.
		refresh();
		if (this.validate())
		{
			Intent i = getIntent();
			if (_formData != null)
				_formData.removeListener(this);
			i.putExtra("formData", _formData);
			setResult(Activity.RESULT_OK, i);
			finish();
			bResult = true;
		}
		return bResult;
	}
	
	@Override
	public String getListLabel()
	{
		return "Price";
	}

	public void onFormDataValueSet(FormData fd, int fieldID, boolean value) {
		switch (fieldID)
		{
		// Toggling the foreign receipt resets the rate and then refreshes; toggling the override
		// only refreshes, since it just changes whether the rate is editable.
		case FormDataTicket.CURRENCY_FOREIGN_RECEIPT:
			typeChanged(true);
			refresh();
			break;
		case FormDataTicket.EXCHANGE_RATE_OVERRIDE:
			refresh();
			break;
		default:
		}
	}

	@Override
	public void onFormDataValueSet(FormData fd, int fieldID, String value) {
		switch (fieldID)
		{
		// A new currency resets the rate; the following full refresh is done by onDialogResult.
		case FormDataTicket.CURRENCY:
			typeChanged(true);
			break;
		default:
		}
	}
	
	@Override
	public void onFormDataValueSet(FormData fd, int fieldID, double value) {
		switch (fieldID)
		{
		// Quantity, price and override values only need the total recomputed.
		case FormDataTicket.QTY_ROW:
			onChange();
			break;
		case FormDataTicket.PRICE_ROW:
			onChange();
			break;
		case FormDataTicket.EXCHANGE_RATE_OVERRIDE:
			onChange();
			break;
		default:
		}
	}

	@Override
	public void onFormDataChanged(FormData formData) {
		refresh();
	}
	
	@Override
	public void onFormAction(int fieldId)
	{
		// The action button on the rate row asks the server for a fresh rate.
		if (fieldId == FormDataTicket.CURRENCY_RATE)
			onExchangeRateRefreshClickHandler();
	}
	
	void updateExchangeRateOverrideState()
	{
		// The rate can be edited by hand only while the override value is nonzero.
		FormField field = _formData.getField(FormDataTicket.CURRENCY_RATE);
		if (field != null)
			field.setEditable(_formData.getIntValue(FormDataTicket.EXCHANGE_RATE_OVERRIDE) != 0);		
	}
	
	private void onExchangeRateRefreshClickHandler()
	{
		try {
			// Runs only for foreign tickets that already have a currency. Without stored
			// credentials, the login prompt is shown instead and no request is made.
			if (((FormDataTicket)_formData).isForeign() && _formData.getTextValue(FormDataTicket.CURRENCY).length() > 0) 
			{
				if (!(OpenAirApplication.getInstance().checkLoginCredentials()))
				{
					OpenAirApplication.getInstance().askForLoginCredentials(this, true);
				} else
				{
					_networkUpdateSuccess = false;
					Date currencyRateDate = getForeignCurrencyRateDate(false);
					// A null date, which comes from an unrecognised setting, sends nothing and
					// leaves the flag false.
					_networkUpdateSuccess = (currencyRateDate != null);
					if (_networkUpdateSuccess)
					{		
						// The UI is blocked and a start status is shown. The forced request
						// bypasses any local rate, and its result is handled in syncTaskFinished.
						OpenAirApplication.getInstance().set_statusUIBlocking(true);
						NotificationCenter.sendMessage("Receiving the exchange rate...", Connector.oaStart);
						getCurrencyRate(_formData.getTextValue(FormDataTicket.CURRENCY), currencyRateDate, true);
					}
				}
			}
		} catch (Exception ex) {
			// An exception reports the error and also ends the sync status, so it does not stay in
			// the receiving state.
			NotificationCenter.notifyStatus(ex.getMessage(), Connector.oaError);
			NotificationCenter.notifySyncEnded();
		}
	}
	
	
	/**
	 * Returns the date for foreign rate fetching depending on the application settings.
	 */
	private Date getForeignCurrencyRateDate(boolean isSynchronous) {

		// A missing, empty or ticket_nomodify_no_local value counts as unsupported and falls back
		// to the ticket date, as do ticket_modify and ticket_nomodify. today_modify uses the last
		// known server time, and any other value returns null.
		String foreignCurrencyRateSettings = AppSettings.getFlagValue("te_foreign_receipt_style");
		Boolean isUnsupportedSettings = foreignCurrencyRateSettings == null || foreignCurrencyRateSettings.length() == 0 || foreignCurrencyRateSettings.equals("ticket_nomodify_no_local");

		Date currencyRateDate = null;
		
		if ("today_modify".equals(foreignCurrencyRateSettings)) {
			if (isSynchronous) {
				Connector connector = new Connector();
				connector.updateLastKnownServerTime();
			}
			currencyRateDate = OpenAirApplication.getInstance().getLastKnownServerTime();
		} else if (
				"ticket_modify".equals(foreignCurrencyRateSettings) ||
				"ticket_nomodify".equals(foreignCurrencyRateSettings) || 
				isUnsupportedSettings) {
			currencyRateDate = _formData.getDateValue(FormDataTicket.DATE_ROW);
		}
		
		return currencyRateDate;
	}
	
	
	// SyncServiceListener implementation
	public void syncTaskFinished(boolean success, Serializable payload) {
		// Only rate-record payloads are handled; any other payload counts as failure. After a
		// successful sync, the rate is read back from the database by the payload's currency name
		// and date.
		if (payload instanceof CurrencyrateDb) {
			final CurrencyrateDb c = (CurrencyrateDb)payload; 
			_networkUpdateSuccess = false;
			if (success) {
				final CurrencyrateDb currencyRate = DbHelper.getInstance().getCurrencyrate(c.getCname(), c.getDate());
				if (currencyRate != null) {
					CountDownLatch latch = new CountDownLatch(1);
					runOnUiThread(new Runnable() {
						public void run() {
							// The stored rate is written as is, without the division by a base
							// rate that setCurrencyRate applies.
							_formData.setDoubleValue(FormDataTicket.CURRENCY_RATE, currencyRate.getCrate());
							latch.countDown();
						}
					});
					try {
						latch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
						Assert.fail("UI thread unexpected failure");
					}
				}
				_networkUpdateSuccess = (currencyRate != null);
			}
		} else {
			_networkUpdateSuccess = false;
		}
		// The user is told either way; success ends the status and failure reports an error.
		String title = _networkUpdateSuccess ? "Exchange rate refreshed" : "Failed to refresh the exchange rate";
		NotificationCenter.sendMessage(title, _networkUpdateSuccess ? Connector.oaEnd : Connector.oaError, true);
	}



	@Override
	public void notifyOfOAParserException(OAParserException exception,
			Bundle operationState) {
		super.notifyOfOAParserException(exception, operationState);
	}
	
	
	/**
	 * Gets a currency rate for a given currency and a date from the local database.
	 * If the rate is not available locally or if forceServerRequest flag is set, a server request
	 * is started and a new record holding only the currency and the date is returned.
	 * 
	 * @param currency the currency
	 * @param date	the date
	 * @param forceServerRequest	the force server request flag
	 * @return	the rate data requested.
	 */
	private CurrencyrateDb getCurrencyRate(String currency, Date date, boolean forceServerRequest) {
		// A local hit is discarded when forceServerRequest is true, so the refresh button always
		// goes to the server.
		CurrencyrateDb result = DbHelper.getInstance().getCurrencyrate(currency, date);
		if (result == null || forceServerRequest) {
			result = new CurrencyrateDb();
			result.setCname(currency);
			result.setDate(date);
			SyncService.runSyncTask(this, "updateCurrencyRate", result);
		}
		return result;
	}

}
