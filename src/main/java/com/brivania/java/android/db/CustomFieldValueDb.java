/*
 * Holds one custom field value tied to an item by assoc_item_cntr. save upserts it on the pair of
 * item counter and field name. Unlike the other entities, it takes its DAO straight from DbHelper
 * and extends EntityTranDb.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.rwjsdk.CustomField;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = "CustomFieldValue")
public class CustomFieldValueDb extends EntityTranDb implements Serializable {

	private static final long serialVersionUID = -6204487107331295939L;

	@DatabaseField(generatedId = true, columnName = "id", index = true )
	private int id;
	
	@DatabaseField(columnName = "name", index = true)
	private String name;
	
	@DatabaseField(columnName = "val")
	private String val;
	
	@DatabaseField(columnName = "type")
	private String type;
	
	@DatabaseField(columnName = "assoc_item_cntr", index = true)
	private int assoc_item_cntr;
	
	@DatabaseField(columnName = "webid", index = true)
	private int webid;

	public CustomFieldValueDb() {
	}

    /**
     * Copies only the name and value. type, assoc_item_cntr and webid keep their defaults, so
     * setAssoc_item_cntr must be called before save or the value is matched against counter 0.
     */
    public CustomFieldValueDb( CustomField field ) {
    	this.name = field.getDb_name();
    	this.setVal(field.getValue());
    }

    @Override
    public boolean save() {
    	boolean retval = false;

        OrmLiteSqliteOpenHelper dbHelper = DbHelper.getInstance();
        Dao<CustomFieldValueDb, Integer> daoEntity;
        List<CustomFieldValueDb> recs;
    	try {
			daoEntity = dbHelper.getDao(CustomFieldValueDb.class);
	    	HashMap<String, Object> v = new HashMap<String, Object>();
	    	v.put("assoc_item_cntr", assoc_item_cntr);
	    	v.put("name", name);
	        // Both fields must match. With counter 12 and name "cf_2" already stored as id 30, id
	        // becomes 30 and update replaces that value; the same name under counter 13 makes a
	        // new row.
	        recs = daoEntity.queryForFieldValues(v);
		        
	        if( recs.size() == 0 )
	        	daoEntity.create(this);
	        else {
	        	CustomFieldValueDb tmp = recs.get(0);
	            this.id = tmp.id;
	            daoEntity.update(this);
	        }
	        retval = true;
    	} 
    	catch (SQLException e) {
			// Only SQLException is caught, and it leaves the result false.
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
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVal() {
		return val;
	}

	public void setVal(String val) {
		this.val = val;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getAssoc_item_cntr() {
		return assoc_item_cntr;
	}

	public void setAssoc_item_cntr(int assoc_item_cntr) {
		this.assoc_item_cntr = assoc_item_cntr;
	}
}
