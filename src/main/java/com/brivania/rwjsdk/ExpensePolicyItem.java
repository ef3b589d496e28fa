/*
 * Holds the price limits of one item under an expense policy, filled either by the reflective XML
 * parse or by copying an ExpensePolicyItemDb record onto an existing instance.
 */
package com.brivania.rwjsdk;

import com.brivania.java.android.db.ExpensePolicyItemDb;

import org.xmlpull.v1.XmlPullParser;

public class ExpensePolicyItem extends Entity
{
    public ExpensePolicyItem(XmlPullParser xpp, OAParser parser)
    {
        super(xpp, parser);
    }

    /**
     * Declared void, so this is an ordinary method run on an already built instance; it overwrites
     * id, webid and the four policy fields and leaves custom fields untouched.
     */
    public void ExpensePolicyItem(ExpensePolicyItemDb source)
    {

        this.id = source.getId();

        this.webid = source.getWebid();
        this.expense_policyid = source.getExpense_policyid();
        this.itemid = source.getItemid();
        this.price_max = source.getPrice_max();
        this.price_fixed = source.getPrice_fixed();
    }

    @Override
    protected void initExternalHandlers()
    {

    }

    private int expense_policyid;

    private int itemid;

    private double price_max;

    private double price_fixed;

    public int getExpense_policyid()
    {
        return expense_policyid;
    }

    public void setExpense_policyid(String expense_policyid)
    {
        this.expense_policyid = Integer.parseInt(expense_policyid);
    }

    public int getItemid()
    {
        return itemid;
    }

    public void setItemid(String itemid)
    {
        this.itemid = Integer.parseInt(itemid);
    }

    public double getPrice_max()
    {
        return price_max;
    }

    public void setPrice_max(String price_max)
    {
        // Both prices parse as double, so "12.50" gives 12.5; non-numeric text throws
        // NumberFormatException.
        this.price_max = Double.parseDouble(price_max);
    }

    public double getPrice_fixed()
    {
        return price_fixed;
    }

    public void setPrice_fixed(String price_fixed)
    {
        this.price_fixed = Double.parseDouble(price_fixed);
    }
}
