/*
 * Base class for plain activities. It turns off app update checks and sends the toolbar Home item
 * to onMenuHome; every other menu item goes to the superclass.
 */
package com.brivania.java.android.ui;

import android.view.MenuItem;

public abstract class OpenAirActivity extends OpenAirBaseActivity {
	
	// ////////////////////////////////////////////////////
	// Lifecycle
	//
	
	@Override
	protected void initUIComponents() {
		super.initUIComponents();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean isAppUpdateAllowed() {
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	// ////////////////////////////////////////////////////
	// Menu Related
	//
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		// Whatever onMenuHome returns is reported as the result, so a subclass that returns false
		// marks Home as not handled.
		switch (item.getItemId()) {
			case android.R.id.home:
				result = onMenuHome();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	/**
	 * By default Home closes the activity and marks the item as handled.
	 */
	protected boolean onMenuHome() {
		finish();
		return true;
	}
}
