/*
 * Stores the definition of one custom field as a local row. The constructor copies every attribute
 * from the record, and save upserts the row keyed on webid. Most attributes, including sizes,
 * flags and sequence values, are kept as strings exactly as received; only seq and userid are
 * ints. getTableNameFromPickListSource turns the pick_source value into a local table name, and
 * values outside its five known names pass through unchanged.
 */
package com.brivania.java.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.rwjsdk.CustField;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "custfield")
public class CustFieldDb extends EntityDb implements Serializable {

	private static final long serialVersionUID = -1550080330300085129L;

	@DatabaseField(generatedId = true, columnName="id")
    private int id;
	
	@DatabaseField(columnName = "webid")
    private int webid;
	
	@DatabaseField(columnName = "updated")
    private Date updated;
	
	@DatabaseField(columnName = "seq")
	private int seq;
	
	@DatabaseField(columnName = "active")
	private String active;
	
	@DatabaseField(columnName = "name")
	private String name;
	
	@DatabaseField(columnName = "userid")
	private int userid;
	
	@DatabaseField(columnName = "description")
	private String description;
	
	@DatabaseField(columnName = "association")
	private String association;
	
	@DatabaseField(columnName = "picker")
	private String picker;
	
	@DatabaseField(columnName = "title")
	private String title;

	@DatabaseField(columnName = "hint")
	private String hint;
	
	@DatabaseField(columnName = "size")
	private String size;
	
	@DatabaseField(columnName = "decpos")
	private String decpos;
	
	@DatabaseField(columnName = "maxlength")
	private String maxlength;
	
	@DatabaseField(columnName = "rows")
	private String rows;
	
	@DatabaseField(columnName = "valuelist")
	private String valuelist;
	
	@DatabaseField(columnName = "next_seq")
	private String next_seq;
	
	@DatabaseField(columnName = "required")
	private String required;
	
	@DatabaseField(columnName = "force_unique")
	private String force_unique;
	
	@DatabaseField(columnName = "defnow")
	private String defnow;
	
	@DatabaseField(columnName = "mover")
	private String mover;
	
	/**
	 * The Java field name and the column name differ, so queries must use "divider".
	 */
	@DatabaseField(columnName = "divider")
	private String divider_text;
	
	@DatabaseField(columnName = "hidden_data_entry")
	private String hidden_data_entry;
	
	@DatabaseField(columnName = "never_copy")
	private String never_copy;
	
	@DatabaseField(columnName = "pick_source")
	private String pick_source;
	
	@DatabaseField(columnName = "checked")
	private String checked;
	
	public CustFieldDb() {
	}

    public CustFieldDb(CustField record) {
    	super(record);
        this.active = record.getActive();
        this.name = record.getName();
        // The id taken from the record is provisional; save overwrites it with the local id of any
        // row that has the same webid.
        this.id = record.getId();
		this.webid = record.getWebid();
		this.association = record.getAssociation();
		this.decpos = record.getDecpos();
		this.defnow = record.getDefnow();
		this.description = record.getDescription();
		this.divider_text = record.getDivider_text();
		this.force_unique = record.getForce_unique();
		this.hidden_data_entry = record.getHidden_data_entry();
		this.hint = record.getHint();
		this.maxlength = record.getMaxlength();
		this.mover = record.getMover();
		this.never_copy = record.getNever_copy();
		this.next_seq = record.getNext_seq();
		this.picker = record.getPicker();
		this.required = record.getRequired();
		this.rows = record.getRows();
		this.seq = record.getSeq();
		this.size = record.getSize();
		this.title = record.getTitle();	
		this.userid = record.getUserid();
		this.valuelist = record.getValuelist();
		this.pick_source = record.getPick_source();
		this.checked = record.getChecked();
    }

