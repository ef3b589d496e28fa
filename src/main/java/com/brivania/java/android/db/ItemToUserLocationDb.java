/*
 * Maps one row of the ItemToUserLocation table, linking an item id to a user location id and a tax
 * location id. Instances are built empty for ORMLite or copied from an SDK ItemToUserLocation
 * record. save() upserts them by webid, reusing the local id of any existing row so the update
 * rewrites it instead of adding a duplicate.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.ItemToUserLocation;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Database Table: ItemToUserLocation
 */

@DatabaseTable(tableName = "ItemToUserLocation")
public class ItemToUserLocationDb extends EntityDb {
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
    @DatabaseField(columnName = "itemid")
    private int itemid;
    /**
     * The link ids are plain ints with no foreign-key declaration, so the database does not check
     * them against other tables.
     */
    @DatabaseField(columnName = "tax_locationid")
    private int tax_locationid;
    /**
     * Not copied by the SDK constructor; it is set only through setUpdated or when ORMLite loads
     * the row.
     */
    @DatabaseField(columnName = "updated")
    private Date updated;
    @DatabaseField(columnName = "user_locationid")
    private int user_locationid;

    /**
     * Local primary key generated by the database on create. save() overwrites it on the update
     * path with the id of the row matched by webid.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "webid")
    private int webid;

    // =================================================================================================================
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Default constructor
     */
    public ItemToUserLocationDb() {
        // Nothing to do
    }

    /**
     * Constructor with SDK record parameter
     * @param record -
     *            ItemToUserLocation SDK object
     */
    public ItemToUserLocationDb(ItemToUserLocation record) {
        super(record);

        // -----------------------------------------------------------------------------------------------------------------
        // Set database table columns
        // -----------------------------------------------------------------------------------------------------------------
        id = record.getId();
        webid = record.getWebid();
        // These setters only assign, so the calls behave like the direct assignments above.
        setItemid(record.getItemid());
        setUser_locationid(record.getUser_locationid());
        setTax_locationid(record.getTax_locationid());

    }

    // =================================================================================================================
    // Public interface
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean save() {
        boolean retval = false;

        DbHelper.getInstance();
        try {
            Dao<ItemToUserLocationDb, Integer> daoEntity = DaoManager.getInstance().getDao(ItemToUserLocationDb.class);
            // Only webid decides whether the row already exists. Two objects with the same webid
            // but different link ids end up as one row holding the last saved values.
            List<ItemToUserLocationDb> recs = daoEntity.queryForEq("webid", this.webid);
            if (recs.size() == 0) {
                daoEntity.create(this);
            }
            else {
                // When several rows share the webid, only the first is reused and the others are
                // left as they are.
                ItemToUserLocationDb tmp = recs.get(0);
                id = tmp.id;
                daoEntity.update(this);
            }

            // Reached only when create or update completed without throwing.
            retval = true;
        }
        catch (SQLException e) {
            // The failure is printed and save() returns false; nothing is rethrown.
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

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public int getItemid() {
        return itemid;
    }

    public void setItemid(int itemid) {
        this.itemid = itemid;
    }

    public int getUser_locationid() {
        return user_locationid;
    }

    public void setUser_locationid(int user_locationid) {
        this.user_locationid = user_locationid;
    }

    public int getTax_locationid() {
        return tax_locationid;
    }

    public void setTax_locationid(int tax_locationid) {
        this.tax_locationid = tax_locationid;
    }

}
