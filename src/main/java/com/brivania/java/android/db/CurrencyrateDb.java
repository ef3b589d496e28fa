/*
 * Holds one currency rate row and saves it as an upsert keyed on symbol plus date, not on webid.
 * Before saving, it deletes extra rows that share that key, so at most one remains. DAOs come from
 * DaoManager, and csymbol is indexed for this lookup.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.Currencyrate;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "currencyrate")
public class CurrencyrateDb extends EntityDb {

    private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true, columnName="id")
    private int id;
	
	@DatabaseField(columnName = "webid")
    private int webid;
	
	@DatabaseField(columnName = "date")
	private Date date;
	
	@DatabaseField(columnName = "csymbol", indexName = "csymbol_idx")
	private String csymbol;

	@DatabaseField(columnName = "cname")
	private String cname;

	@DatabaseField(columnName = "crate")
	private double crate;

    public CurrencyrateDb() {
    }

    public CurrencyrateDb(Currencyrate record) {
    	super(record);
        this.id = record.getId();
        this.webid = record.getWebid();
        
        this.setCname(record.getCname());
        this.setCrate(record.getCrate());
        this.setCsymbol(record.getCsymbol());
        
        this.date = record.getDate().getDate();    	
    }

    @Override
    public boolean save() {
    	boolean retval = false;
        Dao<CurrencyrateDb, Integer> daoEntity;
        List<CurrencyrateDb> list;
        
        try {
        	daoEntity = DaoManager.getInstance().getDao(CurrencyrateDb.class);	        
			QueryBuilder<CurrencyrateDb, Integer> queryBuilder = daoEntity.queryBuilder();
            // eq on date compares the stored Date exactly, so rates with the same symbol but
            // different dates stay separate rows.
            queryBuilder.where().eq("csymbol", this.csymbol).and().eq("date", this.date);
            // Descending id order makes the last list entry the row with the lowest id. Example:
            // ids 9, 5 and 3 for one symbol and date delete 9 and 5 and keep 3, and this.id
            // becomes 3 before update.
            queryBuilder.orderBy("id", false);        
            PreparedQuery<CurrencyrateDb> preparedQuery = queryBuilder.prepare();
            list = daoEntity.query(preparedQuery);
            // Remove duplicate rows for this symbol and date, keeping only the last one in the list
            if ( list.size() > 1 )
            {
            	daoEntity.delete(list.subList(0, list.size()-1));
            	// Trims the in-memory list to match the delete, so the size check below sees
            	// exactly one row and takes the update branch.
            	while ( list.size() > 1 ) { list.remove(0); }						        		
            }
	        if (list.size() == 1) {
	            CurrencyrateDb tmp = list.get(0);
	            this.id = tmp.id;
	            daoEntity.update(this);
	        } else {
	            daoEntity.create(this);
	        }
	        retval = true;
    	} 
        catch (SQLException e1) {
			// Any SQLException, including one from the delete or update, leaves retval false; rows
			// already deleted are not restored here.
			e1.printStackTrace();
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

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getCsymbol() {
		return csymbol;
	}

	public void setCsymbol(String csymbol) {
		this.csymbol = csymbol;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public double getCrate() {
		return crate;
	}

	public void setCrate(double crate) {
		this.crate = crate;
	}

}
