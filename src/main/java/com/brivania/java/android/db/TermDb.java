package com.brivania.java.android.db;

import android.content.ContentValues;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.rwjsdk.Term;

import net.sqlcipher.database.SQLiteDatabase;

@DatabaseTable(tableName = "term")
public class TermDb extends EntityDb {
	private static final long serialVersionUID = 1L;
	@DatabaseField(generatedId = true, columnName = "id", index = true)
	private int id;
	@DatabaseField(index = true, columnName = "webid")
	private int webid;
	@DatabaseField(columnName = "name")
	private String name;
	@DatabaseField(columnName = "display")
	private String display;

	public TermDb() {
		// All persisted classes must define a no-arg constructor with at least
		// package visibility
	}

	/**
	 * Only name and display are copied; id and webid stay 0.
	 */
	public TermDb(Term record) {
		this.name = record.getName();
		this.display = record.getDisplay();
	}

	/**
	 * Writes through the SQLCipher database directly, not through an ORMLite Dao. Every call
	 * inserts a new row and never updates, so saving the same term twice stores two rows.
	 */
	@Override
	public boolean save() {
		DbHelper dbHelper = DbHelper.getInstance();
		boolean retval;
		SQLiteDatabase db = null;

		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			// save the bare bones term record
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("display", display);
			db.insert("term", "name", cv);
			db.setTransactionSuccessful();
			retval = true;
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}

		return retval;
	}

	/**
	 * @return the name
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the display
	 */
	public String getDisplay() {
		return display;
	}

	/**
	 * @param display
	 *            the display to set
	 */
	public void setDisplay(String display) {
		this.display = display;
	}

}
