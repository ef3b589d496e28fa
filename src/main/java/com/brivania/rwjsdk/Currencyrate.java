/*
 * Entity for one currency rate with a symbol, name, type, DateEntity date and double rate, where
 * the date element is mapped to DateEntity.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Currencyrate extends Entity {
	
	private String csymbol;
	private DateEntity date;
	private String type;
	private String cname;
	private double crate;
	
	public Currencyrate(XmlPullParser xpp, OAParser parser)
	{
		super(xpp, parser);
		
	}
	
	@Override
	protected void initExternalHandlers() {
		externalHandlers.put("date", "DateEntity");
	}
	
	public String getCsymbol() {
		return csymbol;
	}

	public void setCsymbol(String csymbol) {
		this.csymbol = csymbol;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public double getCrate() {
		return crate;
	}

	public void setCrate(double crate) {
		this.crate = crate;
	}
	
	/**
	 * Double.parseDouble always uses '.' as the decimal point, whatever the locale. Null throws
	 * NullPointerException and malformed text throws NumberFormatException.
	 */
	public void setCrate(String crate) {
		this.crate = Double.parseDouble(crate);
	}

	public DateEntity getDate() {
		return date;
	}

	public void setDate(DateEntity date) {
		this.date = date;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	
}
