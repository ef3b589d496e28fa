package com.brivania.java.android.core;

/**
 * Listener of a completed thread (NotifyingThread.removeListener parameter type).
 */
public interface ThreadCompleteListener {
}
