/*
 * Downloads attachments one after another and makes square thumbnails of downloaded images,
 * reporting both to registered listeners. Callers queue local attachment ids and call
 * startDownload, which sets the in-progress flag and has the SyncService run
 * DownloadAttachement.startDownload. That loop takes ids through nextDownload until the queue is
 * empty and records ids left without a local file as failed. getThumbnailandStatus reads the same
 * queue, current id and failure sets to give a status code, and starts a background thread for a
 * missing thumbnail.
 */
package com.brivania.java.android.core;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityDb;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.service.SyncService;
import com.brivania.java.android.service.SyncServiceListener;
import com.brivania.java.android.ui.UIDataProvider;
import com.brivania.java.android.ui.expense.AttachmentFileUtil;
import com.brivania.java.android.ui.expense.AttachmentsActivity;
import com.brivania.rwjsdk.OAParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Downloads attachments (queue of AttachmentDb local ids, run by the SyncService) and makes the
 * thumbnails of the downloaded images.
 */
public class AttachmentManager {

	/**
	 * Codes for notifyListeners; any code other than the first four is sent as a queue update.
	 */
	private static final int DOWNLOAD_START = 0;
	private static final int DOWNLOAD_FINISH = 1;
	private static final int THUMBNAIL_CREATED = 2;
	private static final int THUMBNAIL_NOT_CREATED = 3;
	private static final int QUEUE_UPDATE = 4;

	private static AttachmentManager _instance = null;
	/**
	 * Set by startDownload before the service runs, cleared when the download loop ends or the
	 * service finishes without running it.
	 */
	private static volatile boolean _downloadInProgress = false;

	private final List<Integer> _downloadQueue = new CopyOnWriteArrayList<Integer>();
	/**
	 * Ids whose last attempt left no local file; an id leaves the set when queued again.
	 */
	private final Set<Integer> _failedDownloads = new CopyOnWriteArraySet<Integer>();
	/**
	 * Id being fetched now, null between downloads.
	 */
	private volatile Integer _currentDownload = null;
	/**
	 * Paths with a thumbnail thread running, so a path gets at most one thread at a time.
	 */
	private final Set<String> _thumbnailsInProcess = new CopyOnWriteArraySet<String>();
	private final Set<String> _thumbnailsFailed = new CopyOnWriteArraySet<String>();
	private final Set<AttachmentManagerListener> _listeners = new CopyOnWriteArraySet<AttachmentManagerListener>();
	private final DownloadAttachement _downloader = new DownloadAttachement();

	/**
	 * Result of getThumbnailandStatus: 0 thumbnail ready, 1 not downloaded, 2 queued, 3 downloading,
	 * 4 thumbnail in process, 5 no preview, 6 download failed.
	 */
	public static class BitmapResult {
		private final int _resultCode;
		private final Bitmap _image;

		public BitmapResult(int resultCode, Bitmap image) {
			_resultCode = resultCode;
			_image = image;
		}

		public int getResultCode() {
			return _resultCode;
		}

		public Bitmap getImage() {
			return _image;
		}
	}

	/**
	 * Sync service listener whose startDownload() the SyncService runs for the "startDownload" action.
	 */
	public class DownloadAttachement implements SyncServiceListener {

		/** Downloads the queued attachments one after the other; false if one failed. */
		public boolean startDownload() {
			boolean result = true;
			try {
				Integer id;
				while ((id = nextDownload()) != null) {
					notifyListeners(DOWNLOAD_START);
					AttachmentDb attachment = AttachmentDb.getAttachment(id);
					try {
						if (attachment != null && attachment.getWebid() > 0) {
							new Connector().retrieveAttachmentData(attachment.getWebid());
						}
					}
					catch (OAParserException e) {
						e.printStackTrace();
					}
					// Read again after the retrieval; whether a local copy now exists decides
					// failure, also when the parser threw.
					attachment = AttachmentDb.getAttachment(id);
					if (attachment == null || !AttachmentFileUtil.hasAttachmentLocalCopy(attachment)) {
						_failedDownloads.add(id);
						result = false;
					}
					_currentDownload = null;
					notifyListeners(DOWNLOAD_FINISH);
				}
			}
			finally {
				// Clears the state and unregisters the listener even when the loop ends with an
				// exception.
				_currentDownload = null;
				_downloadInProgress = false;
				SyncService.removeServiceListener(this);
			}
			return result;
		}

		@Override
		public void syncTaskFinished(boolean resultOfOperation) {
			// the service ended without running startDownload (e.g. offline)
			_downloadInProgress = false;
			notifyListeners(QUEUE_UPDATE);
		}

		@Override
		public void syncTaskFinished(boolean resultOfOperation, Serializable objectToTransfer) {
			syncTaskFinished(resultOfOperation);
		}
	}

	public static synchronized AttachmentManager getInstance() {
		if (_instance == null) {
			_instance = new AttachmentManager();
		}
		return _instance;
	}

	public static boolean instanceCreated() {
		return _instance != null;
	}

	public static boolean isDownloadInProgress() {
		return _downloadInProgress;
	}

	public static int getNumberOfAttachments(EntityDb parent) {
		return AttachmentsActivity.getAttachmentCounter(parent);
	}

	/** Attachments of the envelope and of its tickets. */
	public static int getTotalNumberOfAttachmentsInEnvelope(EnvelopeDb envelope) {
		// Tickets marked deleted are not counted.
		int count = getNumberOfAttachments(envelope);
		for (TicketDb ticket : DbHelper.getInstance().getTicketsForEnvelope(envelope.getId())) {
			count += getNumberOfAttachments(ticket);
		}
		return count;
	}

