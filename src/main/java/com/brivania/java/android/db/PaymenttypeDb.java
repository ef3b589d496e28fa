/*
 * Maps one row of the paymenttype table: name, an active flag kept as a string, a
 * default-payment-type boolean, a default status string and the updated date. Instances are built
 * empty for ORMLite or copied from an SDK Paymenttype record. save() upserts them by webid, taking
 * over the local id of an existing row so update() rewrites it instead of inserting a second copy.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.Paymenttype;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Database Table: paymenttype
 */

@DatabaseTable(tableName = "paymenttype")
public class PaymenttypeDb extends EntityDb {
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
    @DatabaseField(columnName = "active")
    private String active;
    @DatabaseField(columnName = "name")
    private String name;
    /**
     * Local primary key generated on create. On the update path of save() it is replaced by the
     * matched row's id, so the id copied from the SDK record does not pick the row.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "webid")
    private int webid;
    @DatabaseField(columnName = "updated")
    private Date updated;
    @DatabaseField(columnName = "defaultpaymenttype")
    private boolean defaultpaymenttype;
    /**
     * Kept as free text; nothing in this class checks its value.
     */
    @DatabaseField(columnName = "defaultstatus")
    private String defaultstatus;

    // =================================================================================================================
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Default constructor
     */
    public PaymenttypeDb() {
        // Nothing to do
    }

    /**
     * Constructor with SDK record parameter
     * @param record -
     *            Paymenttype SDK object
     */
    public PaymenttypeDb(Paymenttype record) {
        super(record);

        // -----------------------------------------------------------------------------------------------------------------
        // Set database table columns
        // -----------------------------------------------------------------------------------------------------------------
        this.active = record.getActive();
        this.name = record.getName();
        this.id = record.getId();
        this.webid = record.getWebid();
        // The record must carry a non-null updated value, since getDate() is called on it
        // directly.
        this.updated = record.getUpdated().getDate();
        this.defaultpaymenttype = record.getDeafult_payment_type();
        this.defaultstatus = record.getDefault_status();
    }

    // =================================================================================================================
    // Public interface
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean save() {
        boolean retval = false;

        DbHelper.getInstance();
        try {
            Dao<PaymenttypeDb, Integer> daoEntity = DaoManager.getInstance().getDao(PaymenttypeDb.class);
            // Matching is by webid only. With no match, create() inserts the row and ORMLite
            // writes the generated id back into this object.
            List<PaymenttypeDb> recs = daoEntity.queryForEq("webid", this.webid);
            if (recs.size() == 0) {
                daoEntity.create(this);
            }
            else {
                // Only the first of several rows with the same webid is reused; the rest stay
                // unchanged.
                PaymenttypeDb tmp = recs.get(0);
                id = tmp.id;
                daoEntity.update(this);
            }

            // Set only when create or update returned normally. An SQLException skips this line,
            // is printed, and makes save() return false.
            retval = true;
        }
        catch (SQLException e) {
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

    /**
     * Reports the stored flag. Nothing in this class keeps it unique across rows, so several
     * payment types may have it set.
     */
    public boolean getDefaultpaymenttype() {
        return defaultpaymenttype;
    }

    public void setDefaultpaymenttype(boolean defaultpaymenttype) {
        this.defaultpaymenttype = defaultpaymenttype;
    }

    public String getDefaultstatus() {
        return defaultstatus;
    }

    public void setDefaultstatus(String defaultstatus) {
        this.defaultstatus = defaultstatus;
    }

}
