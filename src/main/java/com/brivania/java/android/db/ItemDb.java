/*
 * Maps one row of the item table: name, cost, fixed-cost flag, currency, type, unit of measure and
 * an active flag kept as a string. Instances come from ORMLite queries or from an SDK Item record,
 * and save() upserts them by webid, reusing the local id of an existing row. populatePicker reads
 * every row and keeps those whose active value is "1". It labels each kept item with its name plus
 * an optional formatted cost and unit, and returns the list after Util.sortList.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.AppConstants;
import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.ui.list.ListRecord;
import com.brivania.java.android.utils.Util;
import com.brivania.rwjsdk.Item;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Database Table: item
 */
@DatabaseTable(tableName = "item")
public class ItemDb extends EntityDb implements Serializable {
    // =================================================================================================================
    // Class constants
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Default serial version UID
     */
    private static final long serialVersionUID = 172438760754744849L;

    // =================================================================================================================
    // Database table columns
    // -----------------------------------------------------------------------------------------------------------------
    @DatabaseField(columnName = "active")
    private String active;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "webid")
    private int webid;
    @DatabaseField(columnName = "updated")
    private Date updated;
    /**
     * Stored as a double; populatePicker treats any value at or below 1e-06 as having no price.
     */
    @DatabaseField(columnName = "cost")
    private double cost;
    @DatabaseField(columnName = "cost_is_fixed")
    private boolean cost_is_fixed;
    @DatabaseField(columnName = "currency")
    private String currency;
    @DatabaseField(columnName = "type")
    private String type;
    @DatabaseField(columnName = "unitm")
    private String unitm;

    // =================================================================================================================
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Default constructor
     */
    public ItemDb() {
        // Nothing to do
    }

    /**
     * Constructor with SDK record parameter
     * @param record -
     *            Item SDK object
     */
    public ItemDb(Item record) {
        super(record);

        // -----------------------------------------------------------------------------------------------------------------
        // Set database table columns
        // -----------------------------------------------------------------------------------------------------------------
        this.active = record.getActive();
        this.name = record.getName();
        this.id = record.getId();
        this.webid = record.getWebid();
        // The record's updated value is unwrapped with getDate(), so the record must carry a
        // non-null updated object or this line throws NullPointerException.
        this.updated = record.getUpdated().getDate();
        this.cost = record.getCost();
        this.cost_is_fixed = record.getCost_is_fixed();
        this.currency = record.getCurrency();
        this.type = record.getType();
        this.unitm = record.getUnitm();
    }

    // =================================================================================================================
    // Public interface
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean save() {
        boolean retval = false;

        DbHelper.getInstance();
        try {
            Dao<ItemDb, Integer> daoEntity = DaoManager.getInstance().getDao(ItemDb.class);
            // Rows are matched by webid only. The first match supplies the local id that update()
            // needs to rewrite that row instead of inserting a duplicate.
            List<ItemDb> recs = daoEntity.queryForEq("webid", this.webid);
            if (recs.size() == 0) {
                daoEntity.create(this);
            }
            else {
                ItemDb tmp = recs.get(0);
                id = tmp.id;
                daoEntity.update(this);
            }

            retval = true;
        }
        catch (SQLException e) {
            // The error is printed and swallowed, and save() returns false.
            e.printStackTrace();
        }

        return retval;
    }

    /**
     * Populate list from database to be used in picker Selecting: active items only Sorting: by item name
     * @return -
     *         ArrayList
     */
    public static ArrayList<ListRecord> populatePicker() {
        ArrayList<ListRecord> retList = new ArrayList<ListRecord>();

        // Here the DAO comes from DbHelper, while save() takes it from DaoManager.
        DbHelper dbHelper = DbHelper.getInstance();
        try {
            Dao<ItemDb, Integer> eDao = dbHelper.getDao(ItemDb.class);
            QueryBuilder<ItemDb, Integer> qb = eDao.queryBuilder();
            // Sorts by name ignoring case in SQLite, though the list is passed through
            // Util.sortList again before it is returned.
            qb.orderByRaw("name COLLATE NOCASE"); // Case insensitive ordering
            List<ItemDb> recs = eDao.query(qb.prepare());
            for (Iterator<ItemDb> i = recs.iterator(); i.hasNext();) {
                ItemDb item = i.next();
                // Active is a string column, so only the text "1" selects an item, and any other
                // value such as "0" or an empty string skips it. A row with a null active value
                // throws NullPointerException here.
                if (item.getActive().equalsIgnoreCase("1")) {

                    String strCost = "";

                    // The small threshold treats zero, negative and near-zero costs as unpriced,
                    // so those items show the bare name.
                    if (item.getCost() > 1e-06) {
                        // With a unit, the label is the name, " : ", the cost in the
                        // TICKET_PRICE_DECIMAL_PRECISION_FORMAT, then " / " and the unit; without
                        // a unit that last part is dropped. For a cost of 25 and unit "hr" the
                        // suffix ends in " / hr". A null unit throws NullPointerException here.
                        if (item.getUnitm().length() > 0)
                            strCost = String.format(" : " + AppConstants.TICKET_PRICE_DECIMAL_PRECISION_FORMAT + " / %s", item.getCost(), item.getUnitm());
                        else
                            strCost = String.format(" : " + AppConstants.TICKET_PRICE_DECIMAL_PRECISION_FORMAT, item.getCost());
                    }

                    // The list record is keyed by webid rather than the local id.
                    retList.add(new ListRecord(item.getWebid(), item.getName() + strCost));
                }
            }
        }
        catch (SQLException e) {
            // On an SQLException the method still sorts and returns the list. The list is then
            // empty, because getting the DAO or running the query fails before any row is read.
            e.printStackTrace();
        }

        Util.sortList(retList);
        return retList;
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

    /**
     * Returns the raw string that populatePicker compares with "1".
     */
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
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public boolean getCost_is_fixed() {
        return cost_is_fixed;
    }

    public void setCost_is_fixed(boolean cost_is_fixed) {
        this.cost_is_fixed = cost_is_fixed;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getUnitm() {
        return unitm;
    }

    public void setUnitm(String unitm) {
        this.unitm = unitm;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
