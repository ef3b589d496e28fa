/*
 * Reads one picklist element from the feed into an id, a label and an active flag. The constructor
 * walks the parser itself. It records the element's name as the list name, then calls the matching
 * set<Name>(String) method by reflection for each child element, passing that child's text.
 * isValidList checks a name against a fixed set, and getReturnClauseForAssocTable gives the same
 * field list for any table.
 */
package com.brivania.rwjsdk;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Register extends Entity
{
    private String listName;
    private int listid;
    private String picklistLabel;
    private String active;
    /**
     * isValidList matches these exactly and case-sensitively, so customer is not accepted where
     * Customer is.
     */
    private static final String[] validListNames = { "Category","Agreement","BookingType","Contact", "Costcenter", "Customer" ,
            "Customerpo","Department","Item", "Project", "Payrolltype", "Projectstage", "Projecttask_type", "Category_1",
            "Category_2", "Category_3", "Category_4", "Category_5" , "Timetype", "User", "Vendor" };

    public static boolean isValidList(String listName)
    {
        return Arrays.asList(validListNames).contains(listName);
    }
    public static String getReturnClauseForAssocTable(String tableName)
    {
        // tableName is not used, so every table gets this same clause.
        return "<_Return><id/><picklist_label/><active/></_Return>";
    }

    protected void initEntities()
    {
        active = "1";
    }
    public Register(XmlPullParser xpp, OAParser parser)
    {
    	// Calls init rather than the parser-taking base constructor, so all parsing happens in the
    	// loop below.
    	init();
        Class<?>[] string_param = new Class[1];
        try
        {
            // The parser must sit on the list's start tag here; a name such as Customer is stored
            // as customer.
            setListName(xpp.getName());
            int eventType;
            eventType= xpp.getEventType();
            String tag= "";
            String value = "";
            int has_any_value= 0;
            //parse all children's horizontal feed.
            while(
                    !(eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase(getListName()))
                   && eventType != XmlPullParser.END_DOCUMENT
                   )
            {
                // Skips the list's own start tag; case is ignored when matching it, as in the loop
                // test.
                if ((eventType == XmlPullParser.START_TAG) && (xpp.getName().equalsIgnoreCase(getListName())))
                {
                    eventType = xpp.next();
                    continue;
                } else
                if (eventType == XmlPullParser.START_TAG)
                {
                    tag= xpp.getName();
                } else
                if (eventType == XmlPullParser.TEXT)
                {
                    // Only the latest text is kept; an empty child like <active/> produces no text
                    // event, so its setter receives an empty string.
                    value = xpp.getText();
                }


                    // Fires on the closing tag of the child opened last, and matches its name
                    // case-sensitively.
                    if (eventType == XmlPullParser.END_TAG && xpp.getName().equals(tag) && has_any_value == 0)
                    {
                    //Now call set method.

                    try
                    {
                        //Grab the first character, make it upper case.
                        tag= tag.substring(0,1).toUpperCase()+tag.substring(1);
                        string_param[0] = String.class;
                        // A child named picklist_label becomes setPicklist_label, and id becomes
                        // setId, which parses the text into listid.
                        Method method= getClass().getMethod("set"+tag, string_param  );
                        Object[] arglist = new Object[1];

                    	arglist[0] = value;
                        method.invoke(this ,arglist);
                    }
                    catch (NoSuchMethodException ex)
                    {
                        // Tags with no public String setter are logged and skipped, and parsing
                        // goes on.
                        Log.d(getLogTAG(),"Method either doesn't exist or is not public: " + ex.toString());
                    }
                    catch (InvocationTargetException ex)
                    {
                        // Errors thrown inside a setter, such as a NumberFormatException from
                        // setListid, arrive wrapped here and are logged.
                        Log.d(getLogTAG(),"Method could not be executed: " + ex.toString());
                    }
                    catch (IllegalAccessException ex)
                    {
                        Log.d(getLogTAG(),"Access exception: " + ex.toString());
                    }
                    value= tag= "";
                }//end if.
                eventType= xpp.next();
            }
            return;
        } catch (XmlPullParserException e)
        {
            // A parse error ends construction early and keeps the fields already read.
            Log.d(getLogTAG(), e.getMessage());
            return;
        } catch (IOException k)
        {
            return;
        }

    }

    protected void initExternalHandlers()
    {

    }

    public String getListName()
    {
        return listName;
    }

    public void setListName(String listName)
    {
         // Lowercases only the first character; an empty name throws
         // StringIndexOutOfBoundsException.
         this.listName = listName.substring(0, 1).toLowerCase() + listName.substring(1);
    }

    public int getListid()
    {
        return listid;
    }

    public void setListid(String listid)
    {
        this.listid = Integer.parseInt(listid);
    }

    public String getPicklist_label()
    {
        return this.picklistLabel;
    }

    public void setPicklist_label(String value)
    {
        this.picklistLabel= value;
    }

    public void setId(String value)
    {
        setListid(value);
    }

    public String getActive()
    {
        return active;
    }

    public void setActive(String value)
    {
        this.active = value;    
    }
}
