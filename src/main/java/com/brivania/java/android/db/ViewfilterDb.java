/*
 * Maps rows of the "viewfilter" table through ORMLite and fills them from an SDK Viewfilter
 * record. Writing or deleting a row also flags form rules for rebuild through FormRulesHelper.
 * save() upserts by webid, then calls saveCustomFields and sets the rebuild flag. delete() sets
 * the flag before removing the row.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.form.FormRulesHelper;
import com.brivania.rwjsdk.Viewfilter;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "viewfilter")
public class ViewfilterDb extends EntityDb {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Generated local key. save() replaces it with the id of an existing row that has the same
	 * webid.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int id;
	
	@DatabaseField(columnName = "webid")
	private int webid;
	
	@DatabaseField(columnName = "updated")
	private Date updated;
	
	@DatabaseField(columnName = "userid")
	private int userid;
	
	@DatabaseField(columnName = "name")
	private String name;
	
	@DatabaseField(columnName = "match_all")
	private boolean match_all;
	
	@DatabaseField(columnName = "fields")
	private String fields;
	
	@DatabaseField(columnName = "action")
	private String action;
	
	public ViewfilterDb() {}
	
	/**
	 * The updated column is not copied from the record, so it stays null until setUpdated is
	 * called.
	 */
	public ViewfilterDb(Viewfilter record) {
        super(record);
		
		this.id 		= record.getId();   
		this.webid 		= record.getWebid(); 
		this.userid 	= record.getUserid(); 
		this.name		= record.getName();
		this.match_all	= record.getMatch_all();
		this.fields		= record.getFields();
		this.action		= record.getAction();
		
	}  
	
	@Override
	public boolean save() {

		boolean retval = false;
		DbHelper.getInstance();
		try {
			Dao<ViewfilterDb, Integer> daoEntity = DaoManager.getInstance().getDao(ViewfilterDb.class);
			// Matching is on webid. For example, webid 9 already stored as row 4 makes this.id 4
			// and updates that row, while no match inserts a new row with a generated id.
			List<ViewfilterDb> recs = daoEntity.queryForEq("webid", this.webid);
	        if (recs.size() == 0) {
	        	daoEntity.create(this);
	        } else {
	        	ViewfilterDb tmp = recs.get(0);
	        	this.id = tmp.id;
	        	daoEntity.update(this);
	        }
	        // These two steps run only when create or update did not throw. After a failed write,
	        // neither custom fields nor the rebuild flag are touched.
	        saveCustomFields();
	        FormRulesHelper.setDirtyForRebuild(true);
			retval = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return retval;
	}
	
	@Override
	public boolean delete() {
		// The flag is set before super.delete() runs, so it is raised even if the delete itself
		// returns false.
		FormRulesHelper.setDirtyForRebuild(true);
		return super.delete();
	}
	
	/**
	 * @return the id
	 */
	@Override
	public int getId() {
		return this.id;
	}

	/**
	 * @param id the id to set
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
		return this.webid;
	}

	/**
	 * @param webid the webid to set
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
	 * @param updated the updated to set
	 */
	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getMatch_all() {
		return match_all;
	}

	public void setMatch_all(boolean match_all) {
		this.match_all = match_all;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
	
}
