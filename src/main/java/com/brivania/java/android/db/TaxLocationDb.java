package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.TaxLocation;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Tax location row keyed locally by id and matched to the server by webid.
 */
@DatabaseTable(tableName = "taxlocation")
// this gives the table a name
public class TaxLocationDb extends EntityDb {
	private static final long serialVersionUID = 1L;
	@DatabaseField(generatedId = true, columnName = "id")
	private int id;
	@DatabaseField(columnName = "webid")
	private int webid;
	@DatabaseField(columnName = "name")
	private String name;
	@DatabaseField(columnName = "active")
	private String active;
	@DatabaseField(columnName = "updated")
	private Date updated;

	public TaxLocationDb() {
		// All persisted classes must define a no-arg constructor with at least
		// package visibility
	}

	/**
	 * record.getUpdated() is read without a null check, so the record must carry an updated value.
	 */
	public TaxLocationDb(TaxLocation record) {
		super(record);
		this.active = record.getActive();
		this.name = record.getName();
		this.id = record.getId();
		this.webid = record.getWebid();
		this.updated = record.getUpdated().getDate();
	}

	/**
	 * Upsert keyed on webid. An existing row's id is adopted before update() so the match is by
	 * id. A SQLException is printed and yields false.
	 */
	@Override
	public boolean save() {
		boolean retval = false;
		DbHelper.getInstance();
		try {
			Dao<TaxLocationDb, Integer> daoEntity = DaoManager.getInstance()
					.getDao(TaxLocationDb.class);
			List<TaxLocationDb> recs = daoEntity.queryForEq(
					"webid", this.webid);
			if (recs.size() == 0) {
				daoEntity.create(this);
			} else {
				TaxLocationDb tmp = recs.get(0);
				this.id = tmp.id;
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
	 * @param id
	 *            the id to set
	 */
	@Override
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the webid
	 */
	@Override
	public int getWebid() {
		return webid;
	}

	/**
	 * @param webid
	 *            the webid to set
	 */
	@Override
	public void setWebid(int webid) {
		this.webid = webid;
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
	 * @return the active
	 */
	@Override
	public String getActive() {
		return active;
	}

	/**
	 * @param active
	 *            the active to set
	 */
	public void setActive(String active) {
		this.active = active;
	}

	/**
	 * @return the updated
	 */
	public Date getUpdated() {
		return updated;
	}

	/**
	 * @param updated
	 *            the updated to set
	 */
	public void setUpdated(Date updated) {
		this.updated = updated;
	}

}