	public void addListener(AttachmentManagerListener listener) {
		_listeners.add(listener);
	}

	public void removeListener(AttachmentManagerListener listener) {
		_listeners.remove(listener);
	}

	public synchronized void addToDownloadQueue(Integer attachmentId) {
		_failedDownloads.remove(attachmentId);
		_downloadQueue.add(attachmentId);
		notifyListeners(QUEUE_UPDATE);
	}

	/**
	 * Skips an id already queued or being downloaded; synchronized like nextDownload, so the check
	 * and the dequeue don't interleave.
	 */
	public synchronized void addToDownloadQueuWithPresenceCheck(Integer attachmentId) {
		if (!isAttachmentInDownloadQueue(attachmentId) && !attachmentId.equals(_currentDownload)) {
			addToDownloadQueue(attachmentId);
		}
	}

	public void addToDownloadQueuWithPresenceCheck(ArrayList<Integer> attachmentIds) {
		for (Integer attachmentId : attachmentIds) {
			addToDownloadQueuWithPresenceCheck(attachmentId);
		}
	}

	public synchronized void removeFromDownloadQueue(Integer attachmentId) {
		_downloadQueue.remove(attachmentId);
		notifyListeners(QUEUE_UPDATE);
	}

	public boolean isAttachmentInDownloadQueue(Integer attachmentId) {
		return _downloadQueue.contains(attachmentId);
	}

	/** Has the SyncService download the queue. */
	public void startDownload() {
		_downloadInProgress = true;
		SyncService.runSyncTask(_downloader, "startDownload", null);
	}

	private synchronized Integer nextDownload() {
		// Takes the head of the queue and marks it current in one synchronized step; null ends the
		// download loop.
		_currentDownload = _downloadQueue.isEmpty() ? null : _downloadQueue.remove(0);
		return _currentDownload;
	}

	/** Status of the attachment with that local id and, when ready, the thumbnail of its image. */
	public BitmapResult getThumbnailandStatus(int attachmentId) {
		// Checks run in order: downloading 3, queued 2, no local copy 6 after a failed attempt
		// else 1, not an image or thumbnail failed 5, thumbnail ready 0, else a thumbnail is
		// started and 4 returned. A missing thumbnail file has length 0, like an empty one.
		if (Integer.valueOf(attachmentId).equals(_currentDownload)) {
			return new BitmapResult(3, null);
		}
		if (isAttachmentInDownloadQueue(attachmentId)) {
			return new BitmapResult(2, null);
		}
		AttachmentDb attachment = AttachmentDb.getAttachment(attachmentId);
		if (attachment == null || !AttachmentFileUtil.hasAttachmentLocalCopy(attachment)) {
			return new BitmapResult(_failedDownloads.contains(attachmentId) ? 6 : 1, null);
		}
		String path = attachment.getFilepath_c();
		if (!AttachmentFileUtil.isImageFile(path) || _thumbnailsFailed.contains(path)) {
			return new BitmapResult(5, null);
		}
		String thumbnailPath = AttachmentDb.getAttachmentThumbFilePath(path);
		Bitmap thumbnail = new File(thumbnailPath).length() > 0 ? AttachmentDb.loadBitmapFromFile(thumbnailPath) : null;
		if (thumbnail != null) {
			return new BitmapResult(0, thumbnail);
		}
		// The caller later gets THUMBNAIL_CREATED or NOT_CREATED, after which asking again yields
		// 0 or 5.
		createThumbnail(path);
		return new BitmapResult(4, null);
	}

	private void createThumbnail(final String path) {
		// Set.add returns false for a path already in process, so a second request starts no
		// thread.
		if (!_thumbnailsInProcess.add(path)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean created = false;
				try {
					int size = UIDataProvider.getGridItemSize();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);
					// Decodes at reduced size: a 3000×2000 image with grid size 200 gives
					// inSampleSize 2000/200 = 10, which the decoder rounds down to the power of
					// two 8; small images get 1.
					options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
					options.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFile(path, options);
					if (bitmap != null) {
						// extractThumbnail scales and centre-crops to a size-by-size square,
						// stored as JPEG at quality 80.
						Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, size, size);
						FileOutputStream out = new FileOutputStream(AttachmentDb.getAttachmentThumbFileStorage(new File(path)));
						created = thumbnail.compress(CompressFormat.JPEG, 80, out);
						out.close();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// A null bitmap or any exception marks the path failed; nothing removes it from
				// that set, so it is not tried again.
				if (!created) {
					_thumbnailsFailed.add(path);
				}
				_thumbnailsInProcess.remove(path);
				notifyListeners(created ? THUMBNAIL_CREATED : THUMBNAIL_NOT_CREATED);
			}
		}).start();
	}

	/**
	 * Runs on the calling thread, so thumbnail events arrive on the worker thread that made the
	 * thumbnail.
	 */
	private void notifyListeners(int notification) {
		for (AttachmentManagerListener listener : _listeners) {
			switch (notification) {
			case DOWNLOAD_START:
				listener.notifyDownloadStart(this);
				break;
			case DOWNLOAD_FINISH:
				listener.notifyDownloadFinish(this);
				break;
			case THUMBNAIL_CREATED:
				listener.notifyThumbNailCreated(this);
				break;
			case THUMBNAIL_NOT_CREATED:
				listener.notifyThumbNailNotCreated(this);
				break;
			default:
				listener.notifyOnQueueUpdate(this);
				break;
			}
		}
	}
}
