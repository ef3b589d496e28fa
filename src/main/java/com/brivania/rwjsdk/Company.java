/*
 * Entity describing company settings: the company name, base currency, a currencies string, a
 * multicurrency flag and a FlagCollection. The flags and addr element names are mapped to
 * FlagCollection and Address.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Company extends Entity {
	
	@Override
	protected void initExternalHandlers() {
		externalHandlers.put("flags", "FlagCollection");
		externalHandlers.put("addr", "Address");
	}
	
	@Override
	protected void initEntities() {
	}
	
	private FlagCollection flags;
	private String base_currency;
	private boolean is_multi_currency;
	private String currencies;
	private String company;
	
	public Company(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}
	
	public FlagCollection getFlags() {
		return flags;
	}
	
	public void setFlags(FlagCollection myflags) {
		this.flags = myflags;
	}

	public String getBase_currency() {
		return base_currency;
	}

	public void setBase_currency(String base_currency) {
		this.base_currency = base_currency;
	}

	public boolean getIs_multicurrency() {
		return is_multi_currency;
	}

	/**
	 * Only the text "1" sets the flag to true; any other text gives false, and null throws
	 * NullPointerException.
	 */
	public void setIs_multicurrency(String is_multi_currency) {
		this.is_multi_currency = is_multi_currency.equalsIgnoreCase("1");
	}

	public String getCurrencies() {
		return currencies;
	}

	public void setCurrencies(String currencies) {
		this.currencies = currencies;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}
	
}
