/*
 * Maps one row of the Jobcode table: name, currency, loaded cost, an FTE user id, an active flag
 * stored as a string, notes, an external id and the updated date. The SDK constructor copies each
 * of these from a Jobcode record. save() upserts by webid, reusing the local id of an existing row
 * so update() rewrites it. getActiveCount runs a raw query for rows whose active value is 1 and
 * returns how many ids came back.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.Jobcode;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * The raw query in getActiveCount names the table in lower case. SQLite matches table names
 * without regard to case, so both refer to this table.
 */
@DatabaseTable(tableName = "Jobcode")
public class JobcodeDb extends EntityDb {
    // =================================================================================================================
    // Class constants
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Default serial version UID
     */
    private static final long serialVersionUID = 1L;

    // =================================================================================================================
    // Database table columns
    // -----------------------------------------------------------------------------------------------------------------
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "webid")
    private int webid;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "currency")
    private String currency;
    /**
     * The Java field name differs from the column name user_id_fte. ORMLite uses columnName, so
     * raw SQL and column-based queries must use the column name.
     */
    @DatabaseField(columnName = "user_id_fte")
    private int userid_fte;
    /**
     * Exposed through getCost and setCost rather than accessors named after the field.
     */
    @DatabaseField(columnName = "loaded_cost")
    private double loaded_cost;
    @DatabaseField(columnName = "active")
    private String active;
    @DatabaseField(columnName = "notes")
    private String notes;
    @DatabaseField(columnName = "external_id")
    private int externalid;
    @DatabaseField(columnName = "updated")
    private Date updated;

    // =================================================================================================================
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Default constructor
     */
    public JobcodeDb() {
        // Nothing to do
    }

    /**
     * Constructor with SDK record parameter
     * @param record -
     *            Jobcode SDK object
     */
    public JobcodeDb(Jobcode record) {
        super(record);
        id = record.getId();
        webid = record.getWebid();
        name = record.getName();
        currency = record.getCurrency();
        userid_fte = record.getUserIdFte();
        loaded_cost = record.getLoadedCost();
        active = record.getActive();
        notes = record.getNotes();
        externalid = record.getExternalId();
        // Requires record.getUpdated() to be non-null, since getDate() is called on it directly.
        updated = record.getUpdated().getDate();
    }

    // =================================================================================================================
    // Public interface
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean save() {
        boolean retval = false;

        DbHelper.getInstance();
        try {
            Dao<JobcodeDb, Integer> daoEntity = DaoManager.getInstance().getDao(JobcodeDb.class);
            // webid alone identifies the row, and the first match supplies the id for update().
            List<JobcodeDb> recs = daoEntity.queryForEq("webid", this.webid);
            if (recs.size() == 0) {
                daoEntity.create(this);
            }
            else {
                JobcodeDb tmp = recs.get(0);
                // Copying the id makes update() target the stored row, because ORMLite updates by
                // primary key.
                id = tmp.id;
                daoEntity.update(this);
            }

            retval = true;
        }
        catch (SQLException e) {
            // Printed and swallowed; the method then returns false.
            e.printStackTrace();
        }

        return retval;
    }

    // =================================================================================================================
    // Getters & Setters
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getWebid() {
        return webid;
    }

    @Override
    public void setWebid(int webid) {
        this.webid = webid;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public double getCost() {
        return loaded_cost;
    }

    public void setCost(double cost) {
        this.loaded_cost = cost;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getNotes() {
        return notes;
    }

    public void setUserid_fte(int userid_fte) {
        this.userid_fte = userid_fte;
    }

    public int getUserIdFte() {
        return userid_fte;
    }

    public void setExternalid(int externalid) {
        this.externalid = externalid;
    }

    public int getExternalId() {
        return externalid;
    }

    /**
     * Counts by fetching the matching ids through DbHelper and taking the list size, so the count
     * is 0 when no row matches. The active column holds text, and SQLite gives the literal 1 the
     * column's text affinity before comparing, so rows whose active value is "1" are counted.
     */
    public static int getActiveCount() {
        DbHelper _db = DbHelper.getInstance();
        List<Integer> jobcodes = _db.getIdsWithQuery(JobcodeDb.class, "select id from jobcode where active = 1");
        return jobcodes.size();
    }

}
