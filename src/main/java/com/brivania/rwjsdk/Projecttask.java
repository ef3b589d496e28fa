/*
 * Holds one project task record read from the feed and builds the field list requested for it. Two
 * date fields are registered in initExternalHandlers under DateEntity, and the matching fields are
 * typed DateEntity rather than text. Flag fields arrive as text and become booleans, while numeric
 * ones go through Integer.parseInt. Both clause builders ask the database helper for an optional
 * custom field named by a switch, and they add it only when one is found.
 */
package com.brivania.rwjsdk;

import com.brivania.java.android.db.CustFieldDb;
import com.brivania.java.android.db.DbHelper;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class handles <project_task> node from the feed.
 * 
 */
public class Projecttask extends Entity 
{
	protected void initExternalHandlers(){
		// Keys are the element names of the two date fields below; the value names their type,
		// DateEntity.
		externalHandlers.put("calculated_starts", "DateEntity");
		externalHandlers.put("calculated_finishes", "DateEntity");
	}
	public Projecttask(XmlPullParser xpp, OAParser parser)
	{
		super(xpp ,parser);
		
	}
	public Projecttask ()
	{
		
	}
    private String name;
    private int projectid;
    private int default_category;
    private String timetype_filter;
    private String id_number;
    private boolean all_can_assign;
    private boolean closed;
    private boolean is_a_phase;
    private DateEntity calculated_starts;
    private DateEntity calculated_finishes;
    
    public String getName() {
      return this.name;
    }
    public void setName(String value) {
      this.name= value;
      
    }
    public int getProjectid() {
        return this.projectid;
      }
    public void setProjectid(int value) {
        this.projectid= value;
      
    }
    public void setProjectid(String value) {
        // Integer.parseInt throws NumberFormatException on null, empty or non-numeric text.
        this.projectid= Integer.parseInt(value);
      
    }
    public int getDefault_category() {
        return this.default_category;
      }
    public void setDefault_category(int value) {
        this.default_category= value;
      
    }
    public void setDefault_category(String value) {
        this.default_category= Integer.parseInt(value);
      
    }
    public String getTimetype_filter() {
        return this.timetype_filter;
      }
    public void setTimetype_filter(String value) {
        this.timetype_filter= value;
      
    }
    public String getId_number() {
        return this.id_number;
      }
    public void setId_number(String value) {
        this.id_number= value;
      
    }
    public boolean isAll_can_assign() {
        return this.all_can_assign;
      }
    public void setAll_can_assign(boolean value) {
        this.all_can_assign= value;
      
    }
    public void setAll_can_assign(String value) {
        // Only the exact text "1" gives true; "0", "true" or "" all give false, and a null value
        // throws NullPointerException.
        this.all_can_assign= value.equals("1")?true:false;
      
    }
    public boolean isClosed() {
        return this.closed;
      }
    public void setClosed(boolean value) {
        this.closed= value;
      
    }
    public void setClosed(String value) {
        // Same rule as setAll_can_assign: only "1" is true.
        this.closed= value.equals("1")?true:false;
      
    }
    public boolean isIs_a_phase() {
        return this.is_a_phase;
      }
    public void setIs_a_phase(boolean value) {
        this.is_a_phase= value;
      
    }
    public void setIs_a_phase(String value) {
        this.is_a_phase = value.equals("1")?true:false;
      
    }
    public DateEntity getCalculated_starts() {
        return this.calculated_starts;
      }
    public void setCalculated_starts(DateEntity value) {
        this.calculated_starts= value;
      
    }
    public DateEntity getCalculated_finishes() {
        return this.calculated_finishes;
      }
    public void setCalculated_finishes(DateEntity value) {
        this.calculated_finishes= value;
      
    }
    
    
	public String returnClausePTAssigment()
	{
		// The switch names the custom field to request; a field named phase_code becomes the tag
		// phase_code__c.
		CustFieldDb cf= DbHelper.getInstance().getCustomFieldFromSwitch("ta_custom_field_for_intersect_project_task_period");
		//handle case where field is not here. FIELD SWITCH IS NOT SET.-------------------
		String customFieldTag= (cf!=null) ? cf.getName()+"__c":"";
		// Same order as returnClause; the two lists must change together.
		String retval= createXmlTypeName("id");
		retval+= createXmlTypeName("projectid");
		retval+= createXmlTypeName("id_number");
		retval+= createXmlTypeName("name");
		retval+= createXmlTypeName("updated");
		retval+= createXmlTypeName("closed");
		retval+= createXmlTypeName("timetype_filter");
		retval+= createXmlTypeName("default_category");
		retval+= createXmlTypeName("all_can_assign");
		retval+= createXmlTypeName("is_a_phase");
		
		// The date fields are requested under the same element names that initExternalHandlers
		// registers.
		retval+= createXmlTypeName("calculated_starts");
		retval+= createXmlTypeName("calculated_finishes");
		
		// Skipped when no custom field was found, so the clause then holds only the fixed fields.
		if (!customFieldTag.isEmpty()) retval+= createXmlTypeName(customFieldTag);
		
		return retval;
	}
	
	public String returnClause()
    {
		//handle case where field is not here. FIELD IS NOT IN PROJECT TASK-------------------
		CustFieldDb cf= DbHelper.getInstance().getCustomFieldFromSwitch("ta_custom_field_for_intersect_project_task_period");
		// The String.format call only passes its argument through; with cf null it adds an empty
		// string, so </_Return> directly follows <calculated_finishes/>.
		String retval="<_Return>"
		    + "<id/>"
		    + "<projectid/>"
		    + "<id_number/>"
		    + "<name/>"
		    + "<updated/>"
		    + "<closed/>"
		    + "<timetype_filter/>"
		    + "<default_category/>"
		    + "<all_can_assign/>"
		    + "<is_a_phase/>"
		    + "<calculated_starts/>"
		    + "<calculated_finishes/>"
		    + String.format("%s",(cf!=null) ? "<"+cf.getName()+"__c/>" : "")
		    + "</_Return>";
		
		return retval;
    }
}
