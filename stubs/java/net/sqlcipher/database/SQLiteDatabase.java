// Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteDatabase): its native library does not load
// in a JVM. Hands on to android.database.sqlite; password arguments are kept but nothing is encrypted.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {
	private final android.database.sqlite.SQLiteDatabase mDatabase;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
		mDatabase = database;
	}

	public static void loadLibs(Context context) {
		// nothing to load: the stand-in uses the platform's SQLite
	}

	/**
	 * The password is dropped and the file opens as plain SQLite; SQLCipher would decrypt with it
	 * and reject a wrong key.
	 */
	public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
	}

	/** The platform database underneath (stand-in only; used by the OrmLite helper stand-in). */
	public android.database.sqlite.SQLiteDatabase getAndroidDatabase() {
		return mDatabase;
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return new CipherCursor(mDatabase.rawQuery(sql, selectionArgs));
	}

	public void execSQL(String sql) {
		mDatabase.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		mDatabase.execSQL(sql, bindArgs);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return mDatabase.insert(table, nullColumnHack, values);
	}

	public void beginTransaction() {
		mDatabase.beginTransaction();
	}

	public void setTransactionSuccessful() {
		mDatabase.setTransactionSuccessful();
	}

	public void endTransaction() {
		mDatabase.endTransaction();
	}

	public boolean inTransaction() {
		return mDatabase.inTransaction();
	}

	public void close() {
		mDatabase.close();
	}

	private static class CipherCursor extends CursorWrapper implements Cursor {
		CipherCursor(android.database.Cursor cursor) {
			super(cursor);
		}
	}
}
