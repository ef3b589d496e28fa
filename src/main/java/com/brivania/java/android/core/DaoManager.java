package com.brivania.java.android.core;

import com.j256.ormlite.dao.Dao;
import com.brivania.java.android.db.DbHelper;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

/*
 * Hands out the DAOs of the local database, keeps the records of one server round in one transaction
 * and holds the process-wide "synchronisation in progress" flag.
 */
public class DaoManager {

	private static DaoManager _instance;
	private volatile boolean _syncInProgress = false;

	public static synchronized DaoManager getInstance() {
		if (_instance == null) {
			_instance = new DaoManager();
		}
		return _instance;
	}

	public <T> Dao<T, Integer> getDao(Class<T> cls) throws SQLException {
		return DbHelper.getInstance().getDao(cls);
	}

	// Starts the transaction that takes the records parsed from one server round.
	public void startConnection() {
		DbHelper.getInstance().getWritableDatabase().beginTransaction();
	}

	// Commits what was stored since startConnection().
	public void commitDao() {
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		if (db.inTransaction()) {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	public boolean get_SyncInProgress() {
		return _syncInProgress;
	}

	public void set_SyncInProgress(boolean syncInProgress) {
		_syncInProgress = syncInProgress;
	}
}
