/*
 * Routes sync status messages to the service notification manager, the application's status
 * display handler and optional toasts. sendMessage fills in the default end text, turns escaped
 * newlines into real line breaks, then picks the notification kind and status path from the
 * message type. Error, warning, end and no-internet types also post the end-of-update signal. The
 * last status text is kept in a static field whether or not a handler exists, and toasts are
 * posted on the current activity's UI thread.
 */
package com.brivania.java.android.core;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.R;
import com.brivania.java.android.service.ServiceNotificationManager;
import com.brivania.java.android.ui.StatusDisplayHandler;

/**
 * This class is responsible for delivering notifications.
 * Messages are forwarded to the service notification manager and to the global
 * StatusDisplayHandler, if there is one. Short messages (Toast) are shown only
 * when there is a currentActivity; the long ones will appear on the "status panel"
 *
 */
@SuppressWarnings("synthetic-access")
public class NotificationCenter {

	/**
	 * Updated by every status call even when no handler is available, so a screen opened later can
	 * read it; notifySyncEnded leaves it unchanged.
	 */
	private static String _lastNotifyMessage = null;


	/** (Typically Silent) Notification without a Toast*/
	public static void sendMessage (String message, int messageType){
		sendMessage (message, messageType, false);
	}

	public static void sendMessage (String message, int messageType, boolean toast){

		// Only an end message may arrive blank: for example, sendMessage(null, oaEnd) takes the
		// sync_end resource text, while a blank info message is dropped by the next check.
		if ((message==null || message.isEmpty()) && messageType==Connector.oaEnd) {
			// use the default sync end message when none is given
			OpenAirApplication app = OpenAirApplication.getInstance();
			if (app != null && (OpenAirApplication.getInstance().getResources() != null)) {
				message = OpenAirApplication.getInstance().getResources().getString(R.string.sync_end);
			}
		}
		
		if (message==null || message.isEmpty()) {
			Log.d ("Notification center","Empty or null message. Nothing has been sent.");
			return;
		}		
		try {
			// Replaces each two-character sequence of a backslash followed by n with the platform
			// line separator, so text sent with that escape shows as separate lines.
			message = message.replace("\\n", System.getProperty("line.separator"));
		} catch (Exception e) {
			Log.d ("Notification center","Message processing has failed");
			return;
		}
		
		switch (messageType){
		case Connector.oaInfo:
			ServiceNotificationManager.handleNotification (message, ServiceNotificationManager.SYNC_PROGRESS);
			if (toast) 
				showToast (message, Toast.LENGTH_LONG);
			notifyStatus (message);
			break;
		// Error, warning and no-internet types share the same handling: a failure notification,
		// typed status text and the end-of-update signal, with no toast even when one is
		// requested.
		case Connector.oaError:
			ServiceNotificationManager.handleNotification (message, ServiceNotificationManager.SYNC_FAIL);
			notifyStatus (message,messageType);
			notifySyncEnded ();
			break;
		case Connector.oaWarning:
			ServiceNotificationManager.handleNotification(message, ServiceNotificationManager.SYNC_FAIL);
			notifyStatus (message,messageType);
			notifySyncEnded ();
			break;
		case Connector.oaEnd:
			ServiceNotificationManager.handleNotification (message, ServiceNotificationManager.SYNC_END);
			if (toast) 
				showToast (message, Toast.LENGTH_LONG);
			notifyStatus (message);
			notifySyncEnded ();
			break;
		case Connector.oaStart:
			ServiceNotificationManager.handleNotification (message, ServiceNotificationManager.SYNC_START);
			if (toast) 
				showToast (message, Toast.LENGTH_LONG);
			notifyStatus (message);
			break;
		case Connector.oaNoInternet:
			ServiceNotificationManager.handleNotification (message, ServiceNotificationManager.SYNC_FAIL);
			notifyStatus (message,messageType);
			notifySyncEnded ();
			break;
		// Unknown types are ignored after the checks above, so nothing is stored as the last
		// status.
		default:
			break;
		}
	}



	private static StatusDisplayHandler getStatusHandler(){
		return OpenAirApplication.getInstance() != null ? OpenAirApplication.getInstance().getStatusHandler() : null;
	}

	/** Display status message with the default type */
	public static void notifyStatus (String statusMessage) {
		_lastNotifyMessage = statusMessage;
		StatusDisplayHandler sh = getStatusHandler();
		if (sh != null) {
			sh.sendMessage(statusMessage);
		}
	}

	/** Display status message with a particular type */
	public static void notifyStatus (String statusMessage, int type) {
		_lastNotifyMessage = statusMessage;
		StatusDisplayHandler sh = getStatusHandler();
		if (sh != null) {
			sh.sendStatusMessage(statusMessage, type);
		}
	}

	/** Signalize the end of the update. */
	public static void notifySyncEnded () {
		StatusDisplayHandler sh = getStatusHandler();
		if (sh != null) {
			sh.sendEmptyMessage(StatusDisplayHandler.oaEndUpdate);
		}
	}


	public static void notifyUpdate (String statusMessage, int type) {
		_lastNotifyMessage = statusMessage;
		StatusDisplayHandler sh = getStatusHandler();
		if (sh!=null) {
			sh.sendUpdateMessage(statusMessage, type);
		}
	}


	public static String getLastNotifiedStatusMessage() {
		return _lastNotifyMessage;
	}




	public static void notifyNoInternet() {
		NotificationCenter.sendMessage("No Internet connection!", Connector.oaNoInternet);
	}


	private static void showToast (final String message, final int toastDuration) {
		OpenAirApplication app = OpenAirApplication.getInstance();
		Activity activity = null;
		if (app !=null) {
			activity = app.get_currentActivity();
		}

		// Without a current activity the toast is dropped silently, while the status notifications
		// already sent still go out.
		if (activity != null) 
			activity.runOnUiThread (new Runnable () {
				@Override
				public void run () {
					StatusDisplayHandler.DisplayToast(message,toastDuration);	
				}
			});
	}
}
