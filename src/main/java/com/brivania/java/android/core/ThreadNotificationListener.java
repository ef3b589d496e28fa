package com.brivania.java.android.core;

/**
 * Interface to be notified when an attachment thread has completed or failed
 */
public interface ThreadNotificationListener {
	public void notifyOfThreadComplete(Thread thread);
	public void notifyOnError(Thread thread, String errorMessage);
}
