/*
 * Holds a payroll type record, with name, active and currency as text and cost as a double.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Payrolltype extends Entity {

	private String name;
	private String active;
	private double cost;
	private String currency;

	@Override
	protected void initExternalHandlers() {
	}

	public Payrolltype(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(String cost) {
		// Follows Double.parseDouble: surrounding whitespace is trimmed, null or non-numeric text
		// throws, and cost stays 0.0 until set.
		this.cost = Double.parseDouble(cost);
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
}
