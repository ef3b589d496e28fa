/*
 * Collects name-to-setting pairs from a flags element, keeping only names registered in a static
 * set shared by every instance. The constructor walks the pull parser up to the closing flags tag,
 * hands each Flag start tag to a Flag object and files it through setFlag. addFlagSupport must run
 * before parsing, because unregistered flags are dropped as they are read.
 */
package com.brivania.rwjsdk;

import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FlagCollection extends Entity
{
    @Override
    protected void initExternalHandlers()
    {

    }
    @Override
    protected void initEntities()
    {
        // Runs from the implicit Entity() constructor before this class's constructor body;
        // flagHash has no initializer, so the table made here survives.
        this.flagHash = new Hashtable<String, String>();
    }

    public FlagCollection(XmlPullParser xpp, OAParser parser)
    {

        try
        {
            // Post init steps
            
            int eventType = xpp.getEventType();
            while (!(eventType == XmlPullParser.END_TAG && xpp.getName().equals("flags")) 
                    && eventType != XmlPullParser.END_DOCUMENT)
            {
                if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("flags")) 
                {
                    eventType = xpp.next();
                    continue;
                }
                else   if (eventType == XmlPullParser.START_TAG)
                {
                    String tag = xpp.getName();
                    
                    Log.d(getLogTAG(), tag);
                    
                    if(tag.equals("Flag"))
                    {
                        Flag ent = new Flag(xpp, parser);
                        // setFlag keeps only supported flags
                        Log.d(getLogTAG(), ent.toString());
                        // A later flag with the same name overwrites the earlier setting.
                        this.setFlag(ent);
                    }
                }
                eventType = xpp.next();
                
            }
        }
        catch (XmlPullParserException ex)
        {
            // A parse error ends the loop; flags read before it stay in the table.
            Log.d(getLogTAG(), ex.getMessage());
        }
        catch (IOException ex)
        {
            // ignore for know
        }

    }

    // datamebers
    /**
     * Names of the flags that are kept when parsed. Shared by all
     * collections, so it is static.
     */
    static private HashSet<String> supportedFlags = new HashSet<String>();

    // hashtable of flags returned.
    private Hashtable<String, String> flagHash;

    public Hashtable<String, String> getFlagHash()
    {
        return flagHash;
    }

    public void setFlagHash(Hashtable<String, String> flagHash)
    {
        this.flagHash = flagHash;
    }

    public void setFlag(Flag flag)
    {

        // A null name is kept only if null itself was registered, since HashSet.contains(null) is
        // otherwise false.
        if (isFlagSupported(flag.getName()))
        {
            this.flagHash.put(flag.getName(), flag.getSetting());
        }
    }

    public static void addFlagSupport(String name)
    {
        FlagCollection.supportedFlags.add(name);
    }

    public boolean isFlagSupported(String name)
    {
        return supportedFlags.contains(name);
    }
}
