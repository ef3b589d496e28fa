/*
 * Contract for a screen that owns a StatusDisplayHandler; its activity is what end messages
 * refresh.
 */
package com.brivania.java.android.ui;

import android.app.Activity;

public interface StatusDisplayHolder
{
	public StatusDisplayHandler getStatusDisplayHandler(); 
	public void setStatusDisplayHandler(StatusDisplayHandler statusDisplayHandler);
	public Activity getStatusDisplayHolderActivity();
	public void refreshHandler();
}
