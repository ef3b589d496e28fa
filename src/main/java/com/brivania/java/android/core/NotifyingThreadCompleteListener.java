package com.brivania.java.android.core;

import com.brivania.java.android.ui.OpenAirListActivity;

/**
 * Interface to be notified when a notifying thread has completed
 *
 */
public interface NotifyingThreadCompleteListener {
   /**
    * Receives the finished thread, so one listener can serve several threads.
    */
   public void notifyOfThreadComplete (final OpenAirListActivity.NotifyingThread thread);
}
