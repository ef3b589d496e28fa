/*
 * Maps a record to an ORMLite table, filled from a Time record, and saves it as an
 * insert-or-update. save looks for an existing row by webid when it is positive, otherwise by the
 * local id when that is positive. It creates a row when nothing is found and updates otherwise.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.rwjsdk.Time;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "table_name") //Change Table Name
public class AATemplateClass extends EntityDb implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@DatabaseField(columnName="id", generatedId=true)
	private int id;
	
	@DatabaseField(columnName="webid")
	private int webid;
	
	/**
	 * ORMLite needs a no-argument constructor to build rows it reads back.
	 */
	AATemplateClass() {
		
	}
	
	public AATemplateClass(Time record) {
		super(record);
		
		this.id = record.getId();
		this.webid = record.getWebid();
		
	}
	/**
	 * Saves the object into the database.
	 */
	@Override
	public boolean save() {
		
		OrmLiteSqliteOpenHelper dbHelper = DbHelper.getInstance();
		Dao<AATemplateClass, Integer> daoEntity;
		
		try {
			
			daoEntity = dbHelper.getDao(AATemplateClass.class);
			List<AATemplateClass> recs = null;
			
				if ( webid > 0 ) {
					recs = daoEntity.queryForEq("webid", webid);

				} else if ( this.id > 0 ) {
					// With neither key positive, recs stays null and a new row is created.
					recs = daoEntity.queryForEq("id", this.id);

				}
				if ( recs == null || recs.size() == 0 ) {
					daoEntity.create(this);
				} else {
					// Update
					AATemplateClass tmp = recs.get(0);
					// Taking the stored generated id makes update target the row that was found,
					// because ORMLite updates by the id column.
					this.id = tmp.id;
			
					daoEntity.update(this);
				}
			} catch (SQLException e) {
				
				// The SQLException is only printed; the method still returns true.
				e.printStackTrace();
			}
		return true;
	}
	

}
