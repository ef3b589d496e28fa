/*
 * Maps rows of the "user" table through ORMLite and is filled from an SDK User record. save
 * upserts the row on webid. When the record brought flags, it then inserts each one into the
 * "flag" table inside one transaction and mirrors it into AppSettings. The flags themselves are
 * not a column, so a user loaded back from the database has none.
 */
package com.brivania.java.android.db;

import android.content.ContentValues;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.AppSettings;
import com.brivania.rwjsdk.FlagCollection;
import com.brivania.rwjsdk.User;

import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

@DatabaseTable(tableName="user")
public class UserDb extends EntityDb {

	private static final long serialVersionUID = 1L;
	
	public UserDb(){
		
	}

	/**
	 * Requires a non-null updated on the record, because its date is read without a check.
	 */
	public UserDb(User record){
		super(record);
		id = record.getId();
		webid = record.getWebid();
		updated = record.getUpdated().getDate();
		setNickname(record.getNickname());
		setLast(record.getLast());
		setFirst(record.getFirst());
		setWeek_starts(record.getWeek_starts());
		setFilterset_stamp(record.getFilterset_stamp());
		setCurrency(record.getCurrency());
		setName(record.getName());
		setUser_locationid(record.getUser_locationid());
		flags = record.getFlags();
	}
	
	/**
	 * The user row is written before the flags are handled. A null flag hash therefore returns
	 * false even though the row was already saved.
	 */
	@Override
	public boolean save(){
		boolean retval = false;
		AppSettings settings = AppSettings.getInstance();
		DbHelper dbHelper = DbHelper.getInstance();
		
		try {
			Dao<UserDb, Integer> daoEntity = dbHelper.getDao(UserDb.class);
			
			List<UserDb> recs = daoEntity.queryForEq("webid",webid);
			if (recs.size()==0) {
				daoEntity.create(this);
			}
			else {
				UserDb tmp = recs.get(0);
				id = tmp.id;
				daoEntity.update(this);
			}
			
			//INSERT FLAGS INTO LOCAL DB
			if (this.flags != null) {
				
				Hashtable<String, String> hashtbl = flags.getFlagHash();
				if (hashtbl==null)
					return false;

				Set<String> set = hashtbl.keySet();
				Iterator<String> itr = set.iterator();
				SQLiteDatabase db = null;
				try {
					db = dbHelper.getWritableDatabase();
					// One ContentValues is reused for every flag; each put replaces the previous
					// flag's name, setting and type.
					ContentValues cv = new ContentValues();
					
					db.beginTransaction();
					while (itr.hasNext()) {
						String key = itr.next();
						cv.put("name", key);
						String val = hashtbl.get(key);
						cv.put("setting", val);
						cv.put("type", "user");
						db.insert("flag", "name", cv);
						// AppSettings is updated inside the loop as each flag is inserted. If an
						// exception skips setTransactionSuccessful, endTransaction rolls back the
						// inserts, but the settings already applied stay.
						settings.setFlag(key, val, FlagDb.oaType.USER);
					}
					db.setTransactionSuccessful();
					
				} finally {
					if (db != null)
						db.endTransaction();
				}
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
	
	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}
	
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getLast() {
		return last;
	}

	public void setLast(String last) {
		this.last = last;
	}

	@Override
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getFilterset_stamp() {
		return filterset_stamp;
	}

	public void setFilterset_stamp(String filterset_stamp) {
		this.filterset_stamp = filterset_stamp;
	}

	public int getWeek_starts() {
		return week_starts;
	}

	public void setWeek_starts(int week_starts) {
		this.week_starts = week_starts;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public int getUser_locationid() {
		return user_locationid;
	}

	public void setUser_locationid(int user_locationid) {
		this.user_locationid = user_locationid;
	}

	@DatabaseField(columnName="id", generatedId=true)
	private int id;
	
	@DatabaseField(columnName="webid")
	private int webid;
	
	@DatabaseField(columnName="updated")
	private Date updated;
	
	@DatabaseField(columnName="nickname")
	private String nickname;
	
	@DatabaseField(columnName="first")
	private String first;
	
	@DatabaseField(columnName="last")
	private String last;
	
	@DatabaseField(columnName="name")
	private String name;
	
	@DatabaseField(columnName="filterset_stamp")
	private String filterset_stamp;
	
	/**
	 * TimesheetDb turns this into a Calendar weekday: 6 means Sunday, and any other value plus 2.
	 */
	@DatabaseField(columnName="week_starts")
	private int week_starts;
	
	@DatabaseField(columnName="currency")
	private String currency;
	
	@DatabaseField(columnName="user_locationid")
	private int user_locationid;
	
	/**
	 * Not a database field, so it is only set by the SDK constructor. When it is null, save skips
	 * the flag step.
	 */
	private FlagCollection flags;
}
