/*
 * Keeps a single local row of server time data in the "ServerTime" table: the last update time,
 * its time zone, the last full sync time and the last known server time. Built from a Time record,
 * the object gets its id, last update time and time zone from that record. The other two dates are
 * set only through setters. save() creates the row when the table is empty and otherwise
 * overwrites the first existing row, so repeated saves do not add rows.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.rwjsdk.Time;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "ServerTime")
public class TimeDb extends EntityDb {
	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = "id", generatedId = true)
	private int id;

	@DatabaseField(columnName = "last_update")
	private Date last_update;

	@DatabaseField(columnName = "full_sync")
	private Date full_sync;

	@DatabaseField(columnName = "time_zone")
	private String time_zone;
	
	@DatabaseField(columnName = "last_know_server_time")
	private Date last_know_server_time;

	public TimeDb() {
	}

	/**
	 * last_update and time_zone both come from record.getDate(), which must be non-null. full_sync
	 * and last_know_server_time stay null.
	 */
	public TimeDb(final Time record) {
		id = record.getId();
		last_update = record.getDate().getDate();
		time_zone = record.getDate().getTimezone();
	}

	/**
	 * Reads all rows and inserts when there are none. Otherwise it copies the first row's id into
	 * this object and updates that row, so the stored values are replaced rather than merged. A
	 * SQLException is printed and makes the method return false.
	 */
	@Override
	public boolean save() {
		boolean retval = false;
		OrmLiteSqliteOpenHelper dbHelper = DbHelper.getInstance();

		try {
			Dao<TimeDb, Integer> daoEntity = dbHelper.getDao(TimeDb.class);
			List<TimeDb> recs = daoEntity.queryForAll();
			if (recs.size() == 0) {
				daoEntity.create(this);
			} else {
				TimeDb tmp = recs.get(0);
				id = tmp.id;
				daoEntity.update(this);
			}

			retval = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return retval;
	}

	/**
	 * @return the id
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * @param id Sets the id
	 */
	@Override
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * @return the last_update
	 */
	public Date getLast_update() {
		return last_update;
	}

	/**
	 * @param last_update Sets the last_update
	 */
	public void setLast_update(Date last_update) {
		this.last_update = last_update;
	}

	/**
	 * @return the full_sync
	 */
	public Date getFull_sync() {
		return full_sync;
	}

	/**
	 * @param full_sync
	 *          Sets the full_sync
	 */
	public void setFull_sync(Date full_sync) {
		this.full_sync = full_sync;
	}

	/**
	 * @return the time_zone
	 */
	public String getTime_zone() {
		return time_zone;
	}

	/**
	 * @param time_zone Sets the time_zone
	 */
	public void setTime_zone(String time_zone) {
		this.time_zone = time_zone;
	}
	
	/**
	 * @return the last_know_server_time
	 */
	public Date getLast_known_Server_time() {
		return last_know_server_time;
	}

	/**
	 * @param last_know_server_time Sets the last_know_server_time
	 */
	public void setLast_known_Server_time(Date last_know_server_time) {
		this.last_know_server_time = last_know_server_time;
	}
}
