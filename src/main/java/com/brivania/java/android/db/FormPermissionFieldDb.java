/*
 * Maps one row of the formpermissionfield table, which holds the readonly, hidden and required
 * flags, a default value and a save_and_create string for one field of one form. An instance is
 * either built empty for ORMLite to fill from a query or copied from an SDK FormPermissionField
 * record. save() upserts it by the form_name and field_name pair: it inserts when no row has that
 * pair, and otherwise takes over the existing row's local id so the update rewrites that row. It
 * then saves custom fields through the base class.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.FormPermissionField;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Database Table: formpermissionfield
 */
@DatabaseTable(tableName = "formpermissionfield")
public class FormPermissionFieldDb extends EntityDb {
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
    @DatabaseField(columnName = "updated")
    private Date updated;
    /**
     * Local primary key. On create the database assigns it and ORMLite writes it back into this
     * field. On the update path save() replaces it with the matching row's id, so the value copied
     * from the SDK record does not decide which row is written.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "webid")
    private int webid;
    /**
     * Together with field_name this is the lookup key in save(); webid plays no part in matching
     * rows here.
     */
    @DatabaseField(columnName = "form_name")
    private String form_name;
    @DatabaseField(columnName = "field_name")
    private String field_name;
    @DatabaseField(columnName = "readonly")
    private boolean readonly;
    @DatabaseField(columnName = "hidden")
    private boolean hidden;
    @DatabaseField(columnName = "required")
    private boolean required;
    @DatabaseField(columnName = "default_value")
    private String default_value;
    @DatabaseField(columnName = "save_and_create")
    private String save_and_create;

    // =================================================================================================================
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Default constructor
     */
    public FormPermissionFieldDb() {
        // Nothing to do
    }

    /**
     * Constructor with SDK record parameter
     * @param record -
     *            FormPermissionField SDK object
     */
    public FormPermissionFieldDb(FormPermissionField record) {
        super(record);

        id = record.getId();
        webid = record.getWebid();
        form_name = record.getForm_name();
        field_name = record.getField_name();
        readonly = record.getReadonly();
        hidden = record.getHidden();
        required = record.getRequired();
        default_value = record.getDefault_value();
        save_and_create = record.getSave_and_create();
    }

    // =================================================================================================================
    // Public interface
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean save() {
        boolean retval = false;

        DbHelper.getInstance();
        try {
            Dao<FormPermissionFieldDb, Integer> daoEntity = DaoManager.getInstance().getDao(FormPermissionFieldDb.class);
            // Both columns must match. A row with the same form but another field, or the reverse,
            // is not found, and a new row is created.
            List<FormPermissionFieldDb> recs = daoEntity.queryBuilder().where().eq("form_name", this.form_name).and().eq("field_name", this.field_name).query();
            if (recs.size() == 0) {
                daoEntity.create(this);
            }
            else {
                // Only the first match is used, even if several rows share the pair. Copying its
                // id is what makes update() overwrite that row, since ORMLite updates by id: a
                // stored row with id 7 for the pair receives every column of this object, whatever
                // id this object carried before.
                FormPermissionFieldDb tmp = recs.get(0);
                id = tmp.id;
                daoEntity.update(this);
            }

            // Runs only when create or update returned without throwing, so custom fields are not
            // saved for a row that failed to be written.
            saveCustomFields();

            retval = true;
        }
        catch (SQLException e) {
            // The exception is printed and swallowed; callers learn of the failure only through
            // the false return.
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

    /**
     * On the update path save() overwrites any id set here with the id of the row that matches
     * form_name and field_name.
     */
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

    /**
     * The SDK constructor does not copy this column, so it is set only through setUpdated or when
     * ORMLite loads the row.
     */
    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getForm_name() {
        return form_name;
    }

    public void setForm_name(String form_name) {
        this.form_name = form_name;
    }

    public String getField_name() {
        return field_name;
    }

    public void setField_name(String field_name) {
        this.field_name = field_name;
    }

    public boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean getRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDefault_value() {
        return default_value;
    }

    public void setDefault_value(String default_value) {
        this.default_value = default_value;
    }

    public String getSave_and_create() {
        return save_and_create;
    }

    public void setSave_and_create(String save_and_create) {
        this.save_and_create = save_and_create;
    }

}
