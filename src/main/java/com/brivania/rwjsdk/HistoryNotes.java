/*
 * Holds one history note of a parent record, filled from XML through String setters or copied from
 * a HistoryNotesDb record.
 */
package com.brivania.rwjsdk;

import com.brivania.java.android.db.HistoryNotesDb;

import org.xmlpull.v1.XmlPullParser;

public class HistoryNotes extends Entity
{
    @Override
    protected void initExternalHandlers()
    {

    }

    public HistoryNotes(XmlPullParser xpp, OAParser parser)
    {
        super(xpp,parser);
    }

    /**
     * A void method, not a constructor: it copies id, webid and the five note fields from the
     * record onto an instance that already exists.
     */
    public void HistoryNotes(HistoryNotesDb source)
    {
        this.id = source.getId();

        this.webid = source.getWebid();
        this.parentid = source.getParentid();
        this.type = source.getType(); 
        this.date = source.getDate();
        this.action = source.getAction();
        this.notes = source.getNotes();
    }

    // variables
    private int parentid;

    private String type;

    /**
     * Kept as a plain string; date is not registered in initExternalHandlers, so the parser passes
     * its text to setDate(String) instead of building a DateEntity.
     */
    private String date;

    private String action;

    private String notes;

    public int getParentid()
    {
        return parentid;
    }

    public void setParentid(String parentid)
    {
        this.parentid = Integer.parseInt(parentid);
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }
}
