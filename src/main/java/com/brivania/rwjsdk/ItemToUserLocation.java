/*
 * Links an item and a user location to a tax location, each id parsed from XML text by
 * Integer.parseInt.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class ItemToUserLocation extends Entity
{
    /**
     * With no handlers added here, only the base updated tag builds a nested entity; every other
     * child tag goes to a set<Tag>(String) setter.
     */
    @Override
    protected void initExternalHandlers()
    {

    }

    @Override
    protected void initEntities()
    {

    }

    public ItemToUserLocation(XmlPullParser xpp, OAParser parser)
    {
        super(xpp, parser);
    }

    private int itemid;

    private int user_locationid;

    private int tax_locationid;

    public int getItemid()
    {
        return itemid;
    }

    public void setItemid(String itemid)
    {
        this.itemid = Integer.parseInt(itemid);
    }

    public int getUser_locationid()
    {
        return user_locationid;
    }

    public void setUser_locationid(String user_locationid)
    {
        this.user_locationid = Integer.parseInt(user_locationid);
    }

    public int getTax_locationid()
    {
        return tax_locationid;
    }

    public void setTax_locationid(String tax_locationid)
    {
        this.tax_locationid = Integer.parseInt(tax_locationid);
    }

}
