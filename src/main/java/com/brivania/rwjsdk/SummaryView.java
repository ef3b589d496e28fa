/*
 * Holds counts read from a summary element, split into tm_ and en_ groups by state: waiting, open,
 * submitted, approved and rejected. Each count has only a String setter, which parses the text
 * with Integer.parseInt. The only constructor takes the parser, so the values come from the feed
 * rather than from callers.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class SummaryView extends Entity 
{
	
	protected void initExternalHandlers(){
		
	}
	
	/**
	 * Sets no starting values; every count field starts at Java's default of 0.
	 */
	protected void initEntities(){
		
	}
	
	public SummaryView(XmlPullParser xpp, OAParser parser)
	{
		super(xpp ,parser);
	}
	
	/**
	 * The counts are ints, so text above Integer.MAX_VALUE fails to parse instead of wrapping.
	 */
	private int en_waiting;
    private int tm_waiting;
    private int tm_open;
    private int tm_submitted;
    private int tm_approved;
    private int tm_rejected;
    private int en_open;
    private int en_submitted;
    private int en_approved;
    private int en_rejected;
    
    public int getEn_waiting() {
        return this.en_waiting;
      }
    public void setEn_waiting(String value) {
        // Null, empty or non-numeric text throws NumberFormatException; text such as 12 is stored
        // as the int 12.
        this.en_waiting= Integer.parseInt(value);      
    }
    
    public int getTm_waiting() {
        return this.tm_waiting;
      }
    public void setTm_waiting(String value) {
        this.tm_waiting= Integer.parseInt(value);
    }
    
    public int getTm_open() {
        return this.tm_open;
      }
    public void setTm_open(String value) {
        this.tm_open= Integer.parseInt(value);
    }
    
    public int getTm_submitted() {
        return this.tm_submitted;
      }
    public void setTm_submitted(String value) {
        this.tm_submitted= Integer.parseInt(value);
    }
    
    public int getTm_approved() {
        return this.tm_approved;
      }
    public void setTm_approved(String value) {
        this.tm_approved= Integer.parseInt(value);
    }
    
    public int getTm_rejected() {
        return this.tm_rejected;
      }
    public void setTm_rejected(String value) {
        this.tm_rejected= Integer.parseInt(value);
    }
    
    public int getEn_open() {
        return this.en_open;
      }
    public void setEn_open(String value) {
        this.en_open= Integer.parseInt(value);
    }
    
    public int getEn_submitted() {
        return this.en_submitted;
      }
    public void setEn_submitted(String value) {
        this.en_submitted= Integer.parseInt(value);
    }
    
    public int getEn_approved() {
        return this.en_approved;
      }
    public void setEn_approved(String value) {
        this.en_approved= Integer.parseInt(value);
    }
    
    public int getEn_rejected() {
        return this.en_rejected;
      }
    public void setEn_rejected(String value) {
        this.en_rejected= Integer.parseInt(value);
    }
}
