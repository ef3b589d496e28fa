package com.brivania.rwjsdk;

import android.util.Log;

import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.TaskDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.db.TimesheetDb;
import com.brivania.java.android.form.CustomFieldHelper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents an Entity in the Realworld OpenAir API. 
 * <p> 
 * Entities in the realworld API typically have id and updated
 * columns. Many have and are their own table. These are first-level entities.
 * Sometimes entities exist for collection data and may not have their own
 * tables or may have special characteristics. Searchable columns typically
 * relate to first level entities. Some first level Entities are associated
 * with one-and-only-one other Entity (Second-Level entities) and exist under
 * that entity for many actions but they may be treated as first level for
 * some
 * actions (like a read all).
 * 
 * </p>
 * <p>
 * Data entities are structured by extending Entity or EntityTransaction. In
 * addition, any API controller or REST-like URL would need a wrapper class.
 * </p>
 *
 */

abstract public class Entity
{

    // Maps tag names to the entity classes that parse them
    protected Hashtable<String, Object> externalHandlers;
    /**
     * API Entity ID
     */
    protected int id;
     /**
     * Website Entity ID
     */
     public int webid;
     /**
     * For DAL it is currently storing the last updated date of the data.
     */
    protected DateEntity updated;
    
    // Entity Type. Used where Entity object used in lists allow
    // exteded types.
    protected String _typeName = getClass().getSimpleName();
    
    // This is used by the DAL currently to help distribute data on insert 
    // after a write. AffidavitA/B for example are handled this way. 
    protected String customXmlOnTail = "";

    // init function that is used post base constructors so that entities
    // can be collections and custom structures.
    public void init()
    {
        // Called from every base constructor, so the subclass hooks below run before any subclass
        // field initializer or constructor body.
        externalHandlers = new Hashtable<String, Object>();
        custom_fields = new Vector<CustomField>();

        // "updated" is registered before initExternalHandlers runs, so a subclass can replace this
        // entry with its own handler.
        externalHandlers.put("updated", "DateEntity");

        initExternalHandlers();
        initEntities();
    }

    protected void initEntities()
    {
    };

    protected Hashtable<String, Object> getExternalHandlers()
    {
        return externalHandlers;
    }

    /**
     * Custom fields - an extension to allow collection from web entities.
     * potentially could be modified to provide further definition but is
     * not entirely clear the validation requirements at this time.
     */
    private Vector<CustomField> custom_fields;
    /**
     * Holds the "__c" tags in document order. Duplicates are appended, not merged.
     */
    public Vector<CustomField> getCustom_fields()
    {
        return custom_fields;
    }

    /**
     * returns the entity class name. 
     * @return The class name as a string
     */
    public String getClassName()
    {
        /// Java specific simplicity
        String name = getClass().getName();
        // For example "com.brivania.rwjsdk.Envelope" gives "Envelope". A name with no package is
        // returned unchanged.
        if (name.lastIndexOf('.') > 0)
        {
            // We have a '.' indicating a package
            name = name.substring(name.lastIndexOf('.') + 1);
        }       
        return name;
    }

    /**
     * constructor that will create a basic entity declared as a collection.
     */
    public Entity()
    {
        init();
    }

    /**
     * Entity Constructer for a database. 
     * This is an advanced topic but will allow 
     * subclassing the DB and performing direct access. 
     * @param source The EnityDB to base the entity on
     */
    public Entity(EntityDb source)
    {
        init();
        // No fields are copied from source here; each subclass constructor copies its own values
        // after this call.
        Log.d("OpenAir DAL", "Initializing " + getClassName());
    }

    abstract protected void initExternalHandlers();

    public String getLogTAG()
    {
        return "OpenAir Java SDK";
    }

    /**
     * Helper function that creates entities from their database records.
     *
     * @param source The database record
     * @return The matching entity, or null for an unsupported record type
     */
    public static Entity EntityFactory(EntityDb source)
    {
        // The first matching instanceof wins, so a record type that extends another must be tested
        // before its parent. Any other record type returns null.
        Entity rval = null;
        if (source instanceof TicketDb)
        {
            rval = new Ticket((TicketDb) source);
        }
        else if (source instanceof EnvelopeDb)
        {
            rval = new Envelope((EnvelopeDb) source);
        }
        else if (source instanceof TimesheetDb)
        {
            rval = new Timesheet((TimesheetDb) source);
        }
        else if (source instanceof TaskDb)
        {
            rval = new Task((TaskDb) source);
        }
        else if (source instanceof AttachmentDb)
        {
            rval = new Attachment((AttachmentDb) source);
        }
        return rval;
    }
    public boolean IsMultipleValues()
    {
        return false;
    }

    /**
     * Parses the entity from XML, calling the matching setters by reflection.
     */
    
