/*
 * Holds an expense policy parsed from XML through set<Tag>(String) setters; its fields are
 * private, so Entity.xml() leaves them out.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class ExpensePolicy extends Entity
{
    public ExpensePolicy(XmlPullParser xpp, OAParser parser)
    {
        super(xpp, parser);
    }

    @Override
    protected void initExternalHandlers()
    {

    }

    private boolean all_items_allowed;

    private int projectid;

    private String description;

    public boolean isAll_items_allowed() 
    {
        return all_items_allowed;
    }

    public void setAll_items_allowed(String all_items_allowed)
    {
        // True only for exactly "1"; "0", "true" or an empty value give false.
        this.all_items_allowed = all_items_allowed.compareTo("1") == 0;
    }

    public int getProjectid()
    {
        return projectid;
    }

    public void setProjectid(String projectid)
    {
        // Integer.valueOf is unboxed into the int; non-numeric text throws NumberFormatException.
        this.projectid = Integer.valueOf(projectid);
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
