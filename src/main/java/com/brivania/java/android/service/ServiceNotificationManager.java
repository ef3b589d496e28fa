/*
 * Builds the app's sync-status notifications and hands them to registered listeners.
 * getNotification turns one of four sync-state codes into an icon, a category, an ongoing flag and
 * an indeterminate progress bar. On Android O and later it also registers a low-importance channel
 * and builds with that channel. handleNotification builds one notification from the application
 * context and passes the same instance, with its state code, to every listener in a static set, so
 * nothing is shown unless a listener such as SyncService has registered.
 */
package com.brivania.java.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.core.OpenAir;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ServiceNotificationManager
{
	/**
	 * Looked up lazily by getManager and cached; it stays null until the application context
	 * reports ready.
	 */
	private static NotificationManager mManager;
	public static final int SYNC_SERVICE_NOTIFICATION_ID = 1001;

	public static final int SYNC_START = 0;
	public static final int SYNC_END = 1;
	public static final int SYNC_FAIL = 2;
	public static final int SYNC_PROGRESS = 3;
	/**
	 * Copy-on-write set: duplicates are ignored, and listeners may add or remove themselves while
	 * handleNotification iterates, since iteration runs over a snapshot.
	 */
	private static final Set<SyncServiceNotificationListener> _listeners = new CopyOnWriteArraySet<SyncServiceNotificationListener>();

	public static Notification getNotification(final Context context, final String message, final int syncState)
	{
		int icon = R.drawable.cloud_bar;

		String category = "";
		boolean setProgress = false;
		boolean isOngoing = false;

		// Any other code keeps the defaults: cloud_bar icon, empty category, not ongoing, no
		// progress bar. SYNC_START also keeps cloud_bar but shows progress.
		switch (syncState)
		{
			case SYNC_START:
				category = "event";
				isOngoing = true;
				setProgress = true;
				break;
			case SYNC_END:
				category = "event";
				isOngoing = false;
				setProgress = false;
				icon = R.drawable.sync_complete;
				break;
			case SYNC_FAIL:
				category = "err";
				isOngoing = false;
				setProgress = false;
				icon = R.drawable.sync_error;
				break;
			case SYNC_PROGRESS:
				category = "progress";
				isOngoing = true;
				setProgress = true;
				icon = R.drawable.syncing;
				break;
		}

		// Define intent that's called when notification is clicked
		Intent notificationIntent = new Intent(context, OpenAir.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
		// replace its extras, so all these notifications open OpenAir.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification;

		// If Android version is at Oreo or above, it requires channelId field to be set
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create channel
			NotificationChannel androidChannel = new NotificationChannel("com.brivania.java.android.OpenAir",
					"OpenAir", NotificationManager.IMPORTANCE_LOW);

			// Assign channel to NotificationManager-service
			ServiceNotificationManager.getManager().createNotificationChannel(androidChannel);

			// setProgress(0, 0, true) draws an indeterminate bar, while false with max 0 shows
			// none. The channel id set here must match the channel created just above.
			notification = new Notification.Builder(context)
					.setContentTitle("OpenAir message")
					.setContentText(message)
					.setSmallIcon(icon)
					.setCategory(category)
					.setAutoCancel(true)
					.setProgress(0, 0, setProgress)
					.setContentIntent(contentIntent)
					.setOngoing(isOngoing)
					.setChannelId("com.brivania.java.android.OpenAir")
					.build();
		} else { // Else proceed as you're used to
			notification = new NotificationCompat.Builder(context)
					.setContentTitle("OpenAir message")
					.setContentText(message)
					.setSmallIcon(icon)
					.setCategory(category)
					.setAutoCancel(true)
					.setProgress(0, 0, setProgress)
					.setContentIntent(contentIntent)
					.setOngoing(isOngoing)
					.build();
		}

		return notification;
	}

	/**
	 * Does nothing, and calls no listener, until the application context is ready.
	 */
	public static void handleNotification(final String message, final int syncState)
	{
		if (OpenAirApplication.isApplicationContextReady())
		{
			Context context = OpenAirApplication.getInstance().getApplicationContext();
			Notification notification = getNotification(context, message, syncState);

			for (SyncServiceNotificationListener listener : _listeners)
			{
				listener.handleSyncServiceNotification(notification, syncState);
			}
		}
	}

	public static void addListener(final SyncServiceNotificationListener listener)
	{
		_listeners.add(listener);
	}

	public static void removeListener(final SyncServiceNotificationListener listener)
	{
		_listeners.remove(listener);
	}

	private static NotificationManager getManager()
	{
		// Returns null if called before the application context is ready; the next call tries
		// again.
		if (mManager == null && OpenAirApplication.isApplicationContextReady())
		{
			mManager = (NotificationManager) OpenAirApplication.getInstance().getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		return mManager;
	}
}