    public Entity(XmlPullParser xpp, OAParser parser)
    {
        // Parsed values are assigned inside this super constructor. A subclass field declared with
        // an initializer is reset after it returns, so parsed fields must not have one.
        init();

        try
        {
            Class<?> myclass = this.getClass();
            
            // The simple class name is the wrapping tag. Its start tag is skipped, and the first
            // end tag with this name ends parsing.
            String entity = getClassName();
            
            
            // Post init steps
            String tag = "";
            String contents = "";
            int eventType = xpp.getEventType();
            int eventTypeDepth = 0;
                    
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if(eventType == XmlPullParser.END_TAG && xpp.getName().equals(entity)) break;
                else if(eventType == XmlPullParser.START_TAG && xpp.getName().equals(entity)) 
                {
                    eventType = xpp.next();
                    continue;
                }
                else   if (eventType == XmlPullParser.START_TAG)
                {
                    tag = xpp.getName();
                    // Entities are defined as becoming a class.

                    // Determine if we basic database type or 
                    // have a subclass to handle.
                    String subclass = (String) externalHandlers.get(tag);
                    // Registered tags become nested entities. All other tags are set from their
                    // text when their end tag arrives.
                    if (subclass != null)
                    {
                        // Moves past the child's start tag. An Entity-based child stops on its own
                        // end tag, which the next() at the bottom of the loop then steps over.
                        eventType = xpp.next();
                        // load subclass
                        try
                        {
                            // Handler values are simple class names in this package. The class
                            // needs a constructor taking (XmlPullParser, OAParser).
                            Class entclass = Class.forName("com.brivania.rwjsdk." + subclass);
                            Constructor<?> aConstructor = entclass.getDeclaredConstructor(XmlPullParser.class, OAParser.class);
                            aConstructor.setAccessible(true);
                            Entity ent = (Entity) aConstructor.newInstance(xpp, parser);
                            Log.d(getLogTAG(), "Processing entity: " + ent.toString());
                            Class<?>[] paramTypes = { ent.getClass() };
                            String uptag = tag.substring(0, 1).toUpperCase() + tag.substring(1);                                    
                            // getMethod matches parameter types exactly. For example "date_start"
                            // needs a public setDate_start(DateEntity); a setter declared with a
                            // supertype is not found.
                            Method aMethod = myclass.getMethod("set" + uptag, paramTypes);
                            Object[] argList = new Object[] { ent };
                            aMethod.invoke(this, argList);
               
                        }

                        catch (NoSuchMethodException ex)
                        {
                            Log.d(getLogTAG(), "Method either doesn't exist or is not public: " + ex.toString());
                            
                        }
                        catch (InvocationTargetException ex)
                        {
                            Log.d(getLogTAG(), "Method could not be executed: " + ex.toString());
                        }
                        catch (IllegalAccessException ex)
                        {
                            Log.d(getLogTAG(), "Access exception: " + ex.toString());
                        }
                        catch (ClassNotFoundException ex)
                        {
                            
                        }
                        catch (InstantiationException ex)
                        {
                        }

                        // Cleared so the nested element's end tag does not also trigger a String
                        // setter.
                        tag = "";
                        contents = "";

                    }
                }
                else if (eventType == XmlPullParser.TEXT)
                {
                    // Only the latest text event is kept; the end tag uses it.
                    contents = xpp.getText();
                }
                else if (eventType == XmlPullParser.END_TAG)
                {

                        if (xpp.getName().equals(tag))
                    {

                        // Tags ending in "__c" are custom fields.
                            if (eventTypeDepth == 0)
                            {
                                
                                // "__c" tags never go through setters.
                                if (tag.endsWith("__c"))
                                {
                                    CustomField cf = new CustomField(tag, contents);
                                    custom_fields.add(cf);
                                }
                                else
                                {


                                    // use reflection to find the correct entity method.
                                    try
                                    {
                                        // For example "trip_reason" becomes
                                        // setTrip_reason(String).
                                        String uptag = tag.substring(0, 1).toUpperCase() + tag.substring(1);

                                        Class<?>[] paramTypes = { String.class };

                                        Method aMethod = myclass.getMethod("set" + uptag, paramTypes);

                                        Object[] argList = new Object[] { contents };
                                        // Exceptions thrown by a setter, such as
                                        // NumberFormatException, arrive wrapped in
                                        // InvocationTargetException. The field keeps its prior
                                        // value and parsing continues.
                                        aMethod.invoke(this, argList);
                                    }

                                    catch (NoSuchMethodException ex)
                                    {
                                        Log.d(getLogTAG(), "Method either doesn't exist or is not public: " + ex.toString());
                                    }
                                    catch (InvocationTargetException ex)
                                    {
                                        Log.d(getLogTAG(), "Method could not be executed: " + ex.toString());
                                    }
                                    catch (IllegalAccessException ex)
                                    {
                                        Log.d(getLogTAG(), "Access exception: " + ex.toString());
                                    }
                                }
                                // Cleared so a later end tag cannot reapply this value.
                                tag = "";
                                contents = "";
                            }
                       }
                }
                

                eventType = xpp.next();

            }

        }
        catch (XmlPullParserException ex)
        {
            // A parse error ends the loop. Fields already set are kept.
            Log.d(getLogTAG(), ex.getMessage());
        }
        catch (IOException ex)
        {
            // ignore for now.
        }

    }

    public DateEntity getUpdated()
    {
        return updated;
    }

    public void setUpdated(DateEntity xml_updated)
    {
        this.updated = xml_updated;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getWebid()
    {
        return webid;
    }

    public void setWebid(int webid)
    {
        this.webid = webid;
    }

    /**
     * Used by the parser: the id read from XML is the website id.
     *
     * @param webid
     */
    public void setId(String webid)
    {
        // The "id" tag fills webid and leaves the local id unchanged. Non-numeric text throws
        // here.
        this.webid = Integer.parseInt(webid);
    }

    /**
     * This function will potentially go away in the future but should be
     * overridden for fields that are multiple teir and may represent
     * a custom table that doesn't have ID. Typical this needs to be
     * defined for all XML controllers that use collection returns.
     * @return Returns the type of return for collection type deserialization.
     */
    public String returnClause()
    {

        // Defines the custom xml return clause. Typical this is a collection
        // where a return clause defines the absolute item. This needs to be
        // overridden for these occurances.
        return null;
    }

    /**
     * This function will create a deep XML object and send it back up
     * may need additional work in order to format the output.
     * @param customFieldHelper Represents a reference to the associated
     * CustomFieldHelper which is the Entity for the parent
     * @param includeFields Using a Hashtable with only keys defined one can 
     * provide include information about individual fields. 
     * @param excludeFields Fields whose names are keys here are left out.
     * @return Returns the object has a valid XML string that can be used to 
     * write the object to API
     */
    public String xml(CustomFieldHelper customFieldHelper, 
            HashMap<String,Boolean> includeFields,
            HashMap<String,Boolean> excludeFields)
    {
        String rval = "";
        // Find any COLLECTION/Entity functions and write these out
        // Going to go through all fields in the class.
               
        // Get the field collection.
        Field[] fields = this.getClass().getFields();
    
        rval += String.format("<%s>", getClassName());

            
        for (int c = 0; c < fields.length; c++)
        {
            if (!fields[c].isSynthetic())
            {
                
            
            //public fields will work in reflections
            fields[c].setAccessible(true);
            // Get name of field incase externals
            String fieldname = fields[c].getName();
            // webid is written as "id", so the include and exclude maps must use "id", not
            // "webid".
            if (fieldname.equals("webid")) fieldname = "id";
            
            // A null map applies no filter. A name found in both maps is excluded.
            if ((includeFields == null || includeFields.containsKey(fieldname)) &&
                    (excludeFields == null || !excludeFields.containsKey(fieldname)))
            {
                rval += String.format("<%s>",fieldname);
                
                // Test field type
                if(this.externalHandlers.containsKey(fieldname))
                {
                    try
                    {
                        // Fields registered as handlers must hold an Entity or null. Null gives an
                        // empty element.
                        Entity ent = (Entity)fields[c].get(this);
                        if(ent != null)
                        {
                            rval += ent.xml(null, null, null);
                        }
                    }
                    catch (IllegalArgumentException ex)
                    {
                        ex.printStackTrace();
                    }
                    catch (IllegalAccessException ex)
                    {
                        ex.printStackTrace();
                    }

                }
                else
                {
                    try
                    {
                        Object val = fields[c].get(this);
                        if(val != null)
                        {
                            // toString output is escaped. For example a double 0 is written as
                            // "0.0".
                            rval += OAParser.EscapeXML(val.toString());
                        }
                    }
                    catch (IllegalArgumentException ex)
                    {
                        ex.printStackTrace();
                    }
                    catch (IllegalAccessException ex)
                    {
                        ex.printStackTrace();
                    }

                }

                rval += String.format("</%s>",fieldname);
            }
            }
        }
        if(customFieldHelper != null)
        {
            // Custom fields go inside the closing tag.
            rval += customFieldHelper.xml();
        }

        rval += String.format("</%s>", getClassName());
        // The tail goes after the closing tag, so it is a sibling of this element, not a child.
        rval = rval + customXmlOnTail;
        return rval;
    }

    public void setCustomXMLOnTail(String xml)
    {
        customXmlOnTail = xml;
    }
    
    public String getCustomXMLOnTail()
    {
        return customXmlOnTail;
    }
    protected String createXmlTypeName(String name)
    {
        // For example createXmlTypeName("item") on an Envelope gives <item type="Envelope"/>.
        return "<" + name + " type=\"" + _typeName + "\"/>";
    }


}
