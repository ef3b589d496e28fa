package com.brivania.java.android.core;

/*
 * Reentrant lock with a timeout on acquisition.
 */
public class Lock {

	private Object lockObj = new Object();
	private Thread owner;
	private int lockCount;
	
	
	
	/**
	 * maxWait is in milliseconds. Returns false on timeout. A thread that already owns the lock
	 * only raises the count and never waits.
	 */
	public boolean acquireLock (int maxWait) throws InterruptedException {
	    Thread currentThread = Thread.currentThread();
	    synchronized (lockObj) {
	        if (owner == currentThread) {
	        	// Lock is reentrant. 
	            lockCount ++;
	            return true;
	        }
	        long waitedSoFar = 0;
	        while (owner != null) {
	        	// If the lock is still held, we subtract the elapsed time from the actual maxWait 
	            long t0 = System.currentTimeMillis();
	            long timeToWait = maxWait - waitedSoFar;
	            if (timeToWait <= 0) {
	            	// Timed out waiting for the lock release
	            	return false;
	            }
	            // The loop rechecks owner after each wake. Only time spent while the lock is still
	            // held is counted: with maxWait 500 and 200 already waited, the next wait is 300.
	            lockObj.wait(timeToWait);
	            if (owner != null) {
	                waitedSoFar += System.currentTimeMillis() - t0;
	            }
	        }
	        owner = currentThread;
	        lockCount = 1;
	    }
	    return true;
	}

	
	public void releaseLock () {
	    Thread currentThread = Thread.currentThread();
	    synchronized (lockObj) {
	        if (owner != currentThread)
	            throw new IllegalStateException();
	        // Each successful acquire needs a matching release. Only the last release frees the
	        // lock and wakes one waiter.
	        if (--lockCount == 0) {
	            owner = null;
	            lockObj.notify();
	        }
	    }    
	}
}
