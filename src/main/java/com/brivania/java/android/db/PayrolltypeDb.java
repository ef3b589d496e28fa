/*
 * Stores payroll types in the local "payrolltype" table through ORMLite field annotations. The
 * second constructor copies a record from an rwjsdk Payrolltype field by field. save() upserts on
 * webid: it creates a row when none has that webid, and otherwise takes over the stored row's
 * local id and updates that row. getActiveCount() asks the database for the rows whose active
 * column equals 1.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.Payrolltype;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "payrolltype")
public class PayrolltypeDb extends EntityDb {
    private static final long serialVersionUID = 1L;
    @DatabaseField(columnName = "active")
    private String active;
    @DatabaseField(columnName = "name")
    private String name;
    /**
     * Local primary key generated by the database. save() replaces it with the id of any stored
     * row that has the same webid, so webid, not id, is what matches a record across saves.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int    id;
    /**
     * Match key for save(): rows are looked up by this column before deciding between insert and
     * update.
     */
    @DatabaseField(columnName = "webid")
    private int    webid;

    @DatabaseField(columnName = "updated")
    private Date updated;

    @DatabaseField(columnName = "cost")
    private double cost;

    @DatabaseField(columnName = "currency")
    private String currency;

    public PayrolltypeDb () {
        super();
    }

    public PayrolltypeDb(Payrolltype record) {
        super(record);
        active = record.getActive();
        name = record.getName();
        id = record.getId();
        webid = record.getWebid();
        // getUpdated() is dereferenced with no null check, so the source record must carry an
        // updated value or this constructor throws a NullPointerException.
        updated = record.getUpdated().getDate();
        cost = record.getCost();
        currency = record.getCurrency();
    }

    /**
     * @return record is saved succesfully
     */
    @Override
    public boolean save() {
        boolean retval;
        DbHelper dbHelper = DbHelper.getInstance();
        try {
            Dao<PayrolltypeDb, Integer> daoEntity = DaoManager.getInstance().getDao(PayrolltypeDb.class);
            // An empty result means the record is new. If several rows share this webid, only the
            // first is reused.
            List<PayrolltypeDb> recs = daoEntity.queryForEq("webid", this.webid); 
            if (recs.size() == 0) {
                daoEntity.create(this);
            }
            else {
                PayrolltypeDb tmp = recs.get(0);
                // ORMLite updates by the id column, so copying the stored id makes update()
                // rewrite the existing row instead of the row matching this object's own id.
                this.id = tmp.id;
                daoEntity.update(this);
            }
            retval = true;
        }
        catch (SQLException e) {
            // SQL failures are printed and reported as false rather than thrown to the caller.
            retval = false;
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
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
        return webid;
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
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the active
     */
    public String getActive() {
        return active;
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
        return updated;
    }

    /**
     * @param updated the updated to set
     */
    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * @return the cost
     */
    public double getCost() {
        return cost;
    }

    /**
     * @param cost the cost to set
     */
    public void setCost(double cost) {
        this.cost = cost;
    }

    /**
     * @return the currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * @param currency the currency to set
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    /**
     * Loads the ids of the matching rows as a list and returns its size. The active column is
     * mapped as a String here but is compared with the number 1 in SQL.
     */
    public static int getActiveCount()
    {
    	DbHelper _db = DbHelper.getInstance();
    	List<Integer> payrollTypes = _db.getIdsWithQuery(PayrolltypeDb.class, "select id from payrolltype where active = 1");
    	return payrollTypes.size();
    }
}
