/*
 * Receives a built sync notification together with its sync-state code.
 */
package com.brivania.java.android.service;

import android.app.Notification;

public interface SyncServiceNotificationListener {
	void handleSyncServiceNotification(final Notification notification, final int syncState);
}
