package com.brivania.rwjsdk;

import com.brivania.java.android.db.EntityTranDb;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base of the transaction entities (they can be submitted for approval).
 * errors, warnings and log come back in the answer to a Submit/Approve/Reject.
 */
abstract public class EntityTran extends Entity {

	private String errors;
	private String warnings;
	private String log;

	public EntityTran(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}

	public EntityTran(EntityTranDb record) {
		super(record);
	}

	public String getErrors() {
		return errors;
	}

	public void setErrors(String errors) {
		this.errors = errors;
	}

	public String getWarnings() {
		return warnings;
	}

	public void setWarnings(String warnings) {
		this.warnings = warnings;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}
}