    /**
     * Reads the DAO from DaoManager on each call, so the manager must be set up before any save.
     */
    @Override
    public boolean save() {
    	boolean retval = false;
        Dao<CustFieldDb, Integer> daoEntity;
        List<CustFieldDb> recs;
    	try {
        	daoEntity = DaoManager.getInstance().getDao(CustFieldDb.class);	        
	    	// Lookup is by webid. If webid 15 already exists under local id 4, this.id becomes 4
	    	// and update overwrites that row; with no match, create inserts one. If several rows
	    	// share a webid, only the first match is used.
	    	recs = daoEntity.queryForEq("webid", webid);
	        if (recs.size() == 0) {
	        	daoEntity.create(this);
	        } else {
	            CustFieldDb tmp = recs.get(0);
	            this.id = tmp.id;
	            daoEntity.update(this);
	        }
	        retval = true;
    	} 
        catch (SQLException e1) {
			// Only SQLException is caught, and it leaves the result false; other exceptions reach
			// the caller.
			e1.printStackTrace();
		}
	    return retval; 
    }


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

	/**
	 * Overrides a getter declared in a supertype, so the name is reachable through the base type
	 * as well.
	 */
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

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAssociation() {
		return association;
	}

	public void setAssociation(String association) {
		this.association = association;
	}

	public String getPicker() {
		return picker;
	}

	public void setPicker(String picker) {
		this.picker = picker;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDecpos() {
		return decpos;
	}

	public void setDecpos(String decpos) {
		this.decpos = decpos;
	}

	public String getMaxlength() {
		return maxlength;
	}

	public void setMaxlength(String maxlength) {
		this.maxlength = maxlength;
	}

	public String getRows() {
		return this.rows;
	}

	/**
	 * setRow, not setRows, is the setter for the rows field read by getRows; code looking for
	 * setRows will not find it.
	 */
	public void setRow(String rows) {
		this.rows = rows;
	}

	public String getValuelist() {
		return valuelist;
	}

	public void setValuelist(String valuelist) {
		this.valuelist = valuelist;
	}

	public String getNext_seq() {
		return next_seq;
	}

	public void setNext_seq(String next_seq) {
		this.next_seq = next_seq;
	}

	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	public String getForce_unique() {
		return force_unique;
	}

	public void setForce_unique(String force_unique) {
		this.force_unique = force_unique;
	}

	public String getDefnow() {
		return defnow;
	}

	public void setDefnow(String defnow) {
		this.defnow = defnow;
	}

	public String getMover() {
		return mover;
	}

	public void setMover(String mover) {
		this.mover = mover;
	}

	public String getDivider_text() {
		return divider_text;
	}

	public void setDivider_text(String divider_text) {
		this.divider_text = divider_text;
	}

	public String getHidden_data_entry() {
		return hidden_data_entry;
	}

	public void setHidden_data_entry(String hidden_data_entry) {
		this.hidden_data_entry = hidden_data_entry;
	}

	public String getNever_copy() {
		return never_copy;
	}

	public void setNever_copy(String never_copy) {
		this.never_copy = never_copy;
	}

	public Date getUpdated() {
		return this.updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public String getPick_source() {
		return pick_source;
	}
	
	// Maps a pick list source name to the name of its local table
	public String getTableNameFromPickListSource()
	{
		// pick_source must be non-null because isEmpty is called on it; an empty string is
		// returned as is.
		String result = pick_source;
		if(!pick_source.isEmpty())
		{
			// compareTo equal to zero means exact, case-sensitive equality. Example: "cost_center"
			// gives "costcenter" and "issue_stage" gives "IssueStage", while "Cost_Center" or
			// "customer" come back unchanged. The returned names differ in case style, so each
			// must match its table name as written.
			if(pick_source.compareTo("payroll_type") == 0)
				result = "payrolltype";
			else if(pick_source.compareTo("cost_center") == 0)
				result = "costcenter";
			else if(pick_source.compareTo("project_stage") == 0)
				result = "projectstage";	
			else if (pick_source.compareTo("booking_type") == 0)
				result = "bookingType";
			else if (pick_source.compareTo("issue_stage") == 0)
				result = "IssueStage";
		}
		return result;
	}

	/**
	 * Changing pick_source changes what getTableNameFromPickListSource returns, and setting it to
	 * null makes that method throw.
	 */
	public void setPick_source(String pick_source) {
		this.pick_source = pick_source;
	}

	public void setChecked(String checked) {
		this.checked = checked;
	}
	
	public String getChecked() {
		return checked;
	}
}
