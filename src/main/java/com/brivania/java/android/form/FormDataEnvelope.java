/*
 * Form model for one expense envelope: it wraps an EnvelopeDb record, builds the form fields that
 * the app settings call for, and routes typed field reads and writes to that record before or
 * after delegating to FormData. Some fields are handled explicitly; the rest go through
 * reflection, using "get" or "set" plus the capitalized column name from _fieldsIndexToDBNameMap.
 * The constructor loads or creates the record, builds the custom fields, binds the record (which
 * creates the fields) and then fills the name map. validate and processForm check the record, send
 * it through a Connector, reload it and, when one project per envelope is set, copy its customer
 * and project onto its tickets. It also groups the envelope's tickets by formatted date and queues
 * attachment downloads for files that have no local copy.
 */
package com.brivania.java.android.form;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.AttachmentManager;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.CompanyDb;
import com.brivania.java.android.db.CustomerDb;
import com.brivania.java.android.db.DataNotAvailableException;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.ProjectDb;
import com.brivania.java.android.db.TaxLocationDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.ui.OpenAirListActivity;
import com.brivania.java.android.ui.expense.AttachmentFileUtil;
import com.brivania.java.android.ui.expense.AttachmentsActivity;
import com.brivania.rwjsdk.OAParser;
import com.brivania.rwjsdk.OAParserException;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class FormDataEnvelope extends FormData {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Field IDs for this form: they are passed to getField and used as keys of
	 * _fieldsIndexToDBNameMap, alongside the shared IDs that FormData defines.
	 */
	public static final int NAME_ROW = 0;
	public static final int DESCRIPTION_ROW = 1;
	public static final int DATE_ROW = 2;
	public static final int CLIENT_PROJECT_ROW = 3;
	public static final int CURRENCY_ROW = 4;
	public static final int TAX_LOCATION_ROW = 5;
	public static final int CASH_ADVANCE_ROW = 6;
	public static final int NOTES_ROW = 7;
	public static final int TOTAL_FIELD = 8;
	
	/**
	 * Record being edited; setEnvelopeData also stores it as _mainRecord. Once deleteEnvelopeData
	 * sets it to null, the accessors below fall back to the FormData values.
	 */
	protected EnvelopeDb _envelopeData = null;
	
	/**
	 * Filled only by refreshTicketsLists; downloadAttachments iterates it, so refreshTicketsLists
	 * must have run first.
	 */
	private List<TicketDb> _ticketsList = null;
	/**
	 * Maps a formatted ticket date (or "date not set") to its tickets; the LinkedHashMap keeps
	 * keys in the order each date first appears.
	 */
	private LinkedHashMap<String, Vector<TicketDb>> _ticketsByDate = null;
	
	/**
	 * An ID of 0 creates and saves a new envelope, a positive ID loads one and a negative ID
	 * throws. The custom field helper is built before setEnvelopeData because updateFields ends by
	 * calling updateCustomFields.
	 */
	protected FormDataEnvelope( int envelopeID ) throws DataNotAvailableException, IllegalArgumentException {
		super( "envelope_edit_header" );
		EnvelopeDb envelopeData = null;
		DbHelper db = DbHelper.getInstance();

		if( envelopeID < 0 ) {
			throw new IllegalArgumentException( "Envelope ID is not valid." );
		}
		else if(envelopeID == 0){
			// setEnvelopeData recomputes _addingNew from the sync status, and for a new record
			// that status is oatSyncDummy, so both give true.
			setIsAddingNew(true);
			envelopeData = createNewEnvelope();
		}
		else if (envelopeID > 0){
			setIsAddingNew(false);
			envelopeData = (EnvelopeDb)db.getRecordWithId(EnvelopeDb.class, envelopeID);
			if(envelopeData == null){
				throw new DataNotAvailableException("Envelope with ID: " + envelopeID +" doesn't exist.");
			}
		}	
		
		_customFieldHelper = new CustomFieldHelper(this, "Envelope", envelopeData.getId(), envelopeData, null);
		_customFieldHelper.populateCustomFields();	
		_ticketsByDate = new LinkedHashMap<String, Vector<TicketDb>>();
		
		setEnvelopeData( envelopeData );
		// Until this map is filled, reflective get/set calls find no column name and keep only the
		// FormData value.
		populateFieldsIndexToDBNameMap();
	}
	
	public static FormDataEnvelope createFormForNewEnvelope() throws DataNotAvailableException{
		return new FormDataEnvelope( 0 );
	}
	
	public static FormDataEnvelope createFormForExistingEnvelope(int envelopeID) throws DataNotAvailableException{
		return new FormDataEnvelope(envelopeID);
	}
	
	public String getDisplayName() {
		return _envelopeData != null ? _envelopeData.getDisplayName() : super.getDisplayName();
	}
	
	/**
	 * The lock-down check runs second, so with both flags on the user currency overrides the first
	 * company currency. The oatSyncDummy status is what later makes setEnvelopeData treat the
	 * record as new. The record is saved before it is returned.
	 */
	protected EnvelopeDb createNewEnvelope() throws DataNotAvailableException{
		AppSettings settings = AppSettings.getInstance();
		EnvelopeDb envelope = new EnvelopeDb();
		
		if( envelope == null ) {
			throw new DataNotAvailableException( "A new Envelope could not created." );
		}
		
		// if company is multicurrency, set currency to first currency
		if( DbHelper.getInstance().getCurrentCompany().is_multicurrency() ){
			envelope.setCurrency( DbHelper.getInstance().getCurrencyList(false).get( 0 ).getRecordValue() );
		}
          
		// if multicurrency is locked down, set currency to user currency
		if( AppSettings.getBoolFlag("te_lock_down_mc") ) { 
			envelope.setCurrency( DbHelper.getInstance().getUserCurrency() );
		}
		envelope.setSyncStatus(EntityTranDb.eSyncStatus.oatSyncDummy);
		envelope.setStatus("O");
		
        if(settings.shouldAutonameEnvelope()) {
    		envelope.setStartAndEndDates();
        }
		envelope.save();

		return envelope;
	}
	
	/**
	 * After this, getStatus returns "" and the typed getters return only the FormData values.
	 */
	public void deleteEnvelopeData() {
		if(_envelopeData != null) {
			_envelopeData.delete();
			_envelopeData = null;
		}
	}
	
	/**
	 * _addingNew stays true only while the record still has the oatSyncDummy status. updateFields
	 * adds only missing fields, so rebinding after a reload keeps the existing field objects.
	 */
	public void setEnvelopeData(EnvelopeDb envelopeData){
		_envelopeData = envelopeData;
		_mainRecord = envelopeData;
		
		if (_envelopeData != null ){
			_addingNew = _envelopeData.getSyncStatus() == EntityTranDb.eSyncStatus.oatSyncDummy;
		}
		updateFields();
	}
	
	/**
	 * Re-reads the record by its ID. If there is no DbHelper, the ID is not positive or no row is
	 * found, the status is cleared instead of rebinding.
	 */
	public void reloadData(){
		EnvelopeDb envelopeData = null;
        DbHelper db = DbHelper.getInstance();
        if(db != null){
        	if(_envelopeData != null && _envelopeData.getId()>0){
        		envelopeData = (EnvelopeDb)db.getRecordWithId(EnvelopeDb.class, _envelopeData.getId());		
        	}
        }
        if(envelopeData != null){
    		setEnvelopeData(envelopeData);
        }
        else {
        	resetStatus();
        }
	}
	
	public void resetStatus(){
		_envelopeData.setStatus(null);
	}

	/**
	 * Reflection capitalizes the first letter of each name: for example DESCRIPTION_ROW maps to
	 * "trip_reason", giving getTrip_reason and setTrip_reason. The combined "customerid,projectid"
	 * entry has no single accessor, so reflective access for that row keeps the base value.
	 */
	protected void populateFieldsIndexToDBNameMap(){
		_fieldsIndexToDBNameMap.put(NAME_ROW, "name");
		_fieldsIndexToDBNameMap.put(DESCRIPTION_ROW, "trip_reason");
		_fieldsIndexToDBNameMap.put(FormData.CLIENT_FIELD, "customerid");
		_fieldsIndexToDBNameMap.put(FormData.PROJECT_FIELD, "projectid");
		_fieldsIndexToDBNameMap.put(CLIENT_PROJECT_ROW, "customerid,projectid");
		_fieldsIndexToDBNameMap.put(DATE_ROW, "date");
		_fieldsIndexToDBNameMap.put( CURRENCY_ROW, "currency" );
		_fieldsIndexToDBNameMap.put( TAX_LOCATION_ROW, "tax_location_id" );
		_fieldsIndexToDBNameMap.put( CASH_ADVANCE_ROW, "advance" );
		_fieldsIndexToDBNameMap.put( NOTES_ROW, "notes" );
		_fieldsIndexToDBNameMap.put( FormData.ATTACHMENT_ID_FIELD, "attachmentid" );
		_fieldsIndexToDBNameMap.put( TOTAL_FIELD, "total" );
	}
	
	/**
	 * Each field is created only when getField returns null, so repeated calls are idempotent.
	 * Fields that depend on settings are decided only on first creation; a later change of a flag
	 * adds a missing field but does not remove one.
	 */
	protected void updateFields(){
		AppSettings settings = AppSettings.getInstance();
		FormField field = getField(NAME_ROW);
		if (field == null){
			field = new FormField( this, NAME_ROW, "name", "Name" );
			this.addField(field);
			
			// With autonaming on, the name is locked because getTextValue supplies the automatic
			// name; otherwise the user must enter one.
			if(settings.shouldAutonameEnvelope()) {				
				field.setEditableDefault(false);
				field.setEditable(false); 
			}else{
				field.setRequiredOffForm(true);
			}
		}
		
		field = getField(DESCRIPTION_ROW);
		if( field == null ) {
			field = new FormField(this, DESCRIPTION_ROW, "trip_reason", "Description");
			this.addField(field);
		}
		
		// One project per envelope adds four fields: separate customer and project records, plus
		// two combined pickers that edit them.
		if(AppSettings.getInstance().isOneProjectPerEnvelope()){
			field = getField(FormData.CLIENT_FIELD);
			if(field == null){
				field = new FormFieldDBRecord(this, FormData.CLIENT_FIELD, "customer_project_cust", AppSettings.getTerm( "Customer" ), new CustomerDb());
				this.addField(field);
				field.setRequiredOffForm(true);
			}
			
			field = getField(FormData.PROJECT_FIELD);
			if(field == null){
				field = new FormFieldDBRecord(this, FormData.PROJECT_FIELD, "customer_project_proj", AppSettings.getTerm( "Project" ), new ProjectDb());
				this.addField(field);
				field.setRequiredOffForm(true);
			}
			
			field = getField(CLIENT_PROJECT_ROW);
			if(field==null){
				field = new FormFieldCustomProjectTask(this, CLIENT_PROJECT_ROW);
				this.addField(field);
			}
			
			field = getField(FormData.CLIENT_PROJECT_FIELD);
			if (field == null){
				field = new FormFieldCustomProject(this, FormData.CLIENT_PROJECT_FIELD);
				this.addField(field);
			}
		}

		field = getField(DATE_ROW);
		if( field == null ) {
			field = new FormFieldDate(this, DATE_ROW, "date", "Date", SimpleDateFormat.getDateInstance( SimpleDateFormat.MEDIUM ));
			this.addField(field);
		}
		
		if(AppSettings.getBoolFlag("tax_location_ticket")){
			field = getField(TAX_LOCATION_ROW);
	
			if(field == null){
				field = new FormFieldDBRecord(this, TAX_LOCATION_ROW, "tax_location_id", AppSettings.getTerm( "Tax_location" ), new TaxLocationDb());
				this.addField(field);
			}
		}
		
		field = getField(CASH_ADVANCE_ROW);
	
		// Cash advance is added only when te_suppress_cash_advance is off.
		if( field == null && !AppSettings.getBoolFlag("te_suppress_cash_advance") ) {
			field = new FormFieldDouble(this, CASH_ADVANCE_ROW, "advance", "Cash advance", 2);
			this.addField(field);
		}
		
		field = getField(NOTES_ROW);
		if( field == null ) {
			field = new FormField(this, NOTES_ROW, "notes", "Notes");
			this.addField(field);
		}
		
		field = getField(CURRENCY_ROW);
		if( field == null ) {
			CompanyDb c = DbHelper.getInstance().getCurrentCompany();
			if( (c != null) && c.is_multicurrency()) {
				field = new FormField( this, CURRENCY_ROW, "currency", AppSettings.getTerm( "Currency" ) );
				// Editability is worked out once, when the field is created; it is not recomputed
				// when tickets are later added.
				field.setEditableDefault( isCurrencyEditable() );
				this.addField(field);
			}
		}
		
		field = getField(TOTAL_FIELD);
		if (field == null){
			field = new FormFieldDouble(this, TOTAL_FIELD, "total", AppSettings.getTerm( "Total money" ), 2);
			// Read-only, because getDoubleValue takes the total from the record and setDoubleValue
			// never writes it back.
			field.setEditableDefault(false);
			this.addField(field);
		}		

		field = getField(FormData.ATTACHMENT_COUNTER_FIELD);
		if(field == null){
			field = new FormField(this, FormData.ATTACHMENT_COUNTER_FIELD, "attachments", 
					AppSettings.getTerm("Envelope") + " attachments:");
			this.addField(field);
		}
		
		field = getField(FormData.ATTACHMENT_ID_FIELD);
		if(field == null){
			field = new FormField(this, FormData.ATTACHMENT_ID_FIELD, "attachmentid", "Attachment ID");
			this.addField(field);
		}

		updateCustomFields();
	}
	
	/**
	 * True only for a multicurrency company that is not locked down, and then only if the
	 * allow-change flag is on or the children list is non-null and empty. A null children list
	 * with the flag off gives false.
	 */
	public boolean isCurrencyEditable(){
		boolean editable = false;
		
		if( DbHelper.getInstance().getCurrentCompany().is_multicurrency() && 
	    	!AppSettings.getBoolFlag("te_lock_down_mc")) {
		    List<EntityTranDb> list = (List<EntityTranDb>) _envelopeData.getChildren();
			
			// only editable if envelope is empty or configuration allows it
		    if(AppSettings.getBoolFlag("te_allow_envelope_currency_change") || ( list != null && list.size()==0 ) ) {
		    	editable = true;
		    }
		}
		
		return editable;
	}
	
	public String getStatus(){
		return _envelopeData !=null ? _envelopeData.getStatus() : "";
	}
	
	@Override
	public String getFilterStatusStr() {
		return getStatus();
	}

	public void recalculateTotal() {
		if(_envelopeData != null) {
			_envelopeData.recalculateTotal();
		}
	}
 
	/**
	 * Looks up the column name for the field ID and calls the matching int setter, e.g.
	 * ATTACHMENT_ID_FIELD gives "attachmentid" and then setAttachmentid(int). Any failure, such as
	 * an unmapped ID or a missing method, is ignored, and the base value is always stored as well.
	 */
	public void setIntValue( int fieldID, int intValue ) {		
		if( _envelopeData != null ) {
			try {
				String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
				String methodName = internalFieldName.substring(0, 1).toUpperCase() + internalFieldName.substring(1);
				Method method = _envelopeData.getClass().getMethod("set" + methodName, new Class[] { Integer.TYPE });
				method.invoke(_envelopeData, intValue);
			}catch(Exception e) {
				
			}
		}
		super.setIntValue(fieldID, intValue);
	}
	
	/**
	 * Starts from the base value and overrides it from the record. The attachment count is
	 * computed on each call, a reflected getter's result is unboxed as an Integer, and a null
	 * result keeps the base value.
	 */
	public int getIntValue( int fieldID ) {
		int retValue = super.getIntValue(fieldID);

		if( _envelopeData != null ) {
			switch (fieldID){
			case FormData.ATTACHMENT_COUNTER_FIELD:
				retValue = AttachmentManager.getNumberOfAttachments(_envelopeData);
				break;
			default:
				try {
					String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
					String methodName = internalFieldName.substring(0, 1).toUpperCase() + internalFieldName.substring(1);
					Method method = _envelopeData.getClass().getMethod("get" + methodName, (Class[])null);
					Object retObject = method.invoke(_envelopeData, (Object[])null);
					if( retObject != null ) {
						retValue = (Integer) retObject;
					}
				}catch(Exception e) {
				
				}
				break;
			}
		}
		return retValue;
	}

	public void setTextValue( int fieldID, String textValue ) {		
		if( _envelopeData != null ) {
			try {
				String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
				String methodName = internalFieldName.substring(0, 1).toUpperCase() + internalFieldName.substring(1);
				// The parameter type comes from the runtime class of textValue, so a null value
				// fails inside the try and only the base value is stored.
				Class<?>[] string_param = new Class[] {textValue.getClass()};
				Method method = _envelopeData.getClass().getMethod("set" + methodName, string_param);
				Object[] arglist = new Object[] {textValue};
				method.invoke(_envelopeData, arglist);
			}catch(Exception e) {
				
			}
		}
		super.setTextValue(fieldID, textValue);
	}
	
	/**
	 * Starts from the base value and overrides it from the record. An existing envelope shows its
	 * display name, currency shows the base currency rather than the raw column, and any other
	 * mapped field uses the getter's toString.
	 */
	public String getTextValue( int fieldID ) {
		String retValue = super.getTextValue(fieldID);
		
		if( _envelopeData != null ) {
			switch (fieldID){
			case NAME_ROW:
				if(_addingNew){
					FormField name = getField(fieldID);
					// && binds tighter than ||, so the automatic name is used when the field is
					// missing, or when it is not editable and the stored name is empty. An
					// editable field with an empty name yields "".
					if((name == null) || (!name.isEditable()) && (_envelopeData.getName().length() <= 0)){
						retValue = _envelopeData.getAutoEnvelopeName();
					}
					else {
						retValue = _envelopeData.getName();					
					}
				} else {
					retValue = _envelopeData.getDisplayName();
				}
				break;
			case CURRENCY_ROW:
				retValue = _envelopeData.getBaseCurrency();
				break;
			case FormData.ATTACHMENT_COUNTER_FIELD:
				int intValue = AttachmentManager.getNumberOfAttachments(_envelopeData);
				retValue = String.format("%d", intValue);
				break;
			default:
				try {
					String internalFieldName = _fieldsIndexToDBNameMap.get(fieldID);
					String methodName = internalFieldName.substring(0, 1).toUpperCase() + internalFieldName.substring(1);
					Method method = _envelopeData.getClass().getMethod("get" + methodName, (Class[])null);
					Object retObject = method.invoke(_envelopeData, (Object[])null);
					if( retObject != null ) {
						retValue = retObject.toString();
					}
				}catch(Exception e) {
				
				}
				break;
			}
		}
		return retValue;
	}

	/**
	 * Only the cash advance is written to the record; every value also goes to the base.
	 */
	public void setDoubleValue( int fieldID, double doubleValue ) {
		if(_envelopeData != null) 
			switch(fieldID) {
			case CASH_ADVANCE_ROW:
				_envelopeData.setAdvance(doubleValue);
				break;
			}
		super.setDoubleValue(fieldID, doubleValue);
	}
	
	public double getDoubleValue( int fieldID ) {
		double retValue = super.getDoubleValue(fieldID);

		if( _envelopeData != null ) {
			switch (fieldID){
			case CASH_ADVANCE_ROW:
				retValue = _envelopeData.getAdvance();
				break;
			case TOTAL_FIELD:
				retValue = _envelopeData.getTotal();				
				break;
			default:
				break;
			}
		}
		return retValue;
	}
	
	public void setBoolValue( int fieldID, boolean boolValue ) {
		super.setBoolValue(fieldID, boolValue);
	}
	
	public boolean getBoolValue( int fieldID ) {
		return super.getBoolValue(fieldID);
	}

	/**
	 * For a new envelope with autonaming on, setStartAndEndDates is rerun after the date changes,
	 * so the start and end range that validateStartDate checks follows the chosen date.
	 */
	public void setDateValue( int fieldID, Date dateValue ) {
		if(_envelopeData != null) 
			switch (fieldID){
			case DATE_ROW:
				_envelopeData.setDate(dateValue);
				
			    AppSettings settings = AppSettings.getInstance();
			    if( _addingNew && settings.shouldAutonameEnvelope() ) {
					_envelopeData.setStartAndEndDates( );
				}
			    break;
			default:
				break;
			}

		super.setDateValue(fieldID, dateValue);
	}
	
	public Date getDateValue( int fieldID ) {
		Date retValue = super.getDateValue(fieldID);
		
		if(_envelopeData != null) 
			switch (fieldID){
			case DATE_ROW:
				retValue = _envelopeData.getDate(); 
				break;
			default:
				break;
			}
		
		return retValue;		
	}
	
	/**
	 * Every check below runs even after an earlier one fails, so each failing field gets its
	 * error. Because && short-circuits, super.validate runs only when these checks all pass, so
	 * base-class errors show up only after they are fixed.
	 */
	public boolean validate()
	{
		prepareFieldsForValidation();
		boolean bRetVal = true;

		AppSettings settings = AppSettings.getInstance();
		FormField nameField = getField( NAME_ROW );
		FormField cptField = getField(CLIENT_PROJECT_ROW);
		
		// check name field 
		if( nameField != null && !settings.shouldAutonameEnvelope() ) {
			if (_envelopeData.getName().length() == 0) {
				bRetVal = false;
				nameField.setError(FormField.ERROR_MISSING_VALUE, 
					nameField.getDisplayName() 
					+ " missing. Required fields are marked by an asterisk.");
			}
		}
		
		// check Customer and Project fields
		if( cptField != null && AppSettings.getInstance().isOneProjectPerEnvelope()){
			// A missing customer reports "Customer and Project" whatever the project ID is; a
			// customer with no project reports only "Project". Both words come from getTerm.
			if(	_envelopeData.getCustomerid() <= 0 || _envelopeData.getProjectid() <=0){
				bRetVal = false;
				StringBuilder buffer = new StringBuilder();
				if( _envelopeData.getCustomerid() <= 0 ) {
					buffer.append(AppSettings.getTerm( "Customer" ));
					buffer.append(" and ");
					buffer.append(AppSettings.getTerm( "Project" ));
				}else if( _envelopeData.getProjectid() <=0 ) {
					buffer.append(AppSettings.getTerm( "Project" ));
				}
				cptField.setError(FormField.ERROR_MISSING_VALUE, buffer.toString() + " missing. Required fields are marked by an asterisk.");
			}
		}
		
		if(!validateStartDate()){
			bRetVal = false;
		}
		
		if(bRetVal && super.validate()) {
			bRetVal = true;
		}
		else {
			bRetVal = false;
		}
		
		return bRetVal;
	}
	
	/**
	 * The closed-period check takes precedence; only when it passes is the overlap check tried.
	 * Either failure puts ERROR_BAD_VALUE on the date field.
	 */
	public boolean validateStartDate(){
		boolean bResult = true;
		AppSettings settings = AppSettings.getInstance();
		FormField dateField = getField( DATE_ROW );
		
		if(dateField != null && AppSettings.getBoolFlag("te_enable_open_periods")
           && (!settings.isPeriodOpen(_envelopeData, _envelopeData.getDate_start(), _envelopeData.getDate_end()))) {
			String msgText = "This period is closed. Select a date in one of the following periods:\n" +
					 settings.getOpenPeriods(_envelopeData);
			
			dateField.setError(FormField.ERROR_BAD_VALUE, msgText);
			bResult = false;
		}
		else if((dateField != null) && (_envelopeData.overlapsOtherEnvelopesDateRange()) && (_envelopeData.getSyncStatus() == EntityTranDb.eSyncStatus.oatSyncOverlapPC)
				|| 
		  (AppSettings.getBoolFlag("te_disable_overlapping_envelopes") &&
		  AppSettings.getBoolFlag("te_suppress_name") && 
		  !AppSettings.getInstance().getTEDuration().equalsIgnoreCase("N") &&
		  _envelopeData.overlapsOtherEnvelopesDateRange())) {
			DateFormat df = SimpleDateFormat.getDateInstance( SimpleDateFormat.MEDIUM );
			String msgText = String.format("%s for %s to \n%s already exists", 
			AppSettings.getTerm("Envelope"), 
			df.format(_envelopeData.getDate_start()), 
			df.format(_envelopeData.getDate_end())
			);
	
			dateField.setError(FormField.ERROR_BAD_VALUE, msgText);		
			bResult = false;
		}
		
		return bResult;
	}
	
	/**
	 * Nothing is sent unless the base processForm succeeds. Add and modify update the record,
	 * reload it and, when one project per envelope is set, return the result of updating the
	 * tickets. Delete removes the record remotely and then drops the local reference.
	 */
	public boolean processForm( OAParser.oaAction operation ) throws OAParserException {
		boolean result = false;
		
		if(!super.processForm(operation)){
			result = false;
		}
		else{
	        Connector con = new Connector();
			switch(operation) {
				case oaAdd:
				case oaModify:										
					HashMap<String, Boolean> excludeFields = new HashMap<String, Boolean>();					
					// Autonaming excludes the name. The start and end dates are sent only when
					// autonaming is on and the duration is not "N": autonaming with duration "N"
					// excludes all three fields.
					if(AppSettings.getInstance().shouldAutonameEnvelope()){
						excludeFields.put("name", true);
					}
					if(!AppSettings.getInstance().shouldAutonameEnvelope() || AppSettings.getInstance().getTEDuration().equals("N")){
						excludeFields.put("date_start", true);
						excludeFields.put("date_end", true);									
					}
																			
					result = con.updateRecord(_envelopeData, _customFieldHelper, null, excludeFields);
					if(result) {						
						// Re-reads the record so the form shows stored values. If no row is found,
						// _envelopeData becomes null, the rebind is skipped and updateTickets
						// returns false.
						_envelopeData = (EnvelopeDb)DbHelper.getInstance().getRecordWithId(_envelopeData.getClass(), _envelopeData.getId());				
						if(_envelopeData != null){							
							setEnvelopeData(_envelopeData);
						}
						if(AppSettings.getInstance().isOneProjectPerEnvelope()){
							result = updateTickets(con);	
						}
					}
					break;
				case oaDelete:
					ArrayList<EntityTranDb> del = new ArrayList<EntityTranDb>();
					del.add(_envelopeData);
					result = con.deleteRecords( del );
					if( result ) {
						deleteEnvelopeData();
					}
					break;
				default:
					break;
			}
		}
		
		return result;	
	}
	
	/**
	 * Copies the envelope's customer and project onto each ticket whose customer or project
	 * differs, resetting its project task and item to 0. Only changed tickets are sent, in one
	 * call; with none changed it returns true, and with no record it returns false.
	 */
	private boolean updateTickets(Connector con) throws OAParserException {
		boolean result = false;
		
		if(_envelopeData != null){
			List<TicketDb> ticketsList = DbHelper.getInstance().getTicketsForEnvelope(_envelopeData.getId());
			List<TicketDb> updatedTicketsList = new Vector<TicketDb>();

			int envelopeCustomerId = _envelopeData.getCustomerid();
			int envelopeProjectId = _envelopeData.getProjectid();
			
			for( int i=0; i < ticketsList.size(); i++ ) {
				TicketDb ticket = ticketsList.get(i);	
				boolean customerIdDiff = ticket.getCustomerid() != envelopeCustomerId;
				boolean projectIdDiff = ticket.getProjectid() != envelopeProjectId;
				
				if( customerIdDiff || projectIdDiff) {
					//one of the IDs different, update customer and project					
					ticket.setCustomerid(envelopeCustomerId);
					ticket.setProjectid(envelopeProjectId);
					ticket.setProjecttaskid( 0 );
					ticket.setItemid( 0 );
					updatedTicketsList.add(ticket);
				}
			}
			
			if(updatedTicketsList.size() > 0 ) {				
				result = con.updateRecords( updatedTicketsList, null );
				
			}
			else {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Delegates the count for the current record to AttachmentManager.
	 */
	public int getTotalNumberOfAttachments(){
		
		return AttachmentManager.getTotalNumberOfAttachmentsInEnvelope(_envelopeData);
	}

	/**
	 * Collects the IDs of attachments without a local copy for the envelope and each ticket in
	 * _ticketsList. If there are any, UI blocking is turned off, the IDs are queued with a
	 * presence check and the download starts. It returns whether anything was queued.
	 */
	public boolean downloadAttachments(OpenAirListActivity activity){
		boolean bResult = false;
		AttachmentManager attachmentManager = AttachmentManager.getInstance();
		ArrayList<Integer> attachmentIdList = new ArrayList<Integer>();
		
		attachmentIdList.addAll(updateDownloadQueue(_envelopeData));
		for(TicketDb ticket : _ticketsList){
			attachmentIdList.addAll(updateDownloadQueue(ticket));
		}
		if(attachmentIdList != null && attachmentIdList.size()>0){
			OpenAirApplication.getInstance().set_statusUIBlocking(false);
			attachmentManager.addToDownloadQueuWithPresenceCheck(attachmentIdList);
			AttachmentsActivity.startDownload(attachmentManager, activity);
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Only builds a list; it does not touch the download queue. It returns the IDs of the entity's
	 * attachments that have no local copy, or an empty list when none are found.
	 */
	private ArrayList<Integer> updateDownloadQueue(EntityDb entity){
		String parentId = AttachmentDb.constructParentId(entity);
		ArrayList<Integer> listOfAttachmentIds = new ArrayList<Integer>();
		
		List<AttachmentDb> attachmentsList = AttachmentDb.getAttachmentsList(parentId);
		if(attachmentsList != null){
			for(AttachmentDb iter : attachmentsList){
				if(!AttachmentFileUtil.hasAttachmentLocalCopy(iter)){
					listOfAttachmentIds.add(iter.getId());
				}
			}
		}
		
		return listOfAttachmentIds;
	}

	/**
	 * Clears both caches, re-queries tickets by the main record ID and groups them by
	 * MEDIUM-format date. For example, tickets dated A, B, A give the keys A then B, with two
	 * tickets under A.
	 */
	public void refreshTicketsLists(){
		
		if(_ticketsList!=null){
			_ticketsList.clear();
		}
		if(_ticketsByDate != null){
			_ticketsByDate.clear();
		}
		
		DbHelper db = DbHelper.getInstance();	
		_ticketsList = db.getTicketsForEnvelope(getMainRecordId());
		
		if(_ticketsList!=null){
			DateFormat df = SimpleDateFormat.getDateInstance( SimpleDateFormat.MEDIUM );
			for(TicketDb ticket : _ticketsList){
				String sDate;
				Date date = ticket.getDate();
				
				if (date != null) {
					sDate = df.format(date);
				}
				else {
					sDate = "date not set";
				}
				if(_ticketsByDate.containsKey(sDate)){
					_ticketsByDate.get(sDate).add(ticket);
				}
				else {
					Vector<TicketDb> ticketsVector = new Vector<TicketDb>();
					ticketsVector.add(ticket);
					_ticketsByDate.put(sDate, ticketsVector);
				}
			}
		}
	}
	
	/**
	 * Returns the map's live key view, so it changes with later refreshes.
	 */
	public Set<String> ticketsDateSet(){
		return _ticketsByDate.keySet();
	}
	
	/**
	 * Returns null for a key that is not in the current grouping.
	 */
	public Vector<TicketDb> getTicketsForDate(String dateKey){
		return _ticketsByDate.get(dateKey);
	}
}
