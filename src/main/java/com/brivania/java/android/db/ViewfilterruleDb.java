/*
 * Maps rows of the "viewfilterrule" table through ORMLite and fills them from an SDK
 * Viewfilterrule record. Each rule carries the viewfilterid, field, type, condition and value of
 * the record, plus a required flag. save() upserts by webid and then saves custom fields and flags
 * form rules for rebuild. delete() raises the same flag before removing the row, so saving or
 * deleting a rule both lead to a rebuild.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.form.FormRulesHelper;
import com.brivania.rwjsdk.Viewfilterrule;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "viewfilterrule")
public class ViewfilterruleDb extends EntityDb {

	private static final long serialVersionUID = 1L;
	/**
	 * Local key generated on insert. save() overwrites it with the existing row's id when webid
	 * already matches a stored row.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int id;
	/**
	 * The matching key for save(): at most one row per webid is targeted, namely the first
	 * returned by the query.
	 */
	@DatabaseField(columnName = "webid")
	private int webid;
	@DatabaseField(columnName = "updated")
	private Date updated;
	@DatabaseField(columnName = "viewfilterid")
	private int viewfilterid;
	@DatabaseField(columnName = "field")
	private String field;
	@DatabaseField(columnName = "type")
	private String type;
	@DatabaseField(columnName = "condition")
	private String condition;
	@DatabaseField(columnName = "value")
	private String value;
	@DatabaseField(columnName = "required")
	private boolean required;
	
	public ViewfilterruleDb() {}
	
	/**
	 * Copies every column except updated, which remains null after construction until setUpdated
	 * is called.
	 */
	public ViewfilterruleDb(Viewfilterrule record) {
		super(record);
		
		this.id         	= record.getId();                  
		this.webid      	= record.getWebid();
		this.viewfilterid 	= record.getViewfilterid();
		this.field			= record.getField();
		this.type			= record.getType();
		this.condition		= record.getCondition();
		this.value			= record.getValue();
		this.required		= record.getRequired();
         				
	}  

	@Override
	public boolean save() {
		boolean retval = false;
		DbHelper.getInstance();
		try {
			Dao<ViewfilterruleDb, Integer> daoEntity = DaoManager.getInstance().getDao(ViewfilterruleDb.class);
			// For example, a rule with webid 30 and a stored row with id 11 gets id 11 and is
			// updated in place. An empty result inserts a new row instead.
			List<ViewfilterruleDb> recs = daoEntity.queryForEq("webid", this.webid);
	        if (recs.size() == 0) {
	        	daoEntity.create(this);
	        } else {
	        	ViewfilterruleDb tmp = recs.get(0);
	        	this.id = tmp.id;
	        	daoEntity.update(this);
	        }
	        // Reached only after a successful create or update. A thrown SQLException skips both
	        // the custom-field save and the rebuild flag.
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
		// The rebuild flag is raised first, whatever super.delete() then returns.
		FormRulesHelper.setDirtyForRebuild(true);
		return super.delete();
	}
	
	/**
	 * @return the id
	 */
	@Override
	public int getId() {
		return id;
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
		return webid;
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

	public int getViewfilterid() {
		return viewfilterid;
	}

	public void setViewfilterid(int viewfilterid) {
		this.viewfilterid = viewfilterid;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean getRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
	
}
