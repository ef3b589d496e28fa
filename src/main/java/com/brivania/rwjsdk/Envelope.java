/*
 * Holds one expense envelope and fills it from one of two sources: the reflective XML parse, where
 * each child tag reaches a set<Tag>(String) setter and the three date tags registered in
 * initExternalHandlers arrive as DateEntity objects, or an EnvelopeDb record copied field by
 * field. Its public fields are what Entity.xml() writes out, one element per field, with webid
 * emitted as id. The private waiting flag stays out of that output and is set either from the
 * requesting operation after parsing or from the record.
 */
package com.brivania.rwjsdk;

import com.brivania.java.android.db.EnvelopeDb;

import org.xmlpull.v1.XmlPullParser;

/**
 * Represents the Envelope Entity
 *
 */
public class Envelope extends EntityTran

{
    // Data members
    

    public String name;

    public String notes;

    public String status;

    public double total;

    public DateEntity date;

    public DateEntity date_start;

    public DateEntity date_end;

    public String trip_reason;

    public String currency;

    public int tax_locationid;

    public int attachmentid;

    public double advance;

    public double balance;

    public double total_to_reimburse;

    public int userid;

    public int customerid;

    public int projectid;

    /**
     * Private, so Entity.xml(), which reads only public fields, never writes it; it is 1 after an
     * oaReadWaiting parse and otherwise 0 unless copied from a record.
     */
    private int waiting;

    @Override
    protected void initEntities()
    {

    }

    /**
     * Registers the date tags that are parsed as DateEntity objects.
     */
    @Override
    protected void initExternalHandlers()
    {
        // A start tag named here makes the parser build com.brivania.rwjsdk.DateEntity from the
        // stream and pass it to the matching set method taking a DateEntity; these names also make
        // xml() nest the date's own xml() instead of escaping its text.
        externalHandlers.put("date", "DateEntity");

        externalHandlers.put("date_start", "DateEntity");

        externalHandlers.put("date_end", "DateEntity");
    }

    public Envelope(XmlPullParser xpp, OAParser parser)
    {
        super(xpp, parser);
        // Checked after the whole element has been parsed, so the flag does not depend on the tags
        // read; any other operation leaves waiting at 0.
        if (parser.getRequestingOperation() == OAParser.oaAction.oaReadWaiting)
        {
        	setWaiting(1);
        }
    }

    public Envelope(EnvelopeDb source)
    {

        super(source);
        // id variable needs to be set... further debate should this be moved to
        // base object.
        this.id = source.getId();

        this.webid = source.getWebid();

        // Null dates are not passed to DateEntity.create and stay null; xml() then writes an empty
        // element such as <updated></updated>.
        if(source.getUpdated() != null)
        {
            this.updated = DateEntity.create(source.getUpdated());
        }
        
        this.userid = source.getUserid();
        this.advance = source.getAdvance();
        this.attachmentid = source.getAttachmentid();
        this.balance = source.getBalance();
        this.currency = source.getCurrency();
        if(source.getDate() != null)
        {
            this.date = DateEntity.create(source.getDate());
        }
        if(source.getDate_end() != null)
        {
            this.date_end = DateEntity.create(source.getDate_end());
        }
        if(source.getDate_start() != null)
        {
            this.date_start = DateEntity.create(source.getDate_start());
        }
        this.name = source.getName();
        this.notes = source.getNotes();
        this.status = source.getStatus();
        this.tax_locationid = source.getTax_location_id();
        this.total = source.getTotal();
        this.total_to_reimburse = source.getTotal_to_reimburse();
        this.trip_reason = source.getTrip_reason();
        this.customerid = source.getCustomerid();
        this.projectid = source.getProjectid();
        // The stored value is carried over as is, while the XML path can only set it to 1.
        this.setWaiting(source.getWaiting());
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public double getTotal()
    {
        return total;
    }

    /**
     * A non-numeric value such as "" makes Double.parseDouble throw; the reflective caller gets it
     * as InvocationTargetException and logs it, leaving total at its previous value.
     */
    public void setTotal(String total)
    {
        this.total = Double.parseDouble(total);
    }

    public DateEntity getDate()
    {
        return date;
    }

    public void setDate(DateEntity date)
    {
        this.date = date;
    }

    public DateEntity getDate_start()
    {
        return date_start;
    }

    public void setDate_start(DateEntity date_start)
    {
        this.date_start = date_start;
    }

    public DateEntity getDate_end()
    {
        return date_end;
    }

    public void setDate_end(DateEntity date_end)
    {
        this.date_end = date_end;
    }

    public String getTrip_reason()
    {
        return trip_reason;
    }

    public void setTrip_reason(String trip_reason)
    {
        this.trip_reason = trip_reason;
    }

    public String getCurrency()
    {
        return currency;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    public int getTax_locationid()
    {
        return tax_locationid;
    }

    /**
     * Integer ids arrive as text: "12" sets 12, while "12.0" throws NumberFormatException.
     */
    public void setTax_locationid(String tax_locationid)
    {
        this.tax_locationid = Integer.parseInt(tax_locationid);
    }

    public int getAttachmentid()
    {
        return attachmentid;
    }

    public void setAttachmentid(String attachmentid)
    {
        this.attachmentid = Integer.parseInt(attachmentid);
    }

    public double getAdvance()
    {
        return advance;
    }

    public void setAdvance(String advance)
    {
        this.advance = Double.parseDouble(advance);
    }

    public double getBalance()
    {
        return balance;
    }

    public void setBalance(String balance)
    {
        this.balance = Double.parseDouble(balance);
    }

    public double getTotal_to_reimburse()
    {
        return total_to_reimburse;
    }

    public void setTotal_to_reimburse(String total_to_reimburse)
    {
        this.total_to_reimburse = Double.parseDouble(total_to_reimburse);
    }

    public int getUserid()
    {
        return userid;
    }

    public void setUserid(String userid)
    {
        this.userid = Integer.parseInt(userid);
    }

    /**
     * Takes text for the parser while the getter returns int, so code holding an int converts it
     * first.
     */
    public void setCustomerid(String customerid)
    {
        this.customerid = Integer.parseInt(customerid);
    }

    public int getCustomerid()
    {
        return customerid;
    }

    public void setProjectid(String projectid)
    {
        this.projectid = Integer.parseInt(projectid);
    }

    public int getProjectid()
    {
        return projectid;
    }

	public int getWaiting() {
		return waiting;
	}

	public void setWaiting(int waiting) {
		this.waiting = waiting;
	}
}
