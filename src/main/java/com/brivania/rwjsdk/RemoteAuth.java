/*
 * Reads a remote authentication reply from the parser. Attributes of the element named by
 * getClassName go to set_<name>_attrib methods found by reflection, and text inside that element
 * becomes the SSO URL. set_SsoUrl also copies the URL into the shared AppSettings instance, so
 * reading a reply changes app-wide settings. The loop ends at that element's closing tag or at the
 * end of the document.
 */
package com.brivania.rwjsdk;

import android.util.Log;

import com.brivania.java.android.core.AppSettings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RemoteAuth extends Entity
{
    protected String status= "";
    protected String ssoUrl="";

    protected void initExternalHandlers(){
        
    }
    public RemoteAuth(XmlPullParser xpp, OAParser parser)
    {
        try
        {
            // Compared case-sensitively with the element names below.
            String className= getClassName();

            int eventType;            
            eventType= xpp.getEventType();
            //parse all children's horizontal feed.
            while(
                    !(eventType == XmlPullParser.END_TAG && xpp.getName().equals(className))
                   && eventType != XmlPullParser.END_DOCUMENT
                   )
            {
                if ((eventType == XmlPullParser.START_TAG) && (xpp.getName().equals(className)))
                {
                    Method method;
                    for (int i= 0; i < xpp.getAttributeCount(); i++)
                    {
                        try
                        {
                            // each attribute is passed to its set_<name>_attrib method
                            String attribName = xpp.getAttributeName(i);
                            // An attribute named status maps to set_status_attrib; an attribute
                            // with no such public method prints a stack trace and is skipped.
                            String methodName = "set_" + attribName + "_attrib";
                            method= getClass().getMethod(methodName,  String.class);
                            String attribValue = xpp.getAttributeValue(i);;
                            Object[] arglist = new Object[1];
                            arglist[0] = attribValue;
                            method.invoke(this ,arglist);
                        } catch (SecurityException e)
                        {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e)
                        {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e)
                        {
                            e.printStackTrace();
                        } catch (IllegalAccessException e)
                        {
                            e.printStackTrace();
                        } catch (InvocationTargetException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Advances past the start tag here and continues, so the next() call at the
                    // bottom of the loop does not run twice for one event.
                    eventType= xpp.next();
                    continue;
                } else
                    if (eventType == XmlPullParser.TEXT)
                    {
                        String value = xpp.getText();
                        // Each text event overwrites the URL, so AppSettings keeps the last text
                        // read before the closing tag.
                        this.set_SsoUrl(value);
                    }
                eventType= xpp.next();
            }
            return;
        } catch (XmlPullParserException e)
        {
            // On a parse error the object keeps whatever status and URL were already set.
            Log.d(getLogTAG(), e.getMessage());
            return;
        } catch (IOException k)
        {
            return;
        }
    }

    public void set_status_attrib(String value) {
        status= value;
    }

    public String get_status_attrib()
    {
       return status;
    }

    public void set_SsoUrl(String value) {
        ssoUrl= value;
        // Updates the AppSettings singleton on every call, including calls made during parsing.
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.set_ssoUrl(ssoUrl);
    }

    public String get_SsoUrl()
    {
       return ssoUrl;
    }

}
