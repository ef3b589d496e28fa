/*
 * Stores project tasks in the local "projecttask" table: name, project link, category, flags,
 * time-type filter and calculated start and finish dates. The constructor copies an rwjsdk
 * Projecttask and unwraps its DateEntity values into plain Dates. save() upserts on webid and then
 * writes custom fields inherited from EntityDb.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.DateEntity;
import com.brivania.rwjsdk.Projecttask;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "projecttask")
public class ProjecttaskDb extends EntityDb {
    private static final long serialVersionUID = 1L;
    @DatabaseField(columnName = "name")
    private String   name;
    /**
     * Database-generated local key. save() overwrites it with the id of any stored row that has
     * the same webid.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int      id;
    /**
     * Match key for save() when choosing between insert and update.
     */
    @DatabaseField(columnName = "webid")
    private int      webid;
    @DatabaseField(columnName = "updated")
    private Date     updated;
    @DatabaseField(columnName = "all_can_assign")
    private boolean   all_can_assign;
    @DatabaseField(columnName = "closed")
    private boolean   closed;
    @DatabaseField(columnName = "default_category")
    private int      default_category;
    @DatabaseField(columnName = "id_number")
    private String   id_number;
    @DatabaseField(columnName = "is_a_phase")
    private boolean   is_a_phase;
    /**
     * Copied as given from the source task's getProjectid().
     */
    @DatabaseField(columnName = "projectid")
    private int      projectid;
    @DatabaseField(columnName = "timetype_filter")
    private String     timetype_filter;
    /**
     * Null when the source task has no calculated start.
     */
    @DatabaseField(columnName = "calculated_starts")
    private Date     calculated_starts;
    /**
     * Null when the source task has no calculated finish.
     */
    @DatabaseField(columnName = "calculated_finishes")
    private Date     calculated_finishes;

    public ProjecttaskDb () {
        super();
    }

    public ProjecttaskDb(Projecttask projecttask) {
        super(projecttask);
        // Reused for both calculated dates so each one can be null-checked before it is unwrapped.
        DateEntity dateEntity;
        name = projecttask.getName();
        id = projecttask.getId();
        webid = projecttask.getWebid();
        // updated is unwrapped with no null check, so the source must supply it or this
        // constructor throws a NullPointerException.
        updated = projecttask.getUpdated().getDate();
        all_can_assign = projecttask.isAll_can_assign();
        closed = projecttask.isClosed();
        default_category = projecttask.getDefault_category();
        id_number = projecttask.getId_number();
        is_a_phase = projecttask.isIs_a_phase();
        projectid = projecttask.getProjectid();
        timetype_filter = projecttask.getTimetype_filter();
        dateEntity = projecttask.getCalculated_starts();
        // A missing calculated start is stored as a null column instead of throwing. The finish
        // date below follows the same rule.
        this.calculated_starts = dateEntity != null ? dateEntity.getDate() : null;
        dateEntity = projecttask.getCalculated_finishes();
        this.calculated_finishes = dateEntity != null ? dateEntity.getDate() : null;
    }

    /**
     * @return record is saved succesfully
     */
    @Override
    public boolean save() {
        boolean retval;
        DbHelper dbHelper = DbHelper.getInstance();
        try {
            Dao<ProjecttaskDb, Integer> daoEntity = DaoManager.getInstance().getDao(ProjecttaskDb.class);
            // No match inserts a new row. With several matches, only the first is reused.
            List<ProjecttaskDb> recs = daoEntity.queryForEq("webid", this.webid); 
            if (recs.size() == 0) {
                daoEntity.create(this);
            }
            else {
                ProjecttaskDb tmp = recs.get(0);
                // Copying the stored key makes update() overwrite the existing row for this webid.
                this.id = tmp.id;
                daoEntity.update(this);
            }
            // Runs after the row write inside the same try block, so a SQLException it throws also
            // makes save() return false.
            this.saveCustomFields();
            retval = true;
        }
        catch (SQLException e) {
            // Errors are printed and reported as false, not rethrown.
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
     * @return the projectid
     */
    public int getProjectid() {
        return projectid;
    }

    /**
     * @param projectid the projectid to set
     */
    public void setProjectid(int projectid) {
        this.projectid = projectid;
    }

    /**
     * @return the default_category
     */
    public int getDefault_category() {
        return default_category;
    }

    /**
     * @param default_category the default_category to set
     */
    public void setDefault_category(int default_category) {
        this.default_category = default_category;
    }

    /**
     * @return the timetype_filter
     */
    public String getTimetype_filter() {
        return timetype_filter;
    }

    /**
     * @param timetype_filter the timetype_filter to set
     */
    public void setTimetype_filter(String timetype_filter) {
        this.timetype_filter = timetype_filter;
    }

    /**
     * @return the id_number
     */
    public String getId_number() {
        return id_number;
    }

    /**
     * @param id_number the id_number to set
     */
    public void setId_number(String id_number) {
        this.id_number = id_number;
    }

    /**
     * @return the all_can_assign
     */
    public boolean isAll_can_assign() {
        return all_can_assign;
    }

    /**
     * @param all_can_assign the all_can_assign to set
     */
    public void setAll_can_assign(boolean all_can_assign) {
        this.all_can_assign = all_can_assign;
    }

    /**
     * @return the closed
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * @param closed the closed to set
     */
    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * @return the is_a_phase
     */
    public boolean isIs_a_phase() {
        return is_a_phase;
    }

    /**
     * @param is_a_phase the is_a_phase to set
     */
    public void setIs_a_phase(boolean is_a_phase) {
        this.is_a_phase = is_a_phase;
    }

    /**
     * @return the calculated_starts
     */
    public Date getCalculated_starts() {
        // Can return null when the source task had no calculated start.
        return calculated_starts;
    }

    /**
     * @param calculated_starts the calculated_starts to set
     */
    public void setCalculated_starts(Date calculated_starts) {
        this.calculated_starts = calculated_starts;
    }

    /**
     * @return the calculated_finishes
     */
    public Date getCalculated_finishes() {
        // Can return null when the source task had no calculated finish.
        return calculated_finishes;
    }

    /**
     * @param calculated_finishes the calculated_finishes to set
     */
    public void setCalculated_finishes(Date calculated_finishes) {
        this.calculated_finishes = calculated_finishes;
    }



}
