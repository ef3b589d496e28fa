/*
 * Ticket holds one record's fields, copied from a local TicketDb row or parsed through the
 * EntityTran constructor. Its xml override post-processes the superclass output. When no currency
 * symbol is set, it deletes every numeric exchange_rate_override tag. Otherwise it replaces each
 * such tag with a use_server_currency_rate flag. That flag depends on exchange_rate_override and
 * on the sync status of the matching local TicketDb row, which isSynchronizedWithServer reads by
 * local id.
 */
package com.brivania.rwjsdk;

import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.form.CustomFieldHelper;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class Ticket extends EntityTran {
	public int envelopeid;
	public DateEntity date;
	public String notes;
	public String description;
	public int projectid;
	public int customerid;
	public int project_taskid;
	public String status;
	public double quantity; 
	public int itemid;
	public int payment_typeid;
	public int vendorid;
	public double total;
	public double cost;
	public String currency;
	public String currency_symbol;
	public String currency_rate;
	public double currency_cost;
	public int tax_location_id;
	public int non_billable;
	public String city;
	public int userid;
	public String reference_number;
	public int attachmentid;
	public int user_locationid;
	/**
	 * Starts at 0, and the TicketDb constructor overwrites it. In xml, only a value of 0 can yield
	 * a use_server_currency_rate of 1.
	 */
	public int exchange_rate_override = 0 ;
	
	/**
	 * Private, with an int setter; no constructor body here assigns it.
	 */
	private int attachmentid_c;

	@Override
	protected void initEntities() {
	}

	@Override
	protected void initExternalHandlers() {
		// Only "date" is registered here; updated is copied from the record but gets no handler
		// entry.
		externalHandlers.put("date", "DateEntity");
	}

	public Ticket(TicketDb record) {
		super(record);
		
		id = record.getId(); 
		webid = record.getWebid();
		// updated is the inherited field, since Ticket declares none of its own.
		updated = DateEntity.create(record.getUpdated());
		attachmentid = record.getAttachmentid(); 
		city = record.getCity();
		cost = record.getCost(); 
		currency = record.getCurrency();
		currency_cost = record.getCurrency_cost(); 
		currency_rate = record.getCurrency_rate();
		currency_symbol = record.getCurrency_symbol();
		customerid = record.getCustomerid(); 
		date = DateEntity.create(record.getDate()); 
		description = record.getDescription(); 
		envelopeid = record.getEnvelopeid(); 
		itemid = record.getItemid(); 
		non_billable = record.getNon_billable(); 
		notes = record.getNotes(); 
		payment_typeid = record.getPayment_typeid(); 
		projectid = record.getProjectid(); 
		// The record's getProjecttaskid feeds project_taskid, so the two names are spelled
		// differently.
		project_taskid = record.getProjecttaskid(); 
		quantity = record.getQuantity();
		reference_number = record.getReference_number();
		status = record.getStatus(); 
		tax_location_id = record.getTax_location_id();
		total = record.getTotal();
		vendorid = record.getVendorid();
		userid = record.getUserid(); 
		user_locationid = record.getUser_locationid(); 
		exchange_rate_override = record.getExchange_rate_override() ;
	}

	public Ticket(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}
	
	 /**
	 * Modify XML to include required tags.
	 */
	public String xml(CustomFieldHelper customFieldHelper, HashMap<String,Boolean> includeFields, HashMap<String,Boolean> excludeFields) {
		// The superclass output is produced first; everything after this line only rewrites that
		// string.
		String xml = super.xml( customFieldHelper, includeFields, excludeFields) ; 
		// A ticket counts as foreign-currency only when currency_symbol is non-null and non-empty;
		// currency and currency_rate are not consulted.
		boolean isForeignCurrency = (getCurrency_symbol() != null && !getCurrency_symbol().equals("")) ; 
		// Matches only a tag whose content is one or more digits. A value with a minus sign, a
		// decimal point, whitespace or empty content is not matched and passes through unchanged.
		String expectedRegex = "<exchange_rate_override>[0-9]+</exchange_rate_override>" ; 
		Pattern p = Pattern.compile(expectedRegex) ; 
		Matcher m = p.matcher(xml) ; 
		
		if (!isForeignCurrency) {
			// Without a currency symbol, every matching tag is removed and nothing takes its
			// place.
			xml = m.replaceAll("") ; 
		}
		else {
			// Both conditions must hold for a 1. Example: override 0 and a local status of
			// oatSyncFromPC makes isSynchronizedWithServer false, so the flag is 1. Override 1
			// gives 0 whatever the status is.
			boolean use_server_currency_rate = (getExchange_rate_override() == 0 &&  !isSynchronizedWithServer()) ; 
			String newText = String.format("<use_server_currency_rate>%d</use_server_currency_rate>",
					use_server_currency_rate?1:0) ; 
			// The old tag is replaced wholesale, so the output carries use_server_currency_rate
			// and no exchange_rate_override. If the superclass XML held no matching tag, nothing
			// is added.
			xml = m.replaceAll(newText) ; 		
		}
		
		return xml ; 
		
	}
	
	/**
	 * Returns false when no local row has this id or when its sync status is one of the four
	 * listed values. Any other status returns true.
	 */
	private boolean isSynchronizedWithServer() {
		boolean getFromServer = true ; 
		// Looks up the row by local id (getId), not by web id.
		TicketDb ticketDb = (TicketDb)DbHelper.getInstance().getRecordsWithId(TicketDb.class, getId()) ; 
		if (ticketDb == null || ticketDb.getSyncStatus().equals(EntityTranDb.eSyncStatus.oatSyncDummy) ||
	    		ticketDb.getSyncStatus().equals(EntityTranDb.eSyncStatus.oatSyncFromPC) ||
	    		ticketDb.getSyncStatus().equals(EntityTranDb.eSyncStatus.oatSyncOverlapPC) ||
	    		ticketDb.getSyncStatus().equals(EntityTranDb.eSyncStatus.oatSyncRefNumConflictPC)) {
			getFromServer = false ; 
		}
				
		return getFromServer ; 
	}

	public int getEnvelopeid() {
		return envelopeid;
	}

	public void setEnvelopeid(String envelopeid) {
		// Integer.parseInt throws NumberFormatException on null or non-numeric text; each numeric
		// setter taking a string has the same behaviour.
		this.envelopeid = Integer.parseInt(envelopeid);
	}

	public DateEntity getDate() {
		return date;
	}

	public void setDate(DateEntity date) {
		this.date = date;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getProjectid() {
		return projectid;
	}

	public void setProjectid(String projectid) {
		this.projectid = Integer.parseInt(projectid);
	}

	public int getCustomerid() {
		return customerid;
	}

	public void setCustomerid(String customerid) {
		this.customerid = Integer.parseInt(customerid);
	}

	public int getProject_taskid() {
		return project_taskid;
	}

	public void setProject_taskid(String project_taskid) {
		this.project_taskid = Integer.parseInt(project_taskid);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		// Double.parseDouble throws NullPointerException on null and NumberFormatException on
		// non-numeric text.
		this.quantity = Double.parseDouble(quantity);
	}

	public int getItemid() {
		return itemid;
	}

	public void setItemid(String itemid) {
		this.itemid = Integer.parseInt(itemid);
	}

	public int getPayment_typeid() {
		return payment_typeid;
	}

	public void setPayment_typeid(String payment_typeid) {
		this.payment_typeid = Integer.parseInt(payment_typeid);
	}

	public int getVendorid() {
		return vendorid;
	}

	public void setVendorid(String vendorid) {
		this.vendorid = Integer.parseInt(vendorid);
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = Double.parseDouble(total);
	}

	public double getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = Double.parseDouble(cost);
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency_symbol() {
		return currency_symbol;
	}

	public void setCurrency_symbol(String currency_symbol) {
		this.currency_symbol = currency_symbol;
	}

	public String getCurrency_rate() {
		return currency_rate;
	}

	public void setCurrency_rate(String currency_rate) {
		this.currency_rate = currency_rate;
	}

	public double getCurrency_cost() {
		return currency_cost;
	}

	public void setCurrency_cost(String currency_cost) {
		this.currency_cost =  Double.parseDouble(currency_cost);
	}

	public int getTax_location_id() {
		return tax_location_id;
	}

	public void setTax_location_id(String tax_location_id) {
		this.tax_location_id =  Integer.parseInt(tax_location_id);
	}

	public int getNon_billable() {
		return non_billable;
	}

	public void setNon_billable(String non_billable) {
		this.non_billable =  Integer.parseInt(non_billable);
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid =  Integer.parseInt(userid);
	}

	public String getReference_number() {
		return reference_number;
	}

	public void setReference_number(String reference_number) {
		this.reference_number = reference_number;
	}

	public int getAttachmentid() {
		return attachmentid;
	}

	public void setAttachmentid(String attachmentid) {
		this.attachmentid =  Integer.parseInt(attachmentid);
	}

	public int getAttachmentid_c() {
		return attachmentid_c;
	}

	public void setAttachmentid_c(int attachmentid_c) {
		this.attachmentid_c = attachmentid_c;
	}
	
	public int getUser_locationid() {
		return user_locationid;
	}

	public void setUser_locationid(String user_locationid) {
		this.user_locationid = Integer.parseInt(user_locationid);
	}
	/**
	 * Unlike most numeric setters in this class, this pair works with int directly and does no
	 * string parsing.
	 */
	public int getExchange_rate_override() {
		return exchange_rate_override;
	}
	public void setExchange_rate_override(int exchange_rate_override) {
		this.exchange_rate_override = exchange_rate_override;
	}
	

}
