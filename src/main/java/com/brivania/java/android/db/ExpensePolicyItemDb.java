/*
 * Holds one item rule of an expense policy as a local ORMLite row: the policy it belongs to, the
 * item, a maximum price and a fixed price. Rows are built from an SDK ExpensePolicyItem, or empty
 * for ORMLite to fill. save() inserts them, or overwrites the stored row with the same server
 * webid.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.ExpensePolicyItem;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "ExpensePolicyItem")
public class ExpensePolicyItemDb extends EntityDb implements Serializable {

	private static final long serialVersionUID = 172438760754744489L;
	
	@DatabaseField(columnName = "id", generatedId = true)
	private int id;
	
	@DatabaseField(columnName = "webid")
	private int webid;
	
	@DatabaseField(columnName = "expense_policyid")
	private int expense_policyid;
		
	@DatabaseField(columnName = "itemid")
	private int itemid;
			
	@DatabaseField(columnName = "updated")
	private Date updated;
	
	@DatabaseField(columnName = "price_max")
	private double price_max;
	
	@DatabaseField(columnName = "price_fixed")
	private double price_fixed;

	/**
	 * ORMLite needs a no-argument constructor to build the rows it reads.
	 */
	public ExpensePolicyItemDb() {
	}
	
	public ExpensePolicyItemDb(ExpensePolicyItem record) {
		super(record);
		id = record.getId();
		webid = record.getWebid();
		expense_policyid = record.getExpense_policyid();
		itemid = record.getItemid();
		// The record must carry an updated value, since its date is read without a null check.
		updated = record.getUpdated().getDate();
		price_max = record.getPrice_max();
		price_fixed = record.getPrice_fixed();
	}

	@Override
	public boolean save() {
		boolean retval = false;

		try {
			
			Dao<ExpensePolicyItemDb, Integer> daoEntity = DaoManager.getInstance().getDao(ExpensePolicyItemDb.class);
			
			// Lookup is by webid alone, so saving an item with a webid already stored updates that
			// row instead of adding another.
			List<ExpensePolicyItemDb> recs = daoEntity.queryForEq("webid", webid);
			
			if (recs.size() == 0) {
				daoEntity.create(this);
			} else {
				ExpensePolicyItemDb tmp = recs.get(0); 
				// Taking over the stored row's id makes update() target that row.
				this.id = tmp.id;
				daoEntity.update(this);	
			}
			retval = true;
		} catch (SQLException e) {
			// SQL errors are printed and the method returns false.
			e.printStackTrace();
		}

		return retval;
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
	public int getWebid(){
		return webid;
	}

	@Override
	public void setWebid(int webid){
		this.webid = webid;
	}
	
	public int getExpense_policyid() {
		return expense_policyid;
	}

	public void setExpense_policyid(int expense_policyid) {
		this.expense_policyid = expense_policyid;
	}

	public boolean isFixedPrice(){
		boolean fixPrice = false;
		// Any price_fixed above 0 marks a fixed price, and 0 or a negative value means none.
		// Example: 12.5 gives true and 0 gives false.
		if(this.getPrice_fixed() > 0){
			fixPrice = true;
		}
		return fixPrice;
	}
	
	public int getItemid() {
		return itemid;
	}

	public void setItemid(int itemid) {
		this.itemid = itemid;
	}
	
	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public double getPrice_max() {
		return price_max;
	}

	public void setPrice_max(double price_max) {
		this.price_max = price_max;
	}

	public double getPrice_fixed() {
		return price_fixed;
	}

	public void setPrice_fixed(double price_fixed) {
		this.price_fixed = price_fixed;
	}
}
