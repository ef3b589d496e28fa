/*
 * Static helpers that size grid items from the device screen and pick the dashboard color for a
 * status.
 */
package com.brivania.java.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

import com.brivania.java.android.R;

public class UIDataProvider {
	/**
	 * Uses system resources, so the values describe the whole display in pixels, not one window.
	 */
	public static int getScreenHeight() { 
		return Resources.getSystem().getDisplayMetrics().heightPixels; 
	} 

	public static int getScreenWidth() { 
		return Resources.getSystem().getDisplayMetrics().widthPixels; 
	} 

	public static int getThumbNailSize() { 
		return 2 * getGridItemSize(); 
	} 

	/**
	 * Integer division: a 1080-pixel-wide portrait screen gives 3 columns of 360 pixels, and a
	 * thumbnail of 720.
	 */
	public static int getGridItemSize() { 
		int columNumber = getColumnNumber(); 
		return getScreenWidth() / columNumber; 
	} 

	/**
	 * Five columns only when the width exceeds the height; a square screen keeps three.
	 */
	public static int getColumnNumber() { 
		int nbColumns = 3; 
		if(getScreenWidth() > getScreenHeight())
			nbColumns = 5;                 

		return nbColumns; 
	} 
	
	/**
	 * Codes 4, 8, 16 and 32 map to the rejected, submitted, approved and to-approve colors; any
	 * other value gets the open color.
	 */
	public static int getThemeColor(int _filterStatus, Context context){
		int color = 0;
		
		switch (_filterStatus){
			case 4:
				color = ContextCompat.getColor(context, R.color.dashboard_rejected);
				break;
			case 8:
				color = ContextCompat.getColor(context, R.color.dashboard_submitted);
				break;
			case 16:
				color = ContextCompat.getColor(context, R.color.dashboard_approved);
				break;
			case 32:
				color = ContextCompat.getColor(context, R.color.dashboard_to_approve);
				break;
			default:
				color = ContextCompat.getColor(context, R.color.dashboard_open);
				break;
		}
		
		return color;
	}
	
	/**
	 * Names match regardless of case, and an unmatched name keeps color 0, giving "#000000". The
	 * mask drops alpha, so 0xFF336699 becomes "#336699".
	 */
	public static String getThemeHexColorString(String filterStatus, Resources resources)
	{
		int color = 0;
		if (filterStatus.compareToIgnoreCase("Approved") == 0) {
			color = resources.getColor(R.color.dashboard_approved);
		}else if (filterStatus.compareToIgnoreCase("Rejected") == 0) {
			color = resources.getColor(R.color.dashboard_rejected);
		}else if (filterStatus.compareToIgnoreCase("Waiting") == 0) {
			color = resources.getColor(R.color.dashboard_to_approve);
		}else if (filterStatus.compareToIgnoreCase("Submitted") == 0) {
			color = resources.getColor(R.color.dashboard_submitted);
		}else if (filterStatus.compareToIgnoreCase("Open") == 0) {
			color = resources.getColor(R.color.dashboard_open);
		}
		
		return String.format("#%06X", (0xFFFFFF & color));
	}
	
}
