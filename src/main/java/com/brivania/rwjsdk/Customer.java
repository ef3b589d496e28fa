/*
 * Entity for a customer with a name, an active text and the te_include and ta_include integers.
 * Its update time lives in the inherited updated field, which getUpdatetime, getUpdated and
 * setUpdatetime share. returnClause gives the fixed set of elements to request.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Customer extends Entity {
	
	@Override
	protected void initExternalHandlers() {
			externalHandlers.put("updatetime", "DateEntity");
	}

	private String name;
	private String active;
	private int te_include;
	private int ta_include;
	
	public Customer(XmlPullParser xpp, OAParser parser)
	{
		super(xpp, parser);
	}
	
	/**
	 * The no-argument constructor builds an empty customer without a parser.
	 */
	public Customer(){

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

	public int getTe_include() {
		return te_include;
	}

	public void setTe_include(int te_include) {
		this.te_include = te_include;
	}
	/**
	 * The String overloads use Integer.parseInt, which throws NumberFormatException on empty or
	 * non-numeric text.
	 */
	public void setTe_include(String te_include) {
		this.te_include = Integer.parseInt(te_include);
	}

	public int getTa_include() {
		return ta_include;
	}

	public void setTa_include(int ta_include) {
		this.ta_include = ta_include;
	}

	public void setTa_include(String ta_include) {
		this.ta_include = Integer.parseInt(ta_include);
	}

	public DateEntity getUpdatetime() {
		return this.updated;
	}
	
	@Override
	public DateEntity getUpdated() {
		return this.updated;
	}
	
	public void setUpdatetime(DateEntity updatetime) {
		this.updated = updatetime;
	}
	
	@Override
	public String returnClause() {
		return "<_Return><id/><name/><active/><updatetime/><ta_include/><te_include/></_Return>";
	}
	
}
