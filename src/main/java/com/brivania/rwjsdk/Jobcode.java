/*
 * Holds a job code record. Name, currency, active and notes stay as text; userid_fte and
 * externalid are parsed to int and loaded_cost to double in their setters, whose names differ from
 * the camel-cased getters.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Jobcode extends Entity {

	private String name;
	private String currency;
	private int userid_fte;
	private double loaded_cost;
	private String active;
	private String notes;
	private int externalid;

	@Override
	protected void initExternalHandlers() {
	}

	public Jobcode(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public int getUserIdFte() {
		return userid_fte;
	}

	public void setUserid_fte(String userid_fte) {
		// Integer.parseInt throws NumberFormatException on null, empty or decimal text such as
		// "3.0". The field reads 0 until set.
		this.userid_fte = Integer.parseInt(userid_fte);
	}

	public double getLoadedCost() {
		return loaded_cost;
	}

	public void setLoaded_cost(String loaded_cost) {
		// parseDouble accepts "45.5" or " 45.5 ", while null throws NullPointerException.
		this.loaded_cost = Double.parseDouble(loaded_cost);
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public int getExternalId() {
		return externalid;
	}

	public void setExternalid(String externalid) {
		this.externalid = Integer.parseInt(externalid);
	}
}
