package com.brivania.java.android.core;

/**
 * Interface to be notified of the downloads and thumbnails of the AttachmentManager
 */
public interface AttachmentManagerListener {
	public void notifyDownloadStart(AttachmentManager attachmentManager);
	public void notifyDownloadFinish(AttachmentManager attachmentManager);
	public void notifyThumbNailCreated(AttachmentManager attachmentManager);
	public void notifyThumbNailNotCreated(AttachmentManager attachmentManager);
	public void notifyOnQueueUpdate(AttachmentManager attachmentManager);
}
