/*
 * Implemented by screens that can reload their data on demand.
 */
package com.brivania.java.android.ui;

public interface Refreshable {

	public void refresh();
}
