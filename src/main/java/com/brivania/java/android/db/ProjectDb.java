/*
 * Stores projects in the local "project" table, with customer data, two include flags, three
 * filter strings and a currency. The constructor copies every field from an rwjsdk Project. save()
 * upserts on webid and then writes custom fields through saveCustomFields() from EntityDb.
 * notesRequiredOnTs() decides whether time-sheet notes are needed for a project given by webid by
 * combining an app setting with a custom-field query on the project's local id.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.AppSettings;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.Project;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "project")
public class ProjectDb extends EntityDb {
    private static final long serialVersionUID = 1L;
    /**
     * Integer flag, set from Project.getTa_include() through its setter in the constructor.
     */
    @DatabaseField(columnName = "ta_include")
    private int ta_include;
    /**
     * Integer flag, set from Project.getTe_include() through its setter in the constructor.
     */
    @DatabaseField(columnName = "te_include")
    private int te_include;
    @DatabaseField(columnName = "active")
    private String active;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "id", generatedId = true)
    private int    id;
    @DatabaseField(columnName = "webid")
    private int    webid;

    @DatabaseField(columnName = "updated")
    private Date updated;
    @DatabaseField(columnName = "customer_name")
    private String customer_name;

    @DatabaseField(columnName = "customerid")
    private int customerid;
    
    /**
     * The three filter strings are copied verbatim from the Project and are not parsed in this
     * class.
     */
    @DatabaseField(columnName = "timetype_filter")
    private String timetype_filter;
    
    @DatabaseField(columnName = "category_filter")
    private String category_filter;

    @DatabaseField(columnName = "payroll_type_filter")
    private String payroll_type_filter;

    @DatabaseField(columnName = "currency")
    private String currency;

    public ProjectDb () {
        super();
    }

    public ProjectDb(Project project) {
        super(project);
        active = project.getActive();
        name = project.getName();
        id = project.getId();
        webid = project.getWebid();
        // Like the other entity constructors, this needs a non-null updated value on the source
        // project, or it throws a NullPointerException.
        updated = project.getUpdated().getDate();
        setTe_include(project.getTe_include());
        setTa_include(project.getTa_include());
        customer_name = project.getCustomer_name();
        customerid = project.getCustomerid();
        timetype_filter = project.getTimetype_filter();
        category_filter = project.getCategory_filter();
        payroll_type_filter = project.getPayroll_type_filter();
        currency = project.getCurrency();
    }

    /**
     * @return record is saved succesfully
     */
    @Override
    public boolean save() {
        boolean retval;
        DbHelper dbHelper = DbHelper.getInstance();
        try {
            Dao<ProjectDb, Integer> daoEntity = DaoManager.getInstance().getDao(ProjectDb.class);
            // Same upsert as the other entity classes: no row with this webid means insert,
            // otherwise only the first match is reused.
            List<ProjectDb> recs = daoEntity.queryForEq("webid", this.webid); 
            if (recs.size() == 0) {
                daoEntity.create(this);
            }
            else {
                ProjectDb tmp = recs.get(0);
                // Takes over the stored row's primary key so that update() overwrites that row.
                this.id = tmp.id;
                daoEntity.update(this);
            }
            // Runs after the row has been created or updated, and inside the same try block, so
            // any SQLException it throws also makes save() return false.
            this.saveCustomFields();
            retval = true;
        }
        catch (SQLException e) {
            retval = false;
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Finds the local project by webid and casts the result to ProjectDb. It returns true only
     * when the app flag is on, the project exists, and the custom-field query on its local id
     * succeeds. Example: with the flag on and no local row, the method returns false without
     * querying custom fields.
     */
    public static boolean notesRequiredOnTs(int webid) {
        ProjectDb projectDb = (ProjectDb) DbHelper.getInstance().getRecordsWithWebId(ProjectDb.class, webid);
        String customField = "notes_required_on_ts";
        // && binds tighter than ?:, so the test is flag && projectDb != null. A null project
        // short-circuits to false before getId() is called.
        return (
            (AppSettings.getBoolFlag("pm_require_notes_on_ts")
             && (projectDb != null) 
             ?  customFieldQuery(customField, projectDb.getId())
             :  false
            )
           );
    }

    /**
     * Passes straight through to DbHelper. projectId is the local id, which is what
     * notesRequiredOnTs passes, not the webid.
     */
    public static boolean customFieldQuery(String customFieldName, int projectId) {
        return DbHelper.getInstance().customFieldQueryOnProject(customFieldName, projectId);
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
     * @return the te_include flag
     */
    public int getTe_include() {
        return te_include;
    }

    /**
     * @param te_include the te_include flag to set
     */
    public void setTe_include(int te_include) {
        this.te_include = te_include;
    }

    /**
     * @return the ta_include flag
     */
    public int getTa_include() {
        return ta_include;
    }

    /**
     * @param ta_include the ta_include to set
     */
    public void setTa_include(int ta_include) {
        this.ta_include = ta_include;
    }

	public int getCustomerid() {
		return customerid;
	}

	public void setCustomerid(int customerid) {
		this.customerid = customerid;
	}

	public String getTimetype_filter() {
		return timetype_filter;
	}

	public void setTimetype_filter(String timetype_filter) {
		this.timetype_filter = timetype_filter;
	}
	
	public String getCategory_filter()
	{
		return category_filter;
	}
	
	public void setCategory_filter(String newVal)
	{
		category_filter = newVal;
	}

	public String getPayroll_type_filter()
	{
		return payroll_type_filter;
	}
	
	public void setPayroll_type_filter(String newVal)
	{
		payroll_type_filter = newVal;
	}

	public String getCustomer_name() {
		return customer_name;
	}

	public void setCustomer_name(String customer_name) {
		this.customer_name = customer_name;
	}
	
	public String getCurrency()
	{
		return currency;
	}
	
	public void setCurrency(String currency)
	{
		this.currency = currency;
	}
}
