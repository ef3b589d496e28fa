/*
 * Carries a dialog's answer to the listener: one slot each for a string, int, double, boolean,
 * date and time, plus named ints kept in a Bundle. A dialog fills the slots it needs, as the date
 * picker puts both a date and the field type, and unset slots keep their defaults.
 */
package com.brivania.java.android.ui.dialog;

import android.os.Bundle;

import java.sql.Time;
import java.util.Date;

public class DialogResult {
	/**
	 * Created only on the first named putInt; until then named reads return 0.
	 */
	private Bundle _multiValueBundle = null;
	private String _stringValue = "";
	private int _intValue = 0;
	/**
	 * Boxed, and only set by the double constructor.
	 */
	private Double _doubleValue = 0.0;
	private boolean _booleanValue = false;
	private Date _dateValue = null;
	private Time _timeValue = null;

	public DialogResult() {
		_multiValueBundle = null;
	}
	public DialogResult(String stringValue) {
		this();
		_stringValue = stringValue;
	}
	public DialogResult(int intValue) {
		this();
		_intValue = intValue;
	}
	public DialogResult(double doubleValue) {
		this();
		_doubleValue = doubleValue;
	}
	public DialogResult(boolean booleanValue) {
		this();
		_booleanValue = booleanValue;
	}
	public DialogResult(Date dateValue) {
		this();
		_dateValue = dateValue;
	}

	public DialogResult(Time timeValue) {
		this();
		_timeValue = timeValue;
	}
	
	public void putString(String stringValue) {
		_stringValue = stringValue;
	}
	
	public String getString() {
		return _stringValue;
	}
	public void putInt(int intValue) {
		_intValue = intValue;
	}
	
	public int getInt() {
		return _intValue;
	}

	public void putInt(String valueName, int intValue) {
		Bundle bundle = getMultivalueBundle();
		if (null != bundle) {
			bundle.putInt(valueName, intValue);
		}
	}
	
	/**
	 * Returns 0 both when no named value was ever stored and when this name is missing.
	 */
	public int getInt(String valueName) {
		int returnValue = 0;
		if (null != _multiValueBundle) {
			returnValue = _multiValueBundle.getInt(valueName);
		}
		return returnValue;
	}
	
	public void putBoolean(boolean booleanValue) {
		_booleanValue = booleanValue;
	}
	
	public boolean getBoolean() {
		return _booleanValue;
	}

	public void putDate(Date dateValue) {
		_dateValue = dateValue;
	}
	
	public Date getDate() {
		return _dateValue;
	}
	public void putTime(Time timeValue) {
		_timeValue = timeValue;
	}
	
	public Time getTime() {
		return _timeValue;
	}
	public Double getDouble() { return _doubleValue; }
	
	protected Bundle getMultivalueBundle() {
		if (null == _multiValueBundle) {
			_multiValueBundle = new Bundle();
		}
		return _multiValueBundle;
	}
}
