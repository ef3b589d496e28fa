package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.Booking;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Booking entity
 */
@DatabaseTable(tableName = "booking")
public class BookingDb extends EntityDb {

	private static final long serialVersionUID = 1L;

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
	
	@DatabaseField(columnName = "updated")
	private Date updated;

	@DatabaseField(columnName = "projectid")
	private int projectid;
	
	@DatabaseField(columnName = "customerid")
	private int customerid;
	
	@DatabaseField(columnName = "project_taskid")
	private int project_taskid;
	
	/**
	 * Default constructor.
	 */
	public BookingDb(){
		
	}
	
	/**
	 * Constructor that sets POJO for database entity.
	 * 
	 * @param record
	 *            POJO
	 */
	public BookingDb(Booking record) {
		super(record);
		this.id = record.getId();		
		this.webid = record.getWebid();
		this.customerid = record.getCustomerid();
		this.project_taskid = record.getProject_taskid();
		this.projectid = record.getProjectid();
		
	}
	
	/**
	 * Save record to database.
	 */
	public boolean save() {
		// Upsert keyed on webid alone: the first row with the same webid is updated, otherwise a
		// new row is created. The local id is copied from the match so update targets that row.
		boolean retval = false;
		DbHelper.getInstance();
		try {

			Dao<BookingDb, Integer> daoEntity = DaoManager.getInstance()
					.getDao(BookingDb.class);
			List<BookingDb> recs = daoEntity.queryForEq("webid", this.webid);
			if (recs.size() == 0) {
				daoEntity.create(this);
			} else {
				// Set the identifier from existing record to this.
				BookingDb tmp = recs.get(0);
				this.id = tmp.id;

				daoEntity.update(this);
			}
			
			// Runs only after the row has been written, and is skipped if the create or update
			// throws.
			this.saveCustomFields();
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
	
	/**
	 * @return the projectid
	 */
	public int getProjectid() {
		return this.projectid;
	}

	/**
	 * @param projectid the projectid id to set
	 */
	public void setProjectid(int projectid) {
		this.projectid = projectid;
	}
	
	/**
	 * @return the customerid
	 */
	public int getCustomerid() {
		return this.customerid;
	}

	/**
	 * @param customerid the customerid to set
	 */
	public void setCustomerid(int customerid) {
		this.customerid = customerid;
	}
	
	/**
	 * @return the project_taskid
	 */
	public int getProject_taskid() {
		return this.project_taskid;
	}

	/**
	 * @param project_taskid the project_taskid to set
	 */
	public void setProject_taskid(int project_taskid) {
		this.project_taskid = project_taskid;
	}
	
}
