/*
 * Stores one customer as a local row. On save it upserts the row by webid and then calls
 * saveCustomFields from the base class. te_include and ta_include are copied from the record as
 * ints.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.Customer;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "customer")
public class CustomerDb extends EntityDb {

    private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true, columnName="id")
    private int id;
	
	@DatabaseField(columnName = "webid")
    private int webid;
	
	@DatabaseField(columnName = "updated")
    private Date updated;
	
	@DatabaseField(columnName = "active")
	private String active;
	
	@DatabaseField(columnName = "name")
	private String name;
	
	@DatabaseField(columnName = "te_include")
	private int te_include;
	
	@DatabaseField(columnName = "ta_include")
	private int ta_include;
	
	public CustomerDb() {
	}

    public CustomerDb(Customer record) {
    	super(record);
        this.active = record.getActive();
        this.name = record.getName();
        this.id = record.getId();
		this.webid = record.getWebid();
        // getUpdated must return non-null, since getDate is called on it to unwrap the Date stored
        // in the column.
        this.updated = record.getUpdated().getDate();
        this.setTe_include(record.getTe_include());
        this.setTa_include(record.getTa_include());
    }

    @Override
    public boolean save() {
    	boolean retval = false;

        DbHelper.getInstance();
        Dao<CustomerDb, Integer> daoEntity;
        List<CustomerDb> recs;
    	try {
        	daoEntity = DaoManager.getInstance().getDao(CustomerDb.class);	        
	        // If webid 8 is already stored as id 3, this.id becomes 3 and update overwrites that
	        // row; otherwise create adds one. Only the first match is used.
	        recs = daoEntity.queryForEq("webid", webid);
	        if (recs.size() == 0) {
	        	daoEntity.create(this);
	        } else {
	            CustomerDb tmp = recs.get(0);
	            this.id = tmp.id;
	            daoEntity.update(this);
	        }
	        // Runs only after create or update returned without an SQLException. If it throws one,
	        // save returns false although the customer row is already written.
	        saveCustomFields();
	        retval = true;
    	} 
    	catch (SQLException e) {
			// Only SQLException is caught; other exceptions reach the caller.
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

	public int getTe_include() {
		return te_include;
	}

	public void setTe_include(int te_include) {
		this.te_include = te_include;
	}

	public int getTa_include() {
		return ta_include;
	}

	public void setTa_include(int ta_include) {
		this.ta_include = ta_include;
	}
}
