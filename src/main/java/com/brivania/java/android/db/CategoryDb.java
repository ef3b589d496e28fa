package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.Category;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Category entity.
 */
@DatabaseTable(tableName = "category")
public class CategoryDb extends EntityDb implements Serializable {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -1504896147635844016L;

	/**
	 * Primary key.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int id;

	/**
	 * Web ID.
	 */
	@DatabaseField(columnName = "webid")
	private int webid;
	
	@DatabaseField(columnName = "name")
	private String name;
	
	@DatabaseField(columnName = "active")
	private String active;

	/**
	 * Updated.
	 */
	@DatabaseField(columnName = "updated")
	private Date updated;

	/**
	 * Default constructor.
	 */
	public CategoryDb() {

	}

	/**
	 * Constructor that sets POJO for database entity.
	 * 
	 * @param record
	 *            POJO
	 */
	public CategoryDb(Category record) {
		// record.getUpdated() must be non-null, because its date is read without a check.
		super(record);
		this.active = record.getActive();
		this.name = record.getName();
		this.id = record.getId();
		this.webid = record.getWebid();
		this.updated = record.getUpdated().getDate();
	}

	/**
	 * Save record to database.
	 */
	public boolean save() {
		boolean retval = false;
		DbHelper.getInstance();
		try {

			Dao<CategoryDb, Integer> daoEntity = DaoManager.getInstance()
					.getDao(CategoryDb.class);
			// Upsert keyed on webid alone: the first row with the same webid is overwritten,
			// otherwise a new row is created.
			List<CategoryDb> recs = daoEntity.queryForEq("webid", this.webid);
			if (recs.size() == 0) {
				daoEntity.create(this);
			} else {
				// Set the identifier from existing record to this.
				CategoryDb tmp = recs.get(0);
				// Copying the stored local id makes update() overwrite that row. Every other
				// column takes this object's values.
				this.id = tmp.id;
				// If there are other fields that are required to be preserved,
				// they can be copied here
				// one by one.

				daoEntity.update(this);
			}
			// Reached only when no SQLException was thrown. Otherwise false is returned after the
			// trace is printed.
			retval = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the webid
	 */
	public int getWebid() {
		return this.webid;
	}

	/**
	 * @param webid the webid to set
	 */
	public void setWebid(int webid) {
		this.webid = webid;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @param _name the name to set
	 */
	public void setName(String _name) {
		this.name = _name;
	}

	/**
	 * @return the active
	 */
	public String getActive() {
		return this.active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(String active) {
		this.active = active;
	}
	
	/**
	 * @return the updated
	 */
	public Date getUpdated() {
		return this.updated;
	}

	/**
	 * @param _updated the updated to set
	 */
	public void setUpdated(Date _updated) {
		this.updated = _updated;
	}
}
