/*
 * Holds a module's abbreviation and whether it is enabled, as parsed from XML.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Module extends Entity
{
    @Override
    protected void initExternalHandlers()
    {

    }
    public Module(XmlPullParser xpp, OAParser parser)
    {
        super(xpp, parser);
    }

    private String abbr;

    private boolean enabled;

    public String getAbbr()
    {
        return abbr;
    }

    public void setAbbr(String abbr)
    {
        this.abbr = abbr;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled(String enabled)
    {
        // True only for "1"; a null argument throws NullPointerException.
        this.enabled = enabled.equals("1");
    }
}
