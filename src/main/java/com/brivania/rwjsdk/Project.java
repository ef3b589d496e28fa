/*
 * Holds one project record and builds the list of fields to request for it. The int fields have
 * both int and String setters, and the String forms parse text with Integer.parseInt. returnClause
 * writes the field list as empty XML elements inside <_Return>. returnClausePTAssigment builds the
 * same names, in the same order, through createXmlTypeName. Both read AppSettings on every call,
 * so a changed flag shows up in the next clause without rebuilding the object.
 */
package com.brivania.rwjsdk;

import com.brivania.java.android.core.AppSettings;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class handles <project> node from the feed.
 * 
 */
public class Project extends Entity {

	/**
	 * Adds no entries, unlike the project task class, which registers its two date fields here.
	 */
	protected void initExternalHandlers() {

	}

	public Project(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}

	public Project() {

	}

    private String name;
    private String active;
    private int te_include;
    private int ta_include;
    private int customerid;
    private String timetype_filter;

    private String category_filter;

    private String payroll_type_filter;

    private String customer_name;

    private String currency;


    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;

    }

    public String getActive() {
        return this.active;
    }

    public void setActive(String value) {
        this.active = value;

    }

    public int getTe_include() {
        return this.te_include;
    }

    public void setTe_include(int value) {
        this.te_include = value;

    }

    public void setTe_include(String value) {
        // Throws NumberFormatException for null, empty or non-numeric text, and the field then
        // keeps its old value.
        this.te_include = Integer.parseInt(value);

    }

    public int getTa_include() {
        return this.ta_include;
    }

    public void setTa_include(int value) {
        this.ta_include = value;

    }

    public void setTa_include(String value) {
        this.ta_include = Integer.parseInt(value);

    }

    public int getCustomerid() {
        return this.customerid;
    }

    public void setCustomerid(int value) {
        this.customerid = value;

    }

    public void setCustomerid(String value) {
        this.customerid = Integer.parseInt(value);

    }

    public String getTimetype_filter() {
        return this.timetype_filter;
    }

    public void setTimetype_filter(String value) {
        this.timetype_filter = value;

    }

    public String getCategory_filter() {
        return this.category_filter;
    }

    public void setCategory_filter(String value) {
        this.category_filter = value;

    }

    public String getPayroll_type_filter() {
        return this.payroll_type_filter;
    }

    public void setPayroll_type_filter(String value) {
        this.payroll_type_filter = value;

    }

    public String getCustomer_name() {
        return this.customer_name;
    }

    public void setCustomer_name(String value) {
        this.customer_name = value;

    }

	public String returnClausePTAssigment() {
		// Each flag holds the base name of a custom field; a null or empty value means no extra
		// field is requested.
		String allow_exp= AppSettings.getFlagValue("te_project_custom_field_for_expenses");
		String allow_time= AppSettings.getFlagValue("ta_project_custom_field_for_timesheets");

		// The order here matches returnClause, so both ask for the same fields; keep the two lists
		// in step when adding one.
		String retval = createXmlTypeName("id");
		retval += createXmlTypeName("name");
		retval += createXmlTypeName("active");
		retval += createXmlTypeName("timetype_filter");
		retval += createXmlTypeName("category_filter");
		retval += createXmlTypeName("payroll_type_filter");
		retval += createXmlTypeName("customer_name");
		retval += createXmlTypeName("updated");
		retval += createXmlTypeName("ta_include");
		retval += createXmlTypeName("te_include");
		retval += createXmlTypeName("customerid");
		retval += createXmlTypeName("currency");

        // Custom fields carry the __c suffix, so notes_required_on_ts__c is requested only while
        // this boolean flag is on.
        if (AppSettings.getBoolFlag("pm_require_notes_on_ts")) {
			retval += createXmlTypeName("notes_required_on_ts__c");
		}

        // A flag value of billable, for example, adds the custom field billable__c.
        if (allow_exp != null && allow_exp.length() > 0)
			retval += createXmlTypeName(allow_exp + "__c");

        if (allow_time != null && allow_time.length() > 0)
			retval += createXmlTypeName(allow_time + "__c");

        return retval;
	}

    @Override
    public String returnClause() {
		String allow_exp= AppSettings.getFlagValue("te_project_custom_field_for_expenses");
		String allow_time= AppSettings.getFlagValue("ta_project_custom_field_for_timesheets");

		// The fixed part of the reply list; id and updated are requested even though no field of
		// that name is declared in this class.
		String retval = "<_Return><id/><name/><active/><timetype_filter/><category_filter/><payroll_type_filter/><customer_name/><updated/><ta_include/><te_include/><customerid/><currency/>";
		if (AppSettings.getBoolFlag("pm_require_notes_on_ts")) {
			// Formats to <notes_required_on_ts__c/>.
			retval+= String.format("<%s__c/>","notes_required_on_ts");
		}

        if (allow_exp != null && allow_exp.length() > 0)
			retval += String.format("<%s__c/>", allow_exp);

        if (allow_time != null && allow_time.length() > 0)
			retval += String.format("<%s__c/>", allow_time);

        // The closing tag goes last, after every optional custom field, so any added elements sit
        // inside <_Return>.
        retval += "</_Return>";
		return retval;
	}

	public String getCurrency() {
	      return this.currency;
	   }
    public void setCurrency(String value) {
    	  this.currency= value;
    }

}
