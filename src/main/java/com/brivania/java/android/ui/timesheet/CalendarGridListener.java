package com.brivania.java.android.ui.timesheet;

/**
 * Interface implemented by Activities to be notified when one or more cells in a calendar grid changes.
 * The activity may use a receiving signal to update its UI
 *
 */
public interface CalendarGridListener {
	/**
	 * Called when one or more cells of the observed calendar grid change their state.
	 */
	void notifyCalendarGridChange();
}
