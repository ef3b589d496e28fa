package com.brivania.java.android.db;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.rwjsdk.Flag;

import java.sql.SQLException;

//This table acts as a key-value table for storing named settings.

@DatabaseTable(tableName = "flag")
public class FlagDb extends EntityDb {

	private static final long serialVersionUID = 1L;
	
	// This enumeration captures the type of flag. 
	public enum oaType{
		USER,
		COMPANY;
	}
	
	// ID value (internal)
	@DatabaseField(columnName = "id",generatedId=true, index=true)
	private int id;

	// Field for the flag name
	@DatabaseField(columnName = "name") 
	private String name;
	
	// Field for the flag value
	@DatabaseField(columnName = "setting") 
	private String setting;

	// Field for the flag type
	@DatabaseField(columnName = "type") 
	private String type;

	// Server ID value (external value)
	@DatabaseField(columnName = "webid", index = true) 
	private int webid;
	
	public FlagDb(){
		
	}

	/**
	 * Copies only name and setting. type is supplied at save time, and webid stays 0.
	 */
	public FlagDb( Flag record){
		
		name = record.getName();
		this.setSetting(record.getSetting());
	}	
	
	public FlagDb(String key, String value){
		this.name = key;
		this.setSetting(value);
	}
	
	// Saving without a type is not supported
	@Override
	public boolean save(){
		// Always returns false and writes nothing.
		return false;
	}
	
	// This method is used to save the data
	public boolean save(String type){
		
		boolean retval = false;
		// type is stored on the entity before writing, so the row carries it.
		this.type = type;
		
		OrmLiteSqliteOpenHelper dbHelper = DbHelper.getInstance();
		
		// create always inserts. Saving the same name again adds another row rather than replacing
		// the old one.
		try {
			
			// Get the appropriate DAO object
			Dao<FlagDb, Integer> daoEntity =  dbHelper.getDao(FlagDb.class);
			
			// Write the entity to the database
			daoEntity.create(this);
			
			// Report success
			retval = true;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return retval;		
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSetting() {
		return setting;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}	
}
