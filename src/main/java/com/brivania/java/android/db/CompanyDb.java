/*
 * Maps a company record into a local row and, on save, upserts that row by webid. It then writes
 * the record's flags both into the "flag" table and into AppSettings. Flags reach save only
 * through the constructor, because that field is not a stored column. save takes its DAO from
 * DaoManager and the writable database from DbHelper, so both must be ready first.
 */
package com.brivania.java.android.db;

import android.content.ContentValues;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.Company;
import com.brivania.rwjsdk.FlagCollection;

import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

@DatabaseTable(tableName = "Company")
public class CompanyDb extends EntityDb {

    private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true, columnName="id")
    private int id;
	
	@DatabaseField(columnName = "webid")
    private int webid;

	@DatabaseField(columnName = "updated")
    private Date updated;
	
	@DatabaseField(columnName="company")
	private String company;
	
	@DatabaseField(columnName="base_currency")
	private String base_currency;

	@DatabaseField(columnName="currencies")
	private String currencies;
	
	@DatabaseField(columnName="is_multicurrency")
	private boolean is_multicurrency;
	
	/**
	 * Not annotated, so ORMLite never stores or loads it; rows read back from the table have it
	 * null, and save then skips the flag step.
	 */
	private FlagCollection flags;

	public CompanyDb() {
	}

    public CompanyDb(Company record) {
    	super(record);
        this.id = record.getId();
		this.webid = record.getWebid();
        this.updated = record.getUpdated().getDate();
        
        this.setBase_currency(record.getBase_currency());
        this.setCompany(record.getCompany());
        this.setCurrencies(record.getCurrencies());
        this.setIs_multicurrency( record.getIs_multicurrency());
        
        this.flags = record.getFlags();

    }

    @Override
    public boolean save() {
    	boolean retval = false;
    	AppSettings settings = AppSettings.getInstance();
        DbHelper dbHelper = DbHelper.getInstance();
        Dao<CompanyDb, Integer> daoEntity;
        List<CompanyDb> recs;
    	try {
        	daoEntity = DaoManager.getInstance().getDao(CompanyDb.class);
	    	// Matching is on webid. If webid 42 is already stored as local id 7, id becomes 7 and
	    	// update overwrites that row; with no match, create adds a new one.
	    	recs = daoEntity.queryForEq("webid", webid);
	        if (recs.size() == 0) {
	        	daoEntity.create(this);
	        } else {
	            CompanyDb tmp = recs.get(0);
	            this.id = tmp.id;
	            daoEntity.update(this);
	        }
	        
            if(this.flags != null)
            {
            	//Get all flags from the flagCollection and insert into DB
            	Hashtable<String, String> hashtbl = this.flags.getFlagHash();
            	
            	// A null hash ends save with false after the company row has already been written.
            	if(hashtbl == null)
            		return false;
            		
            	Set<String> set = hashtbl.keySet();
            	SQLiteDatabase db = null;

            	try{
	                Iterator<String> itr = set.iterator();
	                db = dbHelper.getWritableDatabase();
	                // One ContentValues is reused; each put replaces the previous flag's value
	                // under that key, so each insert carries only the current flag.
	                ContentValues cv = new ContentValues();
	                
	                // The inserts share one transaction. endTransaction in the finally block
	                // commits only if setTransactionSuccessful was reached, so an exception
	                // mid-loop rolls back every flag row from this save.
	                db.beginTransaction();
	                while(itr.hasNext())
	                {
	                	String key = itr.next();
	                	cv.put("name", key);	
	                	String val = hashtbl.get(key);
	                	cv.put("setting", val);	
	                	cv.put("type", "company");
	                    db.insert("flag", "name", cv);
                        // AppSettings is updated inside the loop, so settings already applied stay
                        // applied even if the transaction rolls back.
                        settings.setFlag(key, val, FlagDb.oaType.COMPANY);
	                }
	                db.setTransactionSuccessful();
            	}
            	finally{
            		// db stays null only if getWritableDatabase threw, in which case no
            		// transaction was begun.
            		if(db != null)
            		db.endTransaction();
            	}
            }
            retval = true;
    	} 
        catch (SQLException e1) {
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
	
	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getBase_currency() {
		return base_currency;
	}

	public void setBase_currency(String base_currency) {
		this.base_currency = base_currency;
	}

	public String getCurrencies() {
		return currencies;
	}

	public void setCurrencies(String currencies) {
		this.currencies = currencies;
	}

	public boolean is_multicurrency() {
		return is_multicurrency;
	}

	public void setIs_multicurrency(boolean is_multicurrency) {
		this.is_multicurrency = is_multicurrency;
	}
}
