/*
 * Stores project-task assignments in the local "projecttaskassign" table: the projecttaskid link
 * and two closed flags kept as ints. The constructor copies id, webid, projecttaskid and both
 * flags from an rwjsdk Projecttaskassign. save() upserts on webid, inserting a row for an unknown
 * webid and otherwise reusing the stored row's local id for an update.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.Projecttaskassign;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "projecttaskassign")
public class ProjecttaskassignDb extends EntityDb {
    private static final long serialVersionUID = 1L;
    
    @DatabaseField(columnName = "updated")
    private Date updated;
    /**
     * Database-generated local key. The value copied in the constructor is replaced in save() when
     * a row with the same webid already exists.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    /**
     * Match key for save(): rows with this webid are treated as the same assignment.
     */
    @DatabaseField(columnName = "webid")
    private int webid;

    /**
     * Written by setProject_taskid() and read by getProjecttaskid().
     */
    @DatabaseField(columnName = "projecttaskid")
    private int projecttaskid;

    /**
     * Kept as an int, as returned by the source object's getter, not as a boolean.
     */
    @DatabaseField(columnName = "closed_for_timesheet")
    private int closed_for_timesheet;

    /**
     * Kept as an int, as returned by the source object's getter, not as a boolean.
     */
    @DatabaseField(columnName = "closed_for_envelope")
    private int closed_for_envelope;

    public ProjecttaskassignDb () {
        super();
    }

    public ProjecttaskassignDb(Projecttaskassign projecttaskassignment) {
        super(projecttaskassignment);
        id = projecttaskassignment.getId();
        webid = projecttaskassignment.getWebid();
        projecttaskid = projecttaskassignment.getProjecttaskid();
        closed_for_timesheet = projecttaskassignment.getClosed_for_timesheet();
        closed_for_envelope = projecttaskassignment.getClosed_for_envelope();
    }

    /**
     * @return record is saved succesfully
     */
    @Override
    public boolean save() {
        boolean retval;
        DbHelper dbHelper = DbHelper.getInstance();
        try {
            Dao<ProjecttaskassignDb, Integer> daoEntity = DaoManager.getInstance().getDao(ProjecttaskassignDb.class);
            // An empty result means a new assignment. If duplicates exist, only the first is
            // reused.
            List<ProjecttaskassignDb> recs = daoEntity.queryForEq("webid", this.webid); 
            if (recs.size() == 0) {
                daoEntity.create(this);
            }
            else {
                ProjecttaskassignDb tmp = recs.get(0);
                // Takes the stored row's key so that update() overwrites that row instead of
                // inserting another.
                this.id = tmp.id;
                daoEntity.update(this);
            }
            retval = true;
        }
        catch (SQLException e) {
            // SQL errors are printed and turned into a false result.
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
     * @return the projecttaskid
     */
    public int getProjecttaskid() {
        return projecttaskid;
    }

    /**
     * @param projecttaskid the projecttaskid to set
     */
    public void setProject_taskid(int projecttaskid) {
        this.projecttaskid = projecttaskid;
    }

    /**
     * @return the closed_for_timesheet
     */
    public int getClosed_for_timesheet() {
        return closed_for_timesheet;
    }

    /**
     * @param closed_for_timesheet the closed_for_timesheet to set
     */
    public void setClosed_for_timesheet(int closed_for_timesheet) {
        this.closed_for_timesheet = closed_for_timesheet;
    }

    /**
     * @return the closed_for_envelope
     */
    public int getClosed_for_envelope() {
        return closed_for_envelope;
    }

    /**
     * @param closed_for_envelope the closed_for_envelope to set
     */
    public void setClosed_for_envelope(int closed_for_envelope) {
        this.closed_for_envelope = closed_for_envelope;
    }

}
