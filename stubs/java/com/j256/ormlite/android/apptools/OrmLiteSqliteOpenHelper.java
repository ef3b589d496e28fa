// Stand-in for the SQLCipher build of ormlite-android's OrmLiteSqliteOpenHelper (same name, so it takes precedence
// over the served ormlite-android 5.1 class): extends the SQLCipher SQLiteOpenHelper stand-in and hands
// getDao/getConnectionSource on to the served AndroidConnectionSource over the underlying android database.
package com.j256.ormlite.android.apptools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class OrmLiteSqliteOpenHelper extends SQLiteOpenHelper {
	protected AndroidConnectionSource connectionSource;

	public OrmLiteSqliteOpenHelper(Context context, String databaseName, CursorFactory factory, int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);
	}

	/** The password the database is opened with; override it to supply the key. */
	protected String getPassword() {
		return "";
	}

	public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

	public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion);

	public synchronized ConnectionSource getConnectionSource() {
		if (connectionSource == null) {
			connectionSource = new AndroidConnectionSource(getWritableDatabase(getPassword()).getAndroidDatabase());
		}
		return connectionSource;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		onCreate(db, new AndroidConnectionSource(db.getAndroidDatabase()));
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, new AndroidConnectionSource(db.getAndroidDatabase()), oldVersion, newVersion);
	}

	@Override
	public synchronized void close() {
		super.close();
		if (connectionSource != null) {
			connectionSource.close();
			connectionSource = null;
		}
	}

	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		return DaoManager.createDao(getConnectionSource(), clazz);
	}
}
