/*
 * Stores pick-list entries in the local "register" table. Unlike the other entity classes, it
 * identifies an entry by the pair listid and listName rather than by webid. The constructor copies
 * active, list name, id, list id and the picklist label from an rwjsdk Register. save() upserts on
 * that pair, and delete() removes every row matching the pair with raw SQL on the writable
 * SQLCipher database.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.Register;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

@DatabaseTable(tableName = "register")
public class RegisterDb extends EntityDb implements Serializable {
    private static final long serialVersionUID = 1L;
    @DatabaseField(columnName = "active")
    private String active;
    @DatabaseField(columnName = "id", generatedId = true)
    private int    id;
    @DatabaseField(columnName = "label")
    private String  label;
    @DatabaseField(columnName = "listName")
    private String listName;
    @DatabaseField(columnName = "listid")
    private int    listid;
    @DatabaseField(columnName = "webid", index = true)
    private int    webid;
    
    public RegisterDb() {
        super();
    }

    public RegisterDb(Register register) {
        super(register);
        this.setActive(register.getActive());
        this.setListName(register.getListName());
        this.setId(register.getId());
        this.setListid(register.getListid());
        // The picklist label from the source is stored in the label column.
        this.setLabel(register.getPicklist_label());
    }

    /**
     * @return record is saved succesfully
     */
    @Override
    public boolean save() {
        boolean retval;
        
        try {
            Dao<RegisterDb, Integer> daoEntity = DaoManager.getInstance().getDao(RegisterDb.class);
            QueryBuilder<RegisterDb, Integer> qb = daoEntity.queryBuilder();
            // Both columns must match, so the same listid under a different listName counts as a
            // separate entry.
            qb.where().eq("listid", listid).and().eq("listName", listName);
            List<RegisterDb> recs = daoEntity.query(qb.prepare()); 
            if (recs.size() == 0) {
                daoEntity.create(this);
            }
            else {
                RegisterDb tmp = recs.get(0);
                // Reuses the first matching row's key, so update() rewrites that row.
                this.id = tmp.id;
                daoEntity.update(this);
            }
            retval = true;
        }
        catch (SQLException e) {
            retval = false;
            e.printStackTrace();
        }
        return retval;
    }

    @Override
	public boolean delete() {
		// Starts as true, so the method reports success even when the guard below skips the
		// delete.
		boolean success = true;
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// Deletes only when listid is positive and listName is non-empty. A null listName
			// makes length() throw, which the catch turns into a false result.
			if (listid > 0 && listName.length() > 0 ) {
			    String sql;
				// listName is compared with LIKE, where % and _ act as wildcards. The table name
				// is filled in from getTableName().
				sql = String.format("DELETE FROM %s WHERE listid=? AND listName like ?", getTableName());
				db.execSQL(sql, new Object[] { listid, listName });
			}
		} catch (Exception e) {
			// Any exception, not only SQL errors, is printed and reported as false.
			success = false;
			e.printStackTrace();
		} 

		return success;
	}


    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the listname
     */
    public String getListName() {
        return listName;
    }

    /**
     * @param listName the listName to set
     */
    public void setListName(String listName) {
        this.listName = listName;
    }

    /**
     * @return the listid
     */
    public int getListid() {
        return listid;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }
    /**
     * @param listid the listid to set
     */
    public void setListid(int listid) {
        this.listid = listid;
    }

    /**
     * @return active flag
     */
    public String getActive() {
        return active;
    }

    /**
     * @param active the active to set
     */
    protected void setActive(String active) {
        this.active = active;
    }



}
