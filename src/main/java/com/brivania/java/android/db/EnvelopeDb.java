/*
 * Maps an expense envelope to an ORMLite table and keeps it in step with its tickets and
 * attachments. A record is built either from the current user's defaults or from an SDK Envelope.
 * save() upserts it, matching first by server webid and then by local id. recalculateTotal() sums
 * the envelope's tickets, converting foreign currencies, and saves the new totals; delete()
 * removes tickets and attachments before the row itself. setStartAndEndDates() derives the period
 * from date and the duration setting, and the naming and overlap methods read that period back.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.utils.DateTimeHelper;
import com.brivania.java.android.utils.Util;
import com.brivania.rwjsdk.Envelope;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;

@DatabaseTable(tableName = "Envelope")
public class EnvelopeDb extends EntityTranDb implements Serializable {

	private static final long serialVersionUID = 3658719103727435967L;

	@DatabaseField(columnName = "userid")
	private int userid;
	
	@DatabaseField(columnName = "customerid")
	private int customerid;
	
	@DatabaseField(columnName = "projectid")
	private int projectid;
	
	/**
	 * Read as a flag by getStatus(): a value of 1 turns a stored S into W when the status is read.
	 */
	@DatabaseField(columnName = "waiting")
	private int waiting;

	@DatabaseField(columnName = "advance")
	private double advance;
	
	@DatabaseField(columnName = "attachmentid")
	private int attachmentid;
	
	@DatabaseField(columnName = "balance")
	private double balance;
	
	@DatabaseField(columnName = "currency")
	private String currency;
	
	@DatabaseField(columnName = "total")
	private double total;
	
	@DatabaseField(columnName = "total_to_reimburse")
	private double total_to_reimburse;	
	
	@DatabaseField(columnName = "tax_location_id")
	private int tax_location_id;
			
	@DatabaseField(columnName = "date")
	private Date date;
	
	@DatabaseField(columnName = "date_start")
	private Date date_start;
	
	@DatabaseField(columnName = "date_end")
	private Date date_end;
	
	/**
	 * Local key generated by the database; save() replaces it with the key of an already stored
	 * row that has the same webid or id.
	 */
	@DatabaseField(columnName = "id", generatedId = true, index = true)
	private int id;

	/**
	 * Server-side key; save() only looks it up when it is above 0.
	 */
	@DatabaseField(columnName = "webid", index = true)
	private int webid;

	@DatabaseField(columnName = "updated")
	private Date updated;
	
	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "notes")
	private String notes;
	
	@DatabaseField(columnName = "status")
	private String status;
	
	@DatabaseField(columnName = "trip_reason")
	private String trip_reason;
	
	// Try to create an instance of the record
	public static EnvelopeDb createInstance(){
		// Stays null when the constructor throws because no current user exists, so callers must
		// check the result.
		EnvelopeDb env = null;
		
		try {
			env = new EnvelopeDb();
		} catch (DataNotAvailableException ex) {
		} 
		return env;
	}
	
	/**
	 * Uses the private SDK-record constructor, which needs no current user.
	 */
	public static EnvelopeDb createInstance(Envelope record){
		return new EnvelopeDb(record);
	}
	
	// Constructor that fills in default values for a new record
	public EnvelopeDb() throws DataNotAvailableException{
		// Ensure the user record is populated
		// then assign a default value for the 
		// userid field
		UserDb user = DbHelper.getInstance().getCurrentUser();
				
		// Without a user there is no value for userid, so construction fails; createInstance()
		// turns this into a null result.
		if (user == null) {
			throw new DataNotAvailableException("No user record was found in the database");
		}
		
		// Text fields start as empty strings so that getBaseCurrency() and the currency compare in
		// recalculateTotal() can call methods on them without a null check.
		name = "";	
		notes = "";
		status = "";
		trip_reason = "";
		currency = "";
		date = DateTimeHelper.getCurrentDate();
		// The owner is stored by the user's server webid, not the local row id.
		userid= user.getWebid(); 
		customerid = 0;
		projectid = 0;
		waiting = 0;
	}
		
	// Private constructor used to populate the data
	// from an SDK record
	private EnvelopeDb(Envelope record) {
		super(record);
	
		// Nothing is defaulted here: SDK values, including the local id, are copied as they are.
		id = record.getId();
		webid = record.getWebid();
		
		// Each date comes wrapped; a missing wrapper leaves the field null, which makes
		// getAutoEnvelopeName print "<not set>" and overlapsOtherEnvelopesDateRange return false.
		if (record.getUpdated() != null) {
			updated = record.getUpdated().getDate();
		}
		
		userid = record.getUserid(); 
		advance = record.getAdvance();
		attachmentid = record.getAttachmentid();
		balance = record.getBalance();
		currency = record.getCurrency();
		
		if (record.getDate() != null) {
			date = record.getDate().getDate();
		}
		
		if (record.getDate_end() != null) {
			date_end = record.getDate_end().getDate();
		}
		
		if (record.getDate_start() != null) {
			date_start = record.getDate_start().getDate();
		}
		
		name = record.getName();
		notes = record.getNotes();
		status = record.getStatus();
		tax_location_id = record.getTax_locationid();
		total = record.getTotal();
		total_to_reimburse = record.getTotal_to_reimburse();
		trip_reason = record.getTrip_reason();
		customerid = record.getCustomerid();
		projectid = record.getProjectid();
		waiting = record.getWaiting();
	}
	
	@Override
	public boolean save() {
		DbHelper.getInstance();
		boolean retval = false;

		try {
			
			Dao<EnvelopeDb, Integer> daoEntity = DaoManager.getInstance().getDao(EnvelopeDb.class);
			List<EnvelopeDb> recs = null;
			
			// The webid lookup comes first; the local id is only tried when webid is not above 0
			// or finds no row.
			if (this.webid > 0) {
				recs = daoEntity.queryForEq("webid", webid);
			}
			
			if ((recs == null || recs.size() == 0) && this.id > 0) {
				recs = daoEntity.queryForEq("id", id);
			}
			
			if (recs == null || recs.size() == 0) {
				daoEntity.create(this);
			} else {
				// Copying the stored row's id makes update() write to that row rather than to
				// whatever id this object carried.
				EnvelopeDb tmp = recs.get(0); 
				this.id = tmp.id;
				daoEntity.update(this);	
			}
			
			// Custom fields are saved after the row has been created or updated and holds its
			// final id.
			super.saveCustomFields();
			
			retval = true;
		} catch (SQLException e) {
			// SQL errors are printed, not rethrown; the caller only sees false.
			e.printStackTrace();
		}

		return retval;
	}
	
	/**
	 * Rebuilds total, total_to_reimburse and balance from the envelope's tickets, then saves.
	 * Example: envelope currency USD, advance 50, a 100 USD ticket with status R and a 20 EUR
	 * ticket of another status at rate 1.1 give total 122, total_to_reimburse 100, balance 50.
	 */
	public void recalculateTotal() {
		
		double total = 0.0;
		double total_to_reimburse = 0.0;
		double ticketTotal = 0.0;
		
		DbHelper db = DbHelper.getInstance();
		List<TicketDb> _ticketsList = db.getTicketsForEnvelope(this.getId());
		
		for (int i=0; i<_ticketsList.size(); i++) {
			TicketDb t = _ticketsList.get(i);
			
			// Currencies match case-insensitively, and the envelope currency must not be null
			// here. An empty envelope currency differs from any non-empty ticket code, so such
			// tickets are converted.
			if (t.getCurrency().compareToIgnoreCase(this.getCurrency()) == 0) {
				ticketTotal = t.getTotal();
			} else {
				
				// The rate is looked up from the base currency to the ticket's currency on the
				// ticket's date, and the ticket amount is multiplied by it.
				Double exchRate = DbHelper.getInstance().getExchangeRate(this.getBaseCurrency(), t.getCurrency(), t.getDate());
				ticketTotal = exchRate * t.getTotal();
			}
			
			total += ticketTotal;
			
			// Only tickets whose status is R, in either case, add to the amount to reimburse.
			if (t.getStatus().equalsIgnoreCase("R")) {
				total_to_reimburse += ticketTotal;
			}
		}
		
		this.setTotal(total);
		this.setTotal_to_reimburse(total_to_reimburse);
		// The advance is subtracted, so balance goes negative when the advance exceeds the
		// reimbursable amount.
		this.setBalance(total_to_reimburse - this.getAdvance());
		this.save();
	}
	
	/**
	 * Falls back to the current company's base currency when the envelope has none, and returns an
	 * empty string if there is no company either.
	 */
	public String getBaseCurrency() {
		String currency = "";
		
		if (this.getCurrency().length() > 0) {
			currency = this.getCurrency();
		} else {
			DbHelper db = DbHelper.getInstance();
			CompanyDb company = db.getCurrentCompany();
			if (company != null)
				currency = company.getBase_currency();
		}
		
		return currency;
	}

	@Override
	public boolean delete() {
		DbHelper db = DbHelper.getInstance();
		// Child tickets are found by this envelope's local id and each is deleted through its own
		// delete() before the envelope row.
		List<TicketDb> ticketsList = db.getTicketsForEnvelope(this.id);
		for(TicketDb ticket : ticketsList) {
			ticket.delete();
		}	
		
		// Attachments are keyed by a parent id built from this envelope and are removed before the
		// row.
		String parentId = AttachmentDb.constructParentId(this);
		
		AttachmentDb.deleteAttachments(parentId);
		
		// Only the superclass result is returned; ticket and attachment deletion do not affect it.
		return super.delete();
	}
	
	public String getDisplayName() {
		// Uses the stored name when it has text, otherwise the generated date-range name.
		return this.name != null && this.name.length() > 0 ? this.name : this.getAutoEnvelopeName();
	}
	
	public String getEnvelopeName() {
		AppSettings settings = AppSettings.getInstance();
		
		//if the user didn't enter a name in the text box and we're supposed to hide it then we need to figure out what to display
		boolean bSuppress = settings.getBoolFlag("te_suppress_name");
		// Only an empty name with te_suppress_name set changes the result. Then a duration of N
		// keeps the empty name, and other durations give the generated name when both dates exist
		// and Empty when they do not.
		if(this.getName().length() <= 0 && bSuppress) {
			String strFreq = settings.getTEDuration();
			boolean bAuto = strFreq.equalsIgnoreCase("N") ? false : true;
			if(false == bAuto) {
				return this.getName();
			} 
			else {
				Date start = this.getDate_start();
				Date end = this.getDate_end();
				
				if(start != null && end != null) {
					return this.getAutoEnvelopeName();
				}
				else {
					return "Empty"; //this is just for completeness
				}
			}
		}
		
		return this.getName();
	}
	
	public String getAutoEnvelopeName() {
		Date startDate = this.getDate_start();
		Date endDate = this.getDate_end();
		
		String startString;
		String endString;
		
		// SHORT style follows the default locale, so the same dates print differently on
		// differently configured devices.
		DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
		
		startString = startDate != null ? df.format(startDate) : "<not set>";
		endString = endDate != null ? df.format(endDate) : "<not set>";
		return String.format("EN for %s to %s", startString, endString);
	}
	
	/**
	 * Derives date_start from date by the duration setting: M starts on the 1st, S on the 1st or
	 * 16th, D on date itself, and any other value at the week start. date_end is start plus the
	 * item duration minus one day. date must be set before the call.
	 */
	public void setStartAndEndDates() {
		AppSettings settings = AppSettings.getInstance();
		String period = settings.getTEDuration();
		
		Calendar cal = DateTimeHelper.getCalendar();
		// cal doubles as the day cursor: each branch leaves it on the start day, and the end date
		// is counted from there.
		cal.setTime(this.date);
		
		int nYear = cal.get(Calendar.YEAR);
		int nMonth = cal.get(Calendar.MONTH);
		int nDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		int nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		
		if(period.equalsIgnoreCase("M")) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
			this.date_start = DateTimeHelper.getDate(nYear, nMonth, 1);	
		}
		else if(period.equalsIgnoreCase("S")) {
			// Example: the 20th is 16 or later, so the period starts on the 16th; the 15th still
			// starts on the 1st.
			if(nDayOfMonth < 16) {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				this.date_start = DateTimeHelper.getDate(nYear, nMonth, 1);	
			}
			else {
				cal.set(Calendar.DAY_OF_MONTH, 16);
				this.date_start = DateTimeHelper.getDate(nYear, nMonth, 16);
			}
		}
		else if(period.equalsIgnoreCase("D")) {
			this.date_start = this.date;
		}
		//else week stuff
		else {
			// The te_start_dow flag takes precedence; the current user's week start is read only
			// when the flag is empty.
			String startOfPeriod = AppSettings.getFlagValue("te_start_dow");
			int nStartOfPeriod = 0;
			
			//make sure we have a value
			if(startOfPeriod.length() == 0) {
				//fall back to the current user's week start setting
				DbHelper db = DbHelper.getInstance();
				UserDb user = db.getCurrentUser();			
				nStartOfPeriod = user.getWeek_starts();
			}
			else {
				nStartOfPeriod = Util.parseInt(startOfPeriod);
			}
			
			//convert to java days
			if(nStartOfPeriod  == 6) {
				nStartOfPeriod = 1;
			}
			else {
				nStartOfPeriod += 2;
			}
			
			// Steps back to the latest start day. Example: with a Monday start (2), a Wednesday
			// (4) goes back 2 days. A Sunday (1) comes before Monday in Calendar order, so offset
			// 1 moves it back 7 - 1 = 6 days to the previous Monday.
			if(nDayOfWeek > nStartOfPeriod) {
				cal.add(Calendar.DAY_OF_MONTH, -(nDayOfWeek - nStartOfPeriod));
				this.date_start = DateTimeHelper.getDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			}
			else if(nDayOfWeek < nStartOfPeriod) {
				int nOffset = nStartOfPeriod - nDayOfWeek;
				cal.add(Calendar.DAY_OF_MONTH, -(7 - nOffset));
				this.date_start = DateTimeHelper.getDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			}
			else {
				this.date_start = this.date;
			}
		}
		
		// The end is inclusive: a 7-day duration from a Monday moves the cursor 6 days to the
		// Sunday.
		int nDuration = DateTimeHelper.getItemDuration(this.date_start, this);
		cal.add(Calendar.DAY_OF_MONTH, nDuration-1);
		this.date_end = DateTimeHelper.getDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getWebid() {
		return webid;
	}

	@Override
	public void setWebid(int webid) {
		this.webid = webid;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	@Override
	public String getName() {
		return name == null ? "" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getStatus() {
		// If the status is "Submitted" and the waiting status
		// on the envelope is set, then change the status to
		// waiting for approval.
		if (status == null) {
			return "";
		}
		else if (getWaiting() == 1 && status.compareTo("S") == 0) {
			return "W";
		}
		else {
			return status;
		}		
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getDate_start() {
		return date_start;
	}

	public void setDate_start(Date date_start) {
		this.date_start = date_start;
	}

	public Date getDate_end() {
		return date_end;
	}

	public void setDate_end(Date date_end) {
		this.date_end = date_end;
	}

	public String getTrip_reason() {
		return trip_reason;
	}

	public void setTrip_reason(String trip_reason) {
		this.trip_reason = trip_reason;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public int getTax_location_id() {
		return tax_location_id;
	}

	public void setTax_location_id(int tax_location_id) {
		this.tax_location_id = tax_location_id;
	}

	@Override
	public int getAttachmentid() {
		return attachmentid;
	}

	@Override
	public void setAttachmentid(int attachmentid) {
		this.attachmentid = attachmentid;
	}

	public double getAdvance() {
		return advance;
	}

	public void setAdvance(double advance) {
		this.advance = advance;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getTotal_to_reimburse() {
		return total_to_reimburse;
	}

	public void setTotal_to_reimburse(double total_to_reimburse) {
		this.total_to_reimburse = total_to_reimburse;
	}
	
	public boolean overlapsOtherEnvelopesDateRange(){
		// Without both dates there is no range to compare, so no overlap is reported.
		if(this.date_start == null || this.date_end == null) {
			return false;
		}
		
		Timestamp startTime = new Timestamp(this.date_start.getTime());
		Timestamp endTime = new Timestamp(this.date_end.getTime());
		
		// Two ranges overlap when the other starts before this one ends and ends after this one
		// starts, so envelopes that only share a boundary instant do not count. Rows in either
		// deleted sync state and this envelope's own id are excluded.
		String selectStatement = String.format("SELECT id FROM envelope WHERE ((DATE_START < '%s') AND (DATE_END > '%s')) AND syncstatus <> %d AND syncstatus <> %d AND id <> %d", 
				endTime.toString(),
				startTime.toString(),
				EntityTranDb.eSyncStatus.oatSyncDeleted.ordinal(),
				EntityTranDb.eSyncStatus.oatSyncDeletedPC.ordinal(),
				this.id);
		
		DbHelper dbhelper = DbHelper.getInstance();
		// The query runs directly on the readable SQLCipher database rather than through the DAO.
		// Only the row count is used, and the cursor is closed before returning.
		Cursor cur = dbhelper.getReadableDatabase().rawQuery(selectStatement, null);		
		int count = cur.getCount();
		cur.close();
		
		return count > 0;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}
    
	@Override
	public List<? extends EntityTranDb> getChildren(){
    	// Children are the tickets linked by this envelope's local id, the same lookup that
    	// delete() and recalculateTotal() use.
    	DbHelper db = DbHelper.getInstance();
    	return db.getTicketsForEnvelope(this.getId());
    }
    
    public void setCustomerid(int customerid) {
        this.customerid = customerid;
    }
    
    public int getCustomerid() {
        return customerid;
    }
    
    public void setProjectid(int projectid) {
        this.projectid = projectid;
    }
    
    public int getProjectid() {
        return projectid;
    }
    
    public int getWaiting() {
		return waiting;
	}

	public void setWaiting(int waiting) {
		this.waiting = waiting;
	}
    
}
