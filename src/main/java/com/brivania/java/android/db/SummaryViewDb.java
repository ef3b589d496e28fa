package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.SummaryView;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Holds a single summary row of counters. save() keeps the table at one row by reusing the first
 * row's id.
 */
@DatabaseTable(tableName = "SummaryView") 
// this gives the table a name
public class SummaryViewDb extends EntityDb {
	private static final long serialVersionUID = 1L;
	@DatabaseField(generatedId = true, columnName = "id")
	private int id;
	@DatabaseField(index = true, columnName = "webid")
	private int webid;
	@DatabaseField(columnName = "updated")
	private Date updated;
	@DatabaseField(columnName = "en_waiting")
	private int en_waiting;
	@DatabaseField(columnName = "tm_waiting")
	private int tm_waiting;
	@DatabaseField(columnName = "tm_open")
	private int tm_open;
	@DatabaseField(columnName = "tm_submitted")
	private int tm_submitted;
	@DatabaseField(columnName = "tm_approved")
	private int tm_approved;
	@DatabaseField(columnName = "tm_rejected")
	private int tm_rejected;
	@DatabaseField(columnName = "en_open")
	private int en_open;
	@DatabaseField(columnName = "en_submitted")
	private int en_submitted;
	@DatabaseField(columnName = "en_approved")
	private int en_approved;
	@DatabaseField(columnName = "en_rejected")
	private int en_rejected;

	/**
	 * Fixed at 10, the number of counter columns below (five en_ and five tm_ fields). Adding or
	 * removing a counter means changing this value.
	 */
	public int size() {
		return 10;
	}

	SummaryViewDb() {
		// All persisted classes must define a no-arg constructor with at least
		// package visibility
	}

	/**
	 * Copies the record's id as this row's id. updated stays null when the record carries no
	 * updated value.
	 */
	public SummaryViewDb(SummaryView record) {
		super(record);
		this.id 				= record.getId();
		if (record.getUpdated() != null) {
			this.updated 		= record.getUpdated().getDate();
		}
		this.setEn_waiting(record.getEn_waiting());
		this.setTm_waiting(record.getTm_waiting());
		this.setTm_open(record.getTm_open());
		this.setTm_submitted(record.getTm_submitted());
		this.setTm_approved(record.getTm_approved());
		this.setTm_rejected(record.getTm_rejected());
		this.setEn_open(record.getEn_open());
		this.setEn_submitted(record.getEn_submitted());
		this.setEn_approved(record.getEn_approved());
		this.setEn_rejected(record.getEn_rejected());
	}

	/**
	 * Upsert into a one-row table. With no rows it inserts; otherwise it takes over the first
	 * row's id and overwrites that row. A SQLException is printed and yields false; other
	 * exceptions reach the caller.
	 */
	@Override
	public boolean save() throws Exception {
		boolean retval = false;
		DbHelper.getInstance();
		try {
			Dao<SummaryViewDb, Integer> daoEntity = DaoManager.getInstance().getDao(SummaryViewDb.class);
			List<SummaryViewDb> recs = daoEntity.queryForAll();
			if (recs.size() == 0) {
				daoEntity.create(this);
			} else {
				SummaryViewDb tmp = recs.get(0);
				// update() matches on id, so the stored row's id must be adopted first or the
				// wrong row, or none, is written.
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
	 * @param id the id to set
	 */
	@Override
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the updated
	 */
	public Date getUpdated() {
		return updated;
	}
	/**
	 * @param updated the updated to set
	 */
	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	/**
	 * @return the en_waiting
	 */
	public int getEn_waiting() {
		return en_waiting;
	}

	/**
	 * @param en_waiting the en_waiting to set
	 */
	public void setEn_waiting(int en_waiting) {
		this.en_waiting = en_waiting;
	}

	/**
	 * @return the tm_waiting
	 */
	public int getTm_waiting() {
		return tm_waiting;
	}

	/**
	 * @param tm_waiting the tm_waiting to set
	 */
	public void setTm_waiting(int tm_waiting) {
		this.tm_waiting = tm_waiting;
	}

	/**
	 * @return the tm_open
	 */
	public int getTm_open() {
		return tm_open;
	}

	/**
	 * @param tm_open the tm_open to set
	 */
	public void setTm_open(int tm_open) {
		this.tm_open = tm_open;
	}

	/**
	 * @return the tm_submitted
	 */
	public int getTm_submitted() {
		return tm_submitted;
	}

	/**
	 * @param tm_submitted the tm_submitted to set
	 */
	public void setTm_submitted(int tm_submitted) {
		this.tm_submitted = tm_submitted;
	}

	/**
	 * @return the tm_approved
	 */
	public int getTm_approved() {
		return tm_approved;
	}

	/**
	 * @param tm_approved the tm_approved to set
	 */
	public void setTm_approved(int tm_approved) {
		this.tm_approved = tm_approved;
	}

	/**
	 * @return the tm_rejected
	 */
	public int getTm_rejected() {
		return tm_rejected;
	}

	/**
	 * @param tm_rejected the tm_rejected to set
	 */
	public void setTm_rejected(int tm_rejected) {
		this.tm_rejected = tm_rejected;
	}

	/**
	 * @return the en_open
	 */
	public int getEn_open() {
		return en_open;
	}

	/**
	 * @param en_open the en_open to set
	 */
	public void setEn_open(int en_open) {
		this.en_open = en_open;
	}

	/**
	 * @return the en_submitted
	 */
	public int getEn_submitted() {
		return en_submitted;
	}

	/**
	 * @param en_submitted the en_submitted to set
	 */
	public void setEn_submitted(int en_submitted) {
		this.en_submitted = en_submitted;
	}

	/**
	 * @return the en_approved
	 */
	public int getEn_approved() {
		return en_approved;
	}

	/**
	 * @param en_approved the en_approved to set
	 */
	public void setEn_approved(int en_approved) {
		this.en_approved = en_approved;
	}

	/**
	 * @return the en_rejected
	 */
	public int getEn_rejected() {
		return en_rejected;
	}

	/**
	 * @param en_rejected the en_rejected to set
	 */
	public void setEn_rejected(int en_rejected) {
		this.en_rejected = en_rejected;
	}

}
