/*
 * Holds an item record. Name, active, currency, type and unitm stay as text, while cost and
 * cost_is_fixed are converted to a double and a boolean in their setters.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Item extends Entity {

	private String name;
	private String active;
	private double cost;
	private boolean cost_is_fixed;
	private String currency;
	private String type;
	private String unitm;

	@Override
	protected void initExternalHandlers() {
	}

	public Item(XmlPullParser xpp, OAParser parser) {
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

	/**
	 * Double.parseDouble trims whitespace, so "12.50" stores 12.5. It throws on null or
	 * non-numeric text, and cost reads 0.0 until set.
	 */
	public void setCost(String cost) {
		this.cost = Double.parseDouble(cost);
	}

	public boolean getCost_is_fixed() {
		return cost_is_fixed;
	}

	public void setCost_is_fixed(String cost_is_fixed) {
		// Only the exact text "1" gives true. "0", "true", null and anything else give false.
		this.cost_is_fixed = "1".equals(cost_is_fixed);
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUnitm() {
		return unitm;
	}

	public void setUnitm(String unitm) {
		this.unitm = unitm;
	}
}
