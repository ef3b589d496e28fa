/*
 * Holds one payment type record: an Entity subclass that OAParser builds by reflection from a
 * Paymenttype response tag through the (XmlPullParser, OAParser) constructor, with accessors for
 * name, active flag, default status and default flag.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class Paymenttype extends Entity {
	private String name;
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getDeafult_payment_type() {
		return default_payment_type;
	}

	public void setDefault_payment_type(String default_payment_type) {
		// Only the exact string "1" gives true; "0" or "true" give false, and null throws
		// NullPointerException.
		this.default_payment_type = default_payment_type.compareTo("1") == 0;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getDefault_status() {
		return default_status;
	}

	public void setDefault_status(String default_status) {
		this.default_status = default_status;
	}

	private boolean default_payment_type;
	private String active;
	private String default_status;

	public Paymenttype(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}

    @Override
    protected void initExternalHandlers() {

    }

}
