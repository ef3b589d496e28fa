package com.brivania.rwjsdk;

import java.io.Serializable;

/**
 * One custom field value of a record: db_name is the element name with its "__c" suffix.
 */
public class CustomField implements Serializable {

	private static final long serialVersionUID = 1L;

	private String db_name;
	private String value;

	public CustomField(String db_name, String value) {
		this.db_name = db_name;
		this.value = value;
	}

	public String getDb_name() {
		return db_name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
