/*
 * Local database records that mirror SDK entities share this base, which holds an id, a webid and
 * custom field values keyed by db name. EntityDbFactory turns an SDK Entity into its matching
 * record subclass. Subclasses supply save(), after which saveCustomFields stores the custom fields
 * against the record's id. delete() clears custom fields and removes rows by webid. Table names
 * come from the runtime class name, so each subclass name must be its table name plus a
 * two-character suffix.
 */
package com.brivania.java.android.db;

import android.database.SQLException;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.brivania.rwjsdk.Attachment;
import com.brivania.rwjsdk.Booking;
import com.brivania.rwjsdk.Category;
import com.brivania.rwjsdk.Company;
import com.brivania.rwjsdk.Currencyrate;
import com.brivania.rwjsdk.CustField;
import com.brivania.rwjsdk.CustomField;
import com.brivania.rwjsdk.Customer;
import com.brivania.rwjsdk.Entity;
import com.brivania.rwjsdk.Envelope;
import com.brivania.rwjsdk.ExpensePolicy;
import com.brivania.rwjsdk.ExpensePolicyItem;
import com.brivania.rwjsdk.FormPermissionField;
import com.brivania.rwjsdk.HistoryNotes;
import com.brivania.rwjsdk.Item;
import com.brivania.rwjsdk.ItemToUserLocation;
import com.brivania.rwjsdk.Jobcode;
import com.brivania.rwjsdk.Paymenttype;
import com.brivania.rwjsdk.Payrolltype;
import com.brivania.rwjsdk.Project;
import com.brivania.rwjsdk.Projecttask;
import com.brivania.rwjsdk.Projecttaskassign;
import com.brivania.rwjsdk.Register;
import com.brivania.rwjsdk.SummaryView;
import com.brivania.rwjsdk.Task;
import com.brivania.rwjsdk.TaxLocation;
import com.brivania.rwjsdk.Term;
import com.brivania.rwjsdk.Ticket;
import com.brivania.rwjsdk.Time;
import com.brivania.rwjsdk.Timesheet;
import com.brivania.rwjsdk.Timetype;
import com.brivania.rwjsdk.User;
import com.brivania.rwjsdk.UserLocation;
import com.brivania.rwjsdk.Vendor;
import com.brivania.rwjsdk.Viewfilter;
import com.brivania.rwjsdk.Viewfilterrule;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class EntityDb implements Serializable {
	/**
	 * Keyed by db name, so a later field with the same db name replaces an earlier one.
	 */
	protected HashMap<String, CustomField> _customFields = new HashMap<String, CustomField>();
	public static final String TAG = "OpenAir DAL";
	
	private static final long serialVersionUID = 1L;

	public EntityDb() {
		super();
	}
	/**
	 * Builds a new CustomField for each entry from its db name and value, so changes to this map
	 * leave recordDb's map untouched; id and webid are not copied and stay 0.
	 */
	public EntityDb(EntityDb recordDb) {
		super();
		Iterator<Map.Entry<String, CustomField>> myValueSetIterator = recordDb._customFields.entrySet().iterator();
		while (myValueSetIterator.hasNext())
		{
			Map.Entry<String,CustomField> value = myValueSetIterator.next();
			CustomField orig = value.getValue();
			CustomField cf = new CustomField(orig.getDb_name(), orig.getValue());
			_customFields.put(cf.getDb_name(), cf);
		}
	}

	/**
	 * Stores the record's own CustomField objects rather than copies; where two fields share a db
	 * name, the last one wins.
	 */
	public EntityDb(Entity record) {
		Log.d(TAG, "Initializing " + getClassName());
		Vector<CustomField> cfs = record.getCustom_fields();
		for(Iterator<CustomField> i = cfs.iterator(); i.hasNext();) {
			CustomField cf = i.next();
			_customFields.put(cf.getDb_name(), cf);
		}		
	
	}

	/**
	 * Tests run top to bottom and the first instanceof match wins, so if one listed SDK type
	 * extends another, the subtype must be tested first. Unlisted types and a null record both
	 * fall through and return null.
	 */
	public static EntityDb EntityDbFactory(Entity record) {
		if (record instanceof Jobcode)
			return new JobcodeDb((Jobcode)record);
		else if (record instanceof Category)
			return new CategoryDb((Category)record);
		else if (record instanceof User)
			return new UserDb((User)record);
		else if (record instanceof SummaryView)
			return new SummaryViewDb((SummaryView)record);
		else if (record instanceof Envelope)
			return EnvelopeDb.createInstance((Envelope)record);
		else if (record instanceof Company)
			return new CompanyDb((Company)record);
		else if (record instanceof Time) 
			return new TimeDb((Time)record);
		else if (record instanceof Term)
			return new TermDb((Term)record);
		else if (record instanceof Ticket)
			return new TicketDb((Ticket)record);
		else if (record instanceof Customer)
			return new CustomerDb((Customer)record);
		else if (record instanceof Project)
			return new ProjectDb((Project)record);
		else if (record instanceof Item)
			return new ItemDb((Item)record);
		else if (record instanceof Vendor)
			return new VendorDb((Vendor)record);
		else if (record instanceof Timetype)
			return new TimetypeDb((Timetype)record);
		else if (record instanceof Payrolltype)
			return new PayrolltypeDb((Payrolltype)record);
		else if (record instanceof Paymenttype)
			return new PaymenttypeDb((Paymenttype)record);
		else if (record instanceof TaxLocation)
			return new TaxLocationDb((TaxLocation)record);
		else if(record instanceof Currencyrate)
			return new CurrencyrateDb((Currencyrate)record);
		else if(record instanceof Booking)
			return new BookingDb((Booking)record);
		else if(record instanceof Projecttaskassign)
			return new ProjecttaskassignDb((Projecttaskassign)record);
		else if(record instanceof Projecttask)
			return new ProjecttaskDb((Projecttask)record);
		else if (record instanceof CustField)
			return new CustFieldDb((CustField)record);
		else if (record instanceof Timesheet)
			return TimesheetDb.createInstance((Timesheet)record);
		else if (record instanceof Task)
			return new TaskDb((Task)record);
		else if (record instanceof Attachment)
			return new AttachmentDb((Attachment)record);
		else if (record instanceof Viewfilter)
			return new ViewfilterDb((Viewfilter)record);
		else if (record instanceof Viewfilterrule)
			return new ViewfilterruleDb((Viewfilterrule)record);
		else if (record instanceof FormPermissionField)
			return new FormPermissionFieldDb((FormPermissionField)record);
		else if (record instanceof UserLocation)
			return new UserLocationDb((UserLocation)record);
		else if (record instanceof ItemToUserLocation)
			return new ItemToUserLocationDb((ItemToUserLocation)record);			
		else if (record instanceof Register)
			return new RegisterDb((Register)record);
		else if (record instanceof HistoryNotes)
			return new HistoryNotesDb((HistoryNotes)record);
		else if (record instanceof ExpensePolicyItem)
			return new ExpensePolicyItemDb((ExpensePolicyItem)record);
		else if (record instanceof ExpensePolicy)
			return new ExpensePolicyDb((ExpensePolicy)record);
		else
			return null;	
	}
	
	/**
	 * Strips the package, e.g. "com.brivania.java.android.db.TimeDb" becomes "TimeDb"; a name with
	 * no dot is returned whole.
	 */
	public String getClassName() {
		String fullName = getClass().getName();
		if (fullName.lastIndexOf('.') > 0)
			fullName = fullName.substring(fullName.lastIndexOf('.')+1);
		return fullName;
	}
	/**
	 * Drops the last two characters, e.g. "TimeDb" gives table "Time"; a class name shorter than
	 * two characters would throw.
	 */
	public String getTableName() {
		String name = getClassName();
		return getClassName().substring(0, name.length() - 2);
	}
	
	public abstract boolean save() throws Exception;
	
	/**
	 * Requires the id to be set, so it is meant to run after save. Stored rows are cleared only
	 * when there are fields to write; with an empty map the existing rows stay as they are. Each
	 * field is inserted in one batch as a CustomFieldValueDb tagged with the table name and this
	 * id. Failed inserts are printed and skipped, and the method returns true regardless.
	 */
	public boolean saveCustomFields() {
		final int id=getId();
		final Collection<CustomField> col = _customFields.values();
		final DbHelper db = DbHelper.getInstance();
		if (_customFields.size() > 0)
			db.clearCustomFieldsForRecord(id, getTableName());
		try {
			final Dao<CustomFieldValueDb, Integer>  daoEntity = db
					.getDao(CustomFieldValueDb.class);
			daoEntity.callBatchTasks(new Callable<Void>() {
				public Void call() throws SQLException {
					for(Iterator<CustomField> i = col.iterator(); i.hasNext();) { 
						CustomField cf = i.next();
						CustomFieldValueDb rec = new CustomFieldValueDb(cf);
						String className = getClassName();
						// Same derivation as getTableName, e.g. "TimeDb" becomes "Time".
						rec.setType(className.substring(0, className.length()-2));
						rec.setAssoc_item_cntr(id);
						try {
							daoEntity.create(rec);
						} catch (java.sql.SQLException e) {
							e.printStackTrace(); 
						}
					}
					return null; 
				};
			});				
		} catch (java.sql.SQLException e) {
			e.printStackTrace();  
		} catch (Exception e) {
			e.printStackTrace();  
		}
		return true; 
	}	

	/**
	 * Looks up the stored record by webid and clears custom fields using that stored record's id,
	 * because this instance's id may still be 0. Nothing is cleared when this instance holds no
	 * custom fields or no row matches. The method always returns true.
	 */
	public boolean deleteCustomFields() {
		int wid=getWebid();
		DbHelper db = DbHelper.getInstance();
		if (_customFields.size() > 0) {
			EntityDb rec = db.getRecordsWithWebId(this.getClass(), wid);
			if (rec != null)
				db.clearCustomFieldsForRecord(rec.getId(), rec.getTableName());
		}
		return true; 
	}	

	
	private int id;  // primary key, DB assigned

	// Getter for id
	public int getId() {
		return id;
	}

	// Setter for id
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * delete() acts only when this is greater than zero.
	 */
	private int webid;

	public int getWebid() {
		return webid;
	}

	public void setWebid(int webid) {
		this.webid = webid;
	}

	/**
	 * Placeholder returned unless a subclass overrides it.
	 */
	public String getName() {
		return "No Name";
	}
	
	public String getActive() {
		return "No Active";
	}

	
	/**
	 * Rows are removed by webid, so an instance whose webid is 0 or negative returns true without
	 * touching the database. Custom fields are cleared before the row, because deleteCustomFields
	 * must still find the row by webid. Any exception is printed and yields false.
	 */
	public boolean delete() {
		boolean isSuccessful = true;
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			if (this.getWebid() > 0) {
				deleteCustomFields(); 
				// The table name and webid are formatted straight into the SQL, so the table name
				// must match getTableName's derivation.
				String deleteSQL = String.format("delete from %s where webid=%d", this.getTableName(), this.getWebid());
				db.execSQL(deleteSQL);
			}
		} catch (Exception e) {
			e.printStackTrace();
			isSuccessful = false;
		}

		return isSuccessful;
	}


	/**
	 * Replaces any field already stored under the same db name.
	 */
	public void addCustomField(CustomField cf) {
		_customFields .put(cf.getDb_name(), cf);
	}



}
