/*
 * Callback pair through which SyncService reports a task's boolean result, optionally with a
 * payload.
 */
package com.brivania.java.android.service;

import java.io.Serializable;

public interface SyncServiceListener
{
	void syncTaskFinished(final boolean resultOfOperation);
	void syncTaskFinished(final boolean resultOfOperation, final Serializable objectToTransfer);
}
