/*
 * Tests the ticket attachments screen under Robolectric on a prepared device. Media answers both
 * the media store and the downloads documents authorities from the one static file it holds. Each
 * test picks a source from the "+" dialer and feeds the picker's result back. It then waits until
 * the grid shows the expected count and checks the AttachmentDb records. Ticket saves and fullSync
 * confirm what reached the server. Media.file is shared by the provider, the helpers and the
 * tests, so it must name the right file before each pick and result.
 */
package com.brivania.java.android.ui.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.GridView;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.TicketDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import host.Host;

public class AttachmentsTest extends Harness {
	/** The device's media store and the picker apps' documents: one file, with its display name and path. */
	public static class Media extends ContentProvider {
		/**
		 * Static so that both registered provider instances and the tests see one value; call()
		 * replaces it with the path it is given.
		 */
		static File file;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Selection, arguments and the Uri are ignored, so any Uri answers with the same
			// single row.
			MatrixCursor cursor = new MatrixCursor(projection);
			MatrixCursor.RowBuilder row = cursor.newRow();
			for (String column : projection)
				row.add(column.equals(OpenableColumns.DISPLAY_NAME) ? file.getName() : file.getAbsolutePath());
			return cursor;
		}

		/** MediaStore.scanFile, which Android calls for the file:// output of a camera intent. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The method name is not checked: any call takes its argument as the new file path and
			// answers with a fixed media Uri under EXTRA_STREAM.
			file = new File(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/9"));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A device with mounted external storage, a media store, and the app's storage and camera permissions granted. */
	private static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 100000 total blocks, with 50000 free and 50000 available, for the app's
		// OpenAir folder, so a space check there finds room.
		ShadowStatFs.registerStats(new File(Environment.getExternalStorageDirectory(), "OpenAir"), 100000, 50000, 50000);
		// The same class serves both authorities, so gallery Uris and downloads document Uris both
		// resolve to Media.file.
		Robolectric.setupContentProvider(Media.class, "media");
		Robolectric.setupContentProvider(Media.class, "com.android.providers.downloads.documents");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	private static File picture(File file, int width) throws Exception {
		// Creating the parent folders lets callers name paths such as Pictures/receipt.jpg on an
		// empty storage root.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The height is width * 3 / 4, so 640 gives 480 and 800 gives 600; the JPEG is blank
			// at quality 90.
			Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Opens the "+" dialer and picks the source; the picker app hands back the content Uri of Media.file (null: the camera's answer). */
	private static Intent pick(AttachmentsActivity attachments, int source, String uri) {
		attachments.findViewById(R.id.toolbar_fab_plus).performClick();
		attachments.findViewById(source).performClick();
		// The picker must be taken as started-for-result, because receiveResult needs that exact
		// intent to route the answer back.
		Intent picker = shadowOf(attachments).getNextStartedActivityForResult().intent;
		if (uri != null) {
			File file = Media.file;
			// The lambda captures the file named at this moment, so later changes to Media.file do
			// not change what this Uri reads. With a null uri no stream is registered, and opening
			// the Uri fails.
			shadowOf(attachments.getContentResolver()).registerInputStreamSupplier(Uri.parse(uri), () -> {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					// The supplier cannot throw a checked exception, so a missing file surfaces as
					// an unchecked one.
					throw new IllegalStateException(e);
				}
			});
		}
		return picker;
	}

	/** Back to the ticket, which saves: the record and then its attachments go to the server. */
	private static void saveTicket(ActivityController<AttachmentsActivity> attachments, ActivityController<TicketEditActivity> edit) {
		// The order matters: the back press sets the screen's result, returnResult delivers it to
		// the ticket editor, and only then does save run.
		attachments.get().onBackPressed();
		Host.returnResult(attachments, edit);
		save(edit);
	}

	private static TicketDb ticket(int webId) {
		return record(TicketDb.class, webId);
	}

	/** The attachments of the ticket, once the screen shows that many. */
	private static List<AttachmentDb> shown(ActivityController<AttachmentsActivity> attachments, TicketDb ticket, int count) {
		GridView grid = (GridView) attachments.get().findViewById(R.id.attachments_gridview);
		// Polls for up to 60000 ms until the grid's adapter count matches, then reads the ticket's
		// attachments from the database by parent id.
		assertTrue("attachments shown", Host.runUntil(() -> grid.getAdapter().getCount() == count, 60000));
		return AttachmentDb.getAttachmentsList(AttachmentDb.constructParentId(ticket));
	}

	@Test
	public void aPictureFromTheGalleryIsAttachedToTheTicketAndUploadedWithItsSave() throws Exception {
		home(USER);
		device();
		Media.file = picture(new File(Environment.getExternalStorageDirectory(), "Pictures/receipt.jpg"), 640);
		ActivityController<TicketEditActivity> edit = editTicket(211);
		ActivityController<AttachmentsActivity> attachments = attachmentsOf(edit);
		// a picture that the media store can no longer open: the error shows and nothing is attached
		File receipt = Media.file;
		// Media.file now names a file that was never written, and no stream is registered for the
		// Uri ending in /6.
		Media.file = new File(Environment.getExternalStorageDirectory(), "Pictures/deleted.jpg");
		Intent unreadable = pick(attachments.get(), R.id.fab2_dialer, null);
		shadowOf(attachments.get()).receiveResult(unreadable, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/6")));
		assertTrue("error shown", Host.runUntil(() -> dialogs().contains("Error|Unable to save attachment"), 60000));
		// A count of 0 checks both the grid and the database after the failed pick.
		assertEquals(0, shown(attachments, ticket(211), 0).size());

		Media.file = receipt;
		Intent gallery = pick(attachments.get(), R.id.fab2_dialer, "content://media/external/images/media/7");
		shadowOf(attachments.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		AttachmentDb attachment = shown(attachments, ticket(211), 1).get(0);
		assertEquals("receipt.jpg", attachment.getFile_name());
		// The 640-pixel source is stored 320 pixels wide, so the attachment is a scaled copy.
		assertEquals(320, BitmapFactory.decodeFile(attachment.getFilepath_c()).getWidth());
		saveTicket(attachments, edit);
		// The ticket's attachment id becomes positive only once the upload after the save has
		// finished.
		assertTrue("uploaded", Host.runUntil(() -> ticket(211).getAttachmentid() > 0, 60000));
		fullSync();
		AttachmentDb uploaded = AttachmentDb.getAttachmentsList(AttachmentDb.constructParentId(ticket(211))).get(0);
		assertTrue(uploaded.getWebid() > 0);
		assertEquals(uploaded.getWebid(), ticket(211).getAttachmentid());
		assertEquals("receipt.jpg", uploaded.getFile_name());
	}

	@Test
	public void aCameraPhotoIsAttachedAndRenamedAndADocumentIsAttachedAndOpenedByAnotherApp() throws Exception {
		home(USER);
		device();
		ActivityController<AttachmentsActivity> attachments = attachmentsOf(editTicket(211));
		Intent camera = pick(attachments.get(), R.id.fab1_dialer, null);
		// The picture must exist before the result arrives; the camera's result carries no data
		// intent.
		picture(Media.file, 800);
		shadowOf(attachments.get()).receiveResult(camera, Activity.RESULT_OK, null);
		AttachmentDb photo = shown(attachments, ticket(211), 1).get(0);
		// The stored name is IMG_, eight digits, an underscore, six digits and .jpeg.
		assertTrue(photo.getFile_name(), photo.getFile_name().matches("IMG_\\d{8}_\\d{6}\\.jpeg"));
		// The photo carries an EXIF date-time tag.
		assertNotNull(new ExifInterface(photo.getFilepath_c()).getAttribute(ExifInterface.TAG_DATETIME));
		GridView grid = (GridView) attachments.get().findViewById(R.id.attachments_gridview);
		// Select mode has to be on before a cell tap selects rather than opens, and the rename
		// acts on the selection.
		shadowOf(attachments.get()).clickMenuItem(R.id.attachment_select);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		shadowOf(attachments.get()).clickMenuItem(R.id.attachment_rename);
		type("Taxi");
		// "Taxi" typed into the rename dialog keeps the extension, giving Taxi.jpeg.
		assertEquals("Taxi.jpeg", AttachmentDb.getAttachment(photo.getId()).getFile_name());

		// a document that its app can no longer open: the error shows
		Media.file = new File(Environment.getExternalStorageDirectory(), "deleted.pdf");
		Intent unreadable = pick(attachments.get(), R.id.fab3_dialer, null);
		shadowOf(attachments.get()).receiveResult(unreadable, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/11")));
		assertTrue("error shown", Host.runUntil(() -> dialogs().contains("Error|Unable to save attachment"), 60000));

		Media.file = new File(Environment.getExternalStorageDirectory(), "invoice.pdf");
		// Real bytes are written so that the copy's content can be compared afterwards.
		Files.write(Media.file.toPath(), "%PDF-1.4 invoice".getBytes());
		Intent documents = pick(attachments.get(), R.id.fab3_dialer, "content://com.android.providers.downloads.documents/document/12");
		shadowOf(attachments.get()).receiveResult(documents, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/12")));
		AttachmentDb document = shown(attachments, ticket(211), 2).get(1);
		assertEquals("invoice.pdf", document.getFile_name());
		assertEquals("%PDF-1.4 invoice", new String(Files.readAllBytes(new File(document.getFilepath_c()).toPath())));
		// Pending work runs before the tap, so the grid cells are in place.
		Host.turn();
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent view = shadowOf(attachments.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The view intent points at the app's local copy, not the provider's Uri.
		assertEquals(document.getFilepath_c(), view.getData().getPath());
	}

	@Test
	public void aServerAttachmentDeletedOnTheScreenIsDeletedOnTheServerWithTheTicketsSave() throws Exception {
		home(USER);
		device();
		// Ticket 210 starts with server attachment 220 already linked.
		assertEquals(220, ticket(210).getAttachmentid());
		ActivityController<TicketEditActivity> edit = editTicket(210);
		ActivityController<AttachmentsActivity> attachments = attachmentsOf(edit);
		GridView grid = (GridView) attachments.get().findViewById(R.id.attachments_gridview);
		shadowOf(attachments.get()).clickMenuItem(R.id.attachment_select);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		shadowOf(attachments.get()).clickMenuItem(R.id.attachment_delete);
		confirm();
		Host.turn();
		// The grid empties at once, but the record and the server attachment remain until the
		// ticket is saved.
		assertEquals(0, grid.getAdapter().getCount());
		saveTicket(attachments, edit);
		assertTrue("deleted", Host.runUntil(() -> record(AttachmentDb.class, 220) == null, 60000));
		fullSync();
		// After sync, the ticket's attachment id is back to 0 and the local record is gone.
		assertEquals(0, ticket(210).getAttachmentid());
		assertNull(record(AttachmentDb.class, 220));
	}
}
