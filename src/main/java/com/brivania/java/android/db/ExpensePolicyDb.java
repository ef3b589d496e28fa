/*
 * Stores an expense policy received from the SDK as a local ORMLite row, with its project link,
 * description and an all_items_allowed flag. A row is built from an ExpensePolicy record, or empty
 * for ORMLite to fill. save() inserts it, or overwrites the stored row that has the same server
 * webid.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.ExpensePolicy;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "ExpensePolicy")
public class ExpensePolicyDb extends EntityDb implements Serializable {

	private static final long serialVersionUID = -1504896147635844016L;
	
	@DatabaseField(columnName = "id", generatedId = true)
	private int id;
	
	@DatabaseField(columnName = "webid")
	private int webid;
		
	@DatabaseField(columnName = "projectid")
	private int projectid;
	
	@DatabaseField(columnName = "description")
	private String description;	
	
	@DatabaseField(columnName = "updated")
	private Date updated;
	
	@DatabaseField(columnName = "all_items_allowed")
	private boolean all_items_allowed;

	/**
	 * ORMLite needs a no-argument constructor to build the rows it reads.
	 */
	public ExpensePolicyDb() {
	}
	
	public ExpensePolicyDb(ExpensePolicy record) {
		super(record);
		id = record.getId();
		webid = record.getWebid();
		projectid = record.getProjectid();
		description = record.getDescription();
		// The record must carry an updated value, since its date is read without a null check.
		updated = record.getUpdated().getDate();
		all_items_allowed = record.isAll_items_allowed();
	}

	@Override
	public boolean save() {
		DbHelper.getInstance();
		boolean retval = false;

		try {
			
			Dao<ExpensePolicyDb, Integer> daoEntity = DaoManager.getInstance().getDao(ExpensePolicyDb.class);
			
			// Unlike envelopes, only webid is matched, never the local id, so a webid of 0 matches
			// any stored row that also has 0.
			List<ExpensePolicyDb> recs = daoEntity.queryForEq("webid", webid);
			
			if (recs.size() == 0) {
				daoEntity.create(this);
			} else {
				ExpensePolicyDb tmp = recs.get(0); 
				// Taking the stored row's id makes update() overwrite that row rather than use the
				// id copied from the record.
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
	
	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setProjectid(int projectid) {
		this.projectid = projectid;
	}

	public void setAll_items_allowed(boolean all_items_allowed) {
		this.all_items_allowed = all_items_allowed;
	}
	
	public String getDescription() {
		return description;
	}

	public int getProjectid() {
		return projectid;
	}

	public boolean isAll_items_allowed() {
		return all_items_allowed;
	}
}
