package com.brivania.java.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.brivania.java.android.R;
import com.brivania.java.android.ui.SplashScreenActivity;

/**
 * Skeleton of an Android service. Shows a notification while it is running and cancels it when destroyed.
 */
public class LocalService extends Service
{
	// Unique Identification Number for the Notification.
	// We use it on Notification start, and to cancel it.
	private int									NOTIFICATION	= R.integer.local_service_started;
	/**
	 * Assigned in onCreate, which runs before any start or bind, so onDestroy and showNotification
	 * can use it without a null check.
	 */
	private NotificationManager	mNotificationManager;
	
	/**
	 * Class for clients to access. Because we know this service always runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder
	{
		/**
		 * Returns the running service object itself, so callers use it directly rather than
		 * through IPC.
		 */
		public LocalService getService()
		{
			return LocalService.this;
		}
	}

	@Override
	public void onCreate()
	{
		// This has to come before showNotification, which posts through this manager.
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Display a notification about us starting. We put an icon in the status bar.
		showNotification();
	}
	
	/**
	 * START_NOT_STICKY means that if the system kills the service, it is recreated only when start
	 * intents are still pending.
	 */
	@SuppressWarnings("static-method")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * This cancels by the same id used in showNotification, so NOTIFICATION must not change while
	 * the service runs.
	 */
	@Override
	public void onDestroy()
	{	
		// Cancel the persistent notification.
		mNotificationManager.cancel(NOTIFICATION);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// The field initializer runs during construction, so this is never null even though it is
		// declared below.
		return mBinder;
	}
	
	// This is the object that receives interactions from clients.
	private final IBinder	mBinder	= new LocalBinder();
	
	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification()
	{
		final CharSequence text = Integer.toString(R.integer.local_service_started);
		
		// The PendingIntent to launch our activity if the user selects this notification
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashScreenActivity.class), 0);
		
		// Set the info for the views that show in the notification panel.
		final Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.arrow_left)
				.setTicker(text)
				.setWhen(System.currentTimeMillis())
				.setContentTitle("Label")
				.setContentText(text)
				.setContentIntent(contentIntent)
				.build();
		
		// Send the notification.
		this.mNotificationManager.notify(this.NOTIFICATION, notification);
	}
}
