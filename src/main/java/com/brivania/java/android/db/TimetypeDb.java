/*
 * Maps rows of the "timetype" table through ORMLite and can be filled from an SDK Timetype record.
 * save upserts through DaoManager, matching only on webid.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.Timetype;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName="timetype")
public class TimetypeDb extends EntityDb {

	private static final long serialVersionUID = 1L;
	
	public TimetypeDb(){
		
	}

	/**
	 * Requires a non-null updated on the record, because its date is read without a check.
	 */
	public TimetypeDb(Timetype record){
		super(record);
		active = record.getActive();
		name = record.getName();
		id = record.getId();
		webid = record.getWebid();
		updated = record.getUpdated().getDate();
		notes = record.getNotes();
	}
	
	/**
	 * Unlike the timesheet save, this matches only on webid, so a record that is still local
	 * (webid 0) updates any existing row with webid 0. The matched row's id is copied over so
	 * update writes in place. Returns false on SQLException.
	 */
	@Override
	public boolean save(){
		boolean retval = false;
		DbHelper.getInstance();
		
		try {
			DaoManager manager = DaoManager.getInstance();
			Dao<TimetypeDb, Integer> daoEntity = manager.getDao(TimetypeDb.class);
			
			List<TimetypeDb> recs = daoEntity.queryForEq("webid",webid);
			if (recs.size()==0) {
				daoEntity.create(this);
			}
			else {
				TimetypeDb tmp = recs.get(0);
				id = tmp.id;
				daoEntity.update(this);
			}
			retval = true;
		} catch (SQLException e) {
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
	public int getWebid() {
		return webid;
	}
	
	@Override
	public void setWebid(int webid) {
		this.webid = webid;
	}

	@Override
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}
	
	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	@DatabaseField(columnName="id", generatedId=true)
	private int id;
	
	@DatabaseField(columnName="webid")
	private int webid;
	
	@DatabaseField(columnName="updated")
	private Date updated;
	
	@DatabaseField(columnName="name")
	private String name;
	
	@DatabaseField(columnName="active")
	private String active;
	
	@DatabaseField(columnName="notes")
	private String notes;

}
