/*
 * Stores a ticket as a local ORMLite row in the "ticket" table, built in one of three ways: new
 * for the current user, from a server Ticket record, or as a pre-filled copy for the
 * save-and-create flow. save() recomputes p_cntr from envelopeid, inserts or updates the row
 * (matching on webid first, then on the local id), and then writes the custom fields.
 * createCopyForSaveAndCreate copies a ticket and resets every field not named in the form rules'
 * save-and-create list. It then gives the copy a new reference number, marks it with the dummy
 * sync status and saves it. delete() removes the ticket's attachments before deleting the row
 * through the superclass.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.form.FormRulesHelper;
import com.brivania.java.android.utils.DateTimeHelper;
import com.brivania.rwjsdk.CustomField;
import com.brivania.rwjsdk.Ticket;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

@DatabaseTable(tableName = "ticket")
public class TicketDb extends EntityTranDb implements Serializable {
	private static final long serialVersionUID = 9043247928832385932L;

	/**
	 * Local key generated by the database on insert. save() replaces it with the id of an existing
	 * row that has the same webid, so an update hits that row.
	 */
	@DatabaseField(columnName = "id", index = true, generatedId = true)
	private int id;

	/**
	 * Server-side id, where 0 means the ticket has no server copy yet. When it is above 0, save()
	 * uses it as the first lookup key.
	 */
	@DatabaseField(columnName = "webid", index = true)
	private int webid;

	@DatabaseField(columnName = "updated")
	private Date updated;

	@DatabaseField(columnName = "envelopeid", index = true)
	private int envelopeid;

	/**
	 * save() overwrites this from envelopeid every time, so a value set through setP_cntr lasts
	 * only until the next save.
	 */
	@DatabaseField(columnName = "p_cntr", index = true)
	private int p_cntr;

	@DatabaseField(columnName = "date")
	private Date date;

	@DatabaseField(columnName = "notes")
	private String notes;

	@DatabaseField(columnName = "description")
	private String description;

	@DatabaseField(columnName = "projectid")
	private int projectid;

	@DatabaseField(columnName = "customerid")
	private int customerid;

	@DatabaseField(columnName = "projecttaskid")
	private int projecttaskid;
	
	@DatabaseField(columnName = "status")
	private String status;

	@DatabaseField(columnName = "quantity")
	private double quantity;

	@DatabaseField(columnName = "itemid")
	private int itemid;

	@DatabaseField(columnName = "non_billable")
	private int non_billable;

	@DatabaseField(columnName = "payment_typeid")
	private int payment_typeid;

	@DatabaseField(columnName = "vendorid")
	private int vendorid;

	@DatabaseField(columnName = "total")
	private double total;

	@DatabaseField(columnName = "cost")
	private double cost;

	@DatabaseField(columnName = "currency")
	private String currency;

	@DatabaseField(columnName = "userid")
	private int userid;

	@DatabaseField(columnName = "currency_symbol")
	private String currency_symbol;

	/**
	 * Kept as text, unlike currency_cost, so callers must parse it themselves before using it in
	 * arithmetic.
	 */
	@DatabaseField(columnName = "currency_rate")
	private String currency_rate;

	@DatabaseField(columnName = "currency_cost")
	private double currency_cost;

	@DatabaseField(columnName = "tax_location_id")
	private int tax_location_id;

	@DatabaseField(columnName = "attachmentid")
	private int attachmentid;

	@DatabaseField(columnName = "city")
	private String city;
	
	@DatabaseField(columnName = "reference_number")
	private String reference_number;
	
	@DatabaseField(columnName = "user_locationid")
	private int user_locationid;
	
	@DatabaseField(columnName = "exchange_rate_override")
	private int exchange_rate_override = 0;
	
	/**
	 * Needs a current user in DbHelper and throws DataNotAvailableException if there is none. Text
	 * fields start as "" rather than null, date stays null, numeric fields keep Java's default 0,
	 * and userid takes the current user's webid.
	 */
	public TicketDb() throws DataNotAvailableException {
		UserDb currentUser = DbHelper.getInstance().getCurrentUser();
		if (currentUser == null) {
			throw new DataNotAvailableException("No user record was found in the database");
		}

		updated = DateTimeHelper.getCurrentTime();
		date = null;
		notes = "";
		description = "";
		status = "";
		currency = "";
		currency_symbol = "";
		currency_rate = "";
		city = "";
		reference_number = "";
		userid = currentUser.getWebid();
		
		exchange_rate_override = 0;
	}

	// ONLY USED BY THE SAVE AND CREATE FUNCTION
	private TicketDb(final TicketDb dbRecord) {
		super(dbRecord);
		id = 0;
		webid = 0;

		updated = dbRecord.updated;
		total = dbRecord.total;
		userid = dbRecord.userid;
		envelopeid = dbRecord.envelopeid;
		p_cntr = dbRecord.p_cntr;
		non_billable = dbRecord.non_billable;
		currency = dbRecord.currency;
		currency_rate = dbRecord.currency_rate;
		currency_symbol = dbRecord.currency_symbol;
		cost = dbRecord.cost;
		currency_cost = dbRecord.currency_cost;
		date = dbRecord.date;
		itemid = dbRecord.itemid;
		description = dbRecord.description;
		notes = dbRecord.notes;
		payment_typeid = dbRecord.payment_typeid;
		quantity = dbRecord.quantity;
		status = dbRecord.status;
		tax_location_id = dbRecord.tax_location_id;
		vendorid = dbRecord.vendorid;
		customerid = dbRecord.customerid;
		projectid = dbRecord.projectid;
		projecttaskid = dbRecord.projecttaskid;
		attachmentid = dbRecord.attachmentid;
		city = dbRecord.city;
		user_locationid = dbRecord.user_locationid;
		exchange_rate_override = dbRecord.exchange_rate_override;
	}

	/**
	 * Builds and saves a new ticket from origTickedDB. Each field named in the form rules'
	 * save-and-create list is kept, and any other field is reset to a default. For example, with
	 * the list "date,notes" the copy keeps the date and notes, its description becomes "",
	 * quantity becomes 1.0 and vendorid becomes 0. cost is always reset. The copy is returned even
	 * when save() fails, because its boolean result is ignored.
	 */
	public static TicketDb createCopyForSaveAndCreate(final TicketDb origTickedDB,
			final int nextAvailableRefNumber) {
		// A ticket counts as foreign only when currency_symbol is neither null nor "". This flag
		// decides whether the exchange-rate data survives the copy.
		boolean bForeign = 
				((origTickedDB.currency_symbol != null) && (!origTickedDB.currency_symbol.equals("")));
		TicketDb newTicket = new TicketDb(origTickedDB);
		
		if (!bForeign) {
			// Assure that the exchange rate data isn't present
			newTicket.currency_rate = "";
			newTicket.currency_symbol = "";
		}

		// cost is reset on every copy, with no list entry able to keep it.
		newTicket.cost = 0.0;
		
		// Get the fields that are carried over to the new ticket
    	String strSaveAndCreate = FormRulesHelper.getSaveAndCreate("ticket");
    	// A null rule string is treated as empty. Splitting "" gives a single empty entry, so no
    	// field name matches and every optional field is reset.
    	if (strSaveAndCreate == null) {
    		strSaveAndCreate = "";
    	}
    	
    	// Entries are not trimmed and contains() is case-sensitive, so " date" or "Date" would not
    	// keep the date.
    	List<String> listSaveAndCreate = Arrays.asList(strSaveAndCreate.split(","));
    	
    	// Now look for each field
    	if (!listSaveAndCreate.contains("currency_cost") || !bForeign) {
    		newTicket.currency_cost = 0.0;
    	}
    	// A foreign ticket always keeps its currency, and a non-foreign ticket keeps it only when
    	// "currency" is listed.
    	if (!bForeign && !listSaveAndCreate.contains("currency")) {
    		newTicket.currency = "";
    	}
    	if (!listSaveAndCreate.contains("date")) {
    		// The date is reset to today's date rather than to null.
    		newTicket.date = DateTimeHelper.getCurrentDate();
    	}
    	if (!listSaveAndCreate.contains("_item_id")) {
    		newTicket.itemid = 0;
    	}
    	if (!listSaveAndCreate.contains("description")) {
    		newTicket.description = "";
    	}
    	if (!listSaveAndCreate.contains("notes")) {
    		newTicket.notes = "";
    	}
    	if (!listSaveAndCreate.contains("_payment_type_id")) {
    		newTicket.payment_typeid = 0;
    	}
    	if (!listSaveAndCreate.contains("quantity")) {
    		// An unlisted quantity falls back to 1.0, not 0.
    		newTicket.quantity = 1.0;
    	}
    	if (!listSaveAndCreate.contains("_ticket_status")) {
    		newTicket.status = "";
    	}
    	if (!listSaveAndCreate.contains("tax_location_id")) {
    		newTicket.tax_location_id = 0;
    	}
    	if (!listSaveAndCreate.contains("_vendor_id")) {
    		newTicket.vendorid = 0;
    	}
    	// The single "customer_project" entry controls customer and project together, so one is
    	// never kept without the other.
    	if (!listSaveAndCreate.contains("customer_project")) {
    		newTicket.customerid = 0;
    		newTicket.projectid = 0;
    	}
    	if (!listSaveAndCreate.contains("_project_task_id")) {
    		newTicket.projecttaskid = 0;
    	}
    	if (!listSaveAndCreate.contains("attachments")) {
    		newTicket.attachmentid = 0;
    	}
    	if (!listSaveAndCreate.contains("city")) {
    		newTicket.city = "";
    	}
    	if (!listSaveAndCreate.contains("user_location_id")) {
    		newTicket.user_locationid = 0;
    	}
    	
    	// Set the new reference number
    	newTicket.setReference_number(String.valueOf(nextAvailableRefNumber));

    	// Now look for the custom fields that we must clear
    	List<CustFieldDb> customFields = DbHelper.getInstance().getCustomFields("ticket");
    	// Goes through the custom field definitions for tickets. A definition is kept when
    	// "custom_" plus its webid is listed. Otherwise its value is looked up in the copy's
    	// _customFields under its name plus "__c" and blanked, and names with no entry are
    	// skipped.
    	Iterator<CustFieldDb> i = customFields.iterator();
    	while (i.hasNext()) {
    		CustFieldDb cf = i.next();
    		
			String key = "custom_" + cf.getWebid();
	    	if (!listSaveAndCreate.contains(key)) {
    			// We must clear this field
    			CustomField custField = newTicket._customFields.get(cf.getName() + "__c");
    			if (custField != null) {
    				custField.setValue("");
    			}
	    	}
    	}
    		
    	// Mark as a dummy
    	newTicket.setSyncStatus(EntityTranDb.eSyncStatus.oatSyncDummy);

		// Create this object with the pCntr assigned
		newTicket.save();

		return newTicket;
	}
	
	/**
	 * Copies every column from the server record, including id and webid, so a later save()
	 * updates the matching local row. record.getUpdated() must be non-null. date stays null when
	 * the record has no date.
	 */
	public TicketDb(final Ticket record) {
		super(record);
		id = record.getId();
		webid = record.getWebid();
		updated = record.getUpdated().getDate();
		attachmentid = record.getAttachmentid();
		city = record.getCity();
		cost = record.getCost();
		currency = record.getCurrency();
		currency_cost = record.getCurrency_cost();
		currency_rate = record.getCurrency_rate();
		currency_symbol = record.getCurrency_symbol();
		customerid = record.getCustomerid();
		if (record.getDate() != null) {
			date = record.getDate().getDate();
		}
		description = record.getDescription();
		envelopeid = record.getEnvelopeid();
		itemid = record.getItemid();
		non_billable = record.getNon_billable();
	  notes = record.getNotes();
	  payment_typeid = record.getPayment_typeid();
	  projectid = record.getProjectid();
	  projecttaskid = record.getProject_taskid();
	  quantity = record.getQuantity();
	  reference_number = record.getReference_number();
	  status = record.getStatus();
	  tax_location_id = record.getTax_location_id();
	  total = record.getTotal();
	  vendorid = record.getVendorid();
	  userid = record.getUserid();
	  user_locationid = record.getUser_locationid();
	  exchange_rate_override = record.getExchange_rate_override();
	}

	/**
	 * Upserts this ticket. It looks for a row by webid when webid is above 0, and by id if that
	 * finds nothing and id is above 0. If a row is found, it takes that row's id and updates it;
	 * otherwise it creates a new row. For example, with webid 0 and id 5, only the id query runs.
	 * Custom fields are saved only after the row write succeeds. A SQLException is printed and
	 * makes the method return false.
	 */
	@Override
	public boolean save() {
		boolean retval = false;
		DbHelper dbHelper = DbHelper.getInstance();

		try {
			// Runs before the row is written, so the stored p_cntr always reflects the current
			// envelopeid.
			p_cntr = dbHelper.getEnvelopeid(envelopeid);
			Dao<TicketDb, Integer> daoEntity = DaoManager.getInstance().getDao(TicketDb.class);
			List<TicketDb> recs = null;

			if (webid > 0) {
				recs = daoEntity.queryForEq("webid", webid);
			}

			if ((recs == null || recs.size() == 0) && id > 0) {
				recs = daoEntity.queryForEq("id", id);
			}

			// Only the first match is used, even when the query returns several rows.
			if (recs != null && recs.size() != 0) {
				TicketDb tmp = recs.get(0);
				// Copying the found row's id into this object lets update() target that row. It
				// matters when the match was made on webid and this object carries a different or
				// zero id.
				id = tmp.id;
				daoEntity.update(this);
			} else {
				daoEntity.create(this);
			}

			saveCustomFields();

			retval = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return retval;
	}

  /**
   * Maps "R" to "Reimbursable" and "N" to "Non-reimbursable", ignoring case. null or any other
   * value gives "".
   */
  public static String getStatusString(String status) {
		if ((status != null) && status.equalsIgnoreCase("R")) {
			return "Reimbursable";
		} else if ((status != null) && status.equalsIgnoreCase("N")) {
			return "Non-reimbursable";
		}

		return "";
  }

  /**
   * Reverse of getStatusString, ignoring case, with unknown labels giving "". status must be
   * non-null, since equalsIgnoreCase is called on it directly.
   */
  public static String getStatusShortcut(String status) {
  	if (status.equalsIgnoreCase("Reimbursable")) {
  		return "R";
  	} else if (status.equalsIgnoreCase("Non-reimbursable")) {
  		return "N";
  	}
  	return "";
  }
	
	/**
	 * @return the id
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *          the id to set
	 */
	@Override
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the webid
	 */
	@Override
	public int getWebid() {
		return webid;
	}

	/**
	 * @param webid
	 *          the webid to set
	 */
	@Override
	public void setWebid(int webid) {
		this.webid = webid;
	}

	/**
	 * @return the updated
	 */
	public Date getUpdated() {
		return updated;
	}

	/**
	 * @param updated
	 *          the updated to set
	 */
	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	/**
	 * @return the envelopeid
	 */
	public int getEnvelopeid() {
		return envelopeid;
	}

	/**
	 * @param envelopeid
	 *          the envelopeid to set
	 */
	public void setEnvelopeid(int envelopeid) {
		this.envelopeid = envelopeid;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @param date
	 *          the date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * @return the notes
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * @param notes
	 *          the notes to set
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *          the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the p_cntr
	 */
	public int getP_cntr() {
		return p_cntr;
	}

	/**
	 * @param p_cntr
	 *          the p_cntr to set
	 */
	public void setP_cntr(int p_cntr) {
		this.p_cntr = p_cntr;
	}

	/**
	 * @return the projectid
	 */
	public int getProjectid() {
		return projectid;
	}

	/**
	 * @param projectid
	 *          the projectid to set
	 */
	public void setProjectid(int projectid) {
		this.projectid = projectid;
	}

	/**
	 * @return the customerid
	 */
	public int getCustomerid() {
		return customerid;
	}

	/**
	 * @param customerid
	 *          the customerid to set
	 */
	public void setCustomerid(int customerid) {
		this.customerid = customerid;
	}

	/**
	 * @return the projecttaskid
	 */
	public int getProjecttaskid() {
		return projecttaskid;
	}

	/**
	 * @param projecttaskid
	 *          the projecttaskid to set
	 */
	public void setProjecttaskid(int projecttaskid) {
		this.projecttaskid = projecttaskid;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status
	 *          the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the quantity
	 */
	public double getQuantity() {
		return quantity;
	}

	/**
	 * @param quantity
	 *          the quantity to set
	 */
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	/**
	 * @return the itemid
	 */
	public int getItemid() {
		return itemid;
	}

	/**
	 * @param itemid
	 *          the itemid to set
	 */
	public void setItemid(int itemid) {
		this.itemid = itemid;
	}

	/**
	 * @return the payment_typeid
	 */
	public int getPayment_typeid() {
		return payment_typeid;
	}

	/**
	 * @param payment_typeid
	 *          the payment_typeid to set
	 */
	public void setPayment_typeid(int payment_typeid) {
		this.payment_typeid = payment_typeid;
	}

	/**
	 * @return the vendorid
	 */
	public int getVendorid() {
		return vendorid;
	}

	/**
	 * @param vendorid
	 *          the vendorid to set
	 */
	public void setVendorid(int vendorid) {
		this.vendorid = vendorid;
	}

	/**
	 * @return the total
	 */
	public double getTotal() {
		return total;
	}

	/**
	 * @param total
	 *          the total to set
	 */
	public void setTotal(double total) {
		this.total = total;
	}

	/**
	 * @return the cost
	 */
	public double getCost() {
		return cost;
	}

	/**
	 * @param cost
	 *          the cost to set
	 */
	public void setCost(double cost) {
		this.cost = cost;
	}

	/**
	 * @return the currency
	 */
	public String getCurrency() {
		return currency;
	}

	/**
	 * @param currency
	 *          the currency to set
	 */
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * @return the currency_symbol
	 */
	public String getCurrency_symbol() {
		return currency_symbol;
	}

	/**
	 * @param currency_symbol
	 *          the currency_symbol to set
	 */
	public void setCurrency_symbol(String currency_symbol) {
		this.currency_symbol = currency_symbol;
	}

	/**
	 * @return the currency_rate
	 */
	public String getCurrency_rate() {
		return currency_rate;
	}

	/**
	 * @param currency_rate
	 *          the currency_rate to set
	 */
	public void setCurrency_rate(String currency_rate) {
		this.currency_rate = currency_rate;
	}
	
	/**
	 * @return the currency_cost
	 */
	public double getCurrency_cost() {
		return currency_cost;
	}

	/**
	 * @param currency_cost the currency_cost to set
	 */
	public void setCurrency_cost(double currency_cost) {
		this.currency_cost = currency_cost;
	}

	/**
	 * @return the tax_location_id
	 */
	public int getTax_location_id() {
		return tax_location_id;
	}

	/**
	 * @param tax_location_id
	 *          the tax_location_id to set
	 */
	public void setTax_location_id(int tax_location_id) {
		this.tax_location_id = tax_location_id;
	}

	/**
	 * @return the non_billable
	 */
	public int getNon_billable() {
		return non_billable;
	}

	/**
	 * @param non_billable
	 *          the non_billable to set
	 */
	public void setNon_billable(int non_billable) {
		this.non_billable = non_billable;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @return the reference_number
	 */
	public String getReference_number() {
		return reference_number;
	}

	/**
	 * @param reference_number the reference_number to set
	 */
	public void setReference_number(String reference_number) {
		this.reference_number = reference_number;
	}
	
	/**
	 * @return the userid
	 */
	public int getUserid() {
		return userid;
	}

	/**
	 * @param userid the userid to set
	 */
	public void setUserid(int userid) {
		this.userid = userid;
	}
	
	/**
	 * @return the attachmentid
	 */
	@Override
	public int getAttachmentid() {
		return attachmentid;
	}

	/**
	 * @param attachmentid
	 *          the attachmentid to set
	 */
	@Override
	public void setAttachmentid(int attachmentid) {
		this.attachmentid = attachmentid;
	}
	
	private boolean deleteAttachments() {
		// The parent id is built from this ticket and identifies which stored attachments belong
		// to it. The method returns true whatever the deletion did.
		String parentId = AttachmentDb.constructParentId(this);
		AttachmentDb.deleteAttachments(parentId);

		return true;
	}
	
	@Override
	public String toString() {
	  // reflectionToString starts with the class name and identity hash. Cutting at the first '['
	  // leaves only the bracketed list of field values.
	  String str = ToStringBuilder.reflectionToString(this);
	  return str.substring(str.indexOf("["));
	}

	@Override
	public boolean delete() {
		// Attachments are removed before the ticket row, and the method's result comes only from
		// super.delete().
		deleteAttachments();
		return super.delete();
	}

	public int getUser_locationid() {
		return user_locationid;
	}

	public void setUser_locationid(int user_locationid) {
		this.user_locationid = user_locationid;
	}

	public int getExchange_rate_override() {
		return exchange_rate_override;
	}

	public void setExchange_rate_override(int exchange_rate_override) {
		this.exchange_rate_override = exchange_rate_override;
	}
}
