/*
 * Holds one custom field definition read through the XmlPullParser: name, title, layout hints,
 * validation settings, a value list and a pick source. Each value is stored as given text, except
 * seq and userid, which their setters parse to int. Every field has a getter and setter pair. The
 * constructor hands the parser and OAParser to the Entity base, and initExternalHandlers is
 * overridden with an empty body.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

/**
 * Definition of a custom field (not to be confused with CustomField, one value of a record).
 */
public class CustField extends Entity {

	/**
	 * These fields keep the text exactly as set, including null. Values such as active, required
	 * or force_unique are not converted to booleans, so callers compare the strings themselves.
	 */
	private String active;
	private String name;
	private String association;
	private String decpos;
	private String defnow;
	private String description;
	private String divider_text;
	private String force_unique;
	private String hidden_data_entry;
	private String hint;
	private String maxlength;
	private String mover;
	private String never_copy;
	private String next_seq;
	private String picker;
	private String required;
	private String rows;
	/**
	 * seq and userid are the only numeric fields, and both read 0 until their setters run.
	 */
	private int seq;
	private String size;
	private String title;
	private int userid;
	private String valuelist;
	private String pick_source;
	private String checked;

	/**
	 * The empty body means this type adds no handlers of its own.
	 */
	@Override
	protected void initExternalHandlers() {
	}

	public CustField(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAssociation() {
		return association;
	}

	public void setAssociation(String association) {
		this.association = association;
	}

	public String getDecpos() {
		return decpos;
	}

	public void setDecpos(String decpos) {
		this.decpos = decpos;
	}

	public String getDefnow() {
		return defnow;
	}

	public void setDefnow(String defnow) {
		this.defnow = defnow;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDivider_text() {
		return divider_text;
	}

	public void setDivider_text(String divider_text) {
		this.divider_text = divider_text;
	}

	public String getForce_unique() {
		return force_unique;
	}

	public void setForce_unique(String force_unique) {
		this.force_unique = force_unique;
	}

	public String getHidden_data_entry() {
		return hidden_data_entry;
	}

	public void setHidden_data_entry(String hidden_data_entry) {
		this.hidden_data_entry = hidden_data_entry;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getMaxlength() {
		return maxlength;
	}

	public void setMaxlength(String maxlength) {
		this.maxlength = maxlength;
	}

	public String getMover() {
		return mover;
	}

	public void setMover(String mover) {
		this.mover = mover;
	}

	public String getNever_copy() {
		return never_copy;
	}

	public void setNever_copy(String never_copy) {
		this.never_copy = never_copy;
	}

	public String getNext_seq() {
		return next_seq;
	}

	public void setNext_seq(String next_seq) {
		this.next_seq = next_seq;
	}

	public String getPicker() {
		return picker;
	}

	public void setPicker(String picker) {
		this.picker = picker;
	}

	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	public String getRows() {
		return rows;
	}

	public void setRows(String rows) {
		this.rows = rows;
	}

	public int getSeq() {
		return seq;
	}

	/**
	 * Integer.parseInt accepts "10" and stores 10. It throws NumberFormatException on null, empty,
	 * decimal or space-padded text such as " 10", since it does not trim.
	 */
	public void setSeq(String seq) {
		this.seq = Integer.parseInt(seq);
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getUserid() {
		return userid;
	}

	/**
	 * Follows the same parsing rules as setSeq, and a value beyond the int range also throws.
	 */
	public void setUserid(String userid) {
		this.userid = Integer.parseInt(userid);
	}

	public String getValuelist() {
		return valuelist;
	}

	public void setValuelist(String valuelist) {
		this.valuelist = valuelist;
	}

	public String getPick_source() {
		return pick_source;
	}

	public void setPick_source(String pick_source) {
		this.pick_source = pick_source;
	}

	public String getChecked() {
		return checked;
	}

	public void setChecked(String checked) {
		this.checked = checked;
	}
}
