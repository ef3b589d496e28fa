/*
 * Drives the attachments screen of ticket 210 against the test server: a tap on a grid cell
 * downloads the attachment, a second tap opens the image viewer, and a selection of cells can be
 * downloaded at once. Each test signs in, prepares storage and waits on the host loop for the
 * background work before it checks files, labels or database paths. The last test renders real
 * JPEGs, pinches and swipes on the viewer's window and reads the image matrix to check zoom, pan
 * and paging.
 */
package com.brivania.java.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.ui.UIDataProvider;
import com.brivania.java.android.ui.expense.AttachmentsActivity;
import com.brivania.java.android.ui.expense.ImageDisplayActivity;
import com.brivania.java.android.ui.expense.TouchImageView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import host.Host;

public class AttachmentManagerTest extends Harness {
	@Test
	public void aServerAttachmentIsDownloadedShownAsThumbnailAndOpened() throws Exception {
		home(USER);
		storage();
		ActivityController<AttachmentsActivity> attachments = attachmentsOf(editTicket(210));
		shows(attachments.get(), "Tap to download|hotel_receipt.png|");
		GridView grid = (GridView) attachments.get().findViewById(R.id.attachments_gridview);
		// The first tap on a cell not yet downloaded starts its download; the thumbnail only
		// becomes visible once the download ends.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ImageView cell = (ImageView) grid.getChildAt(0).findViewById(R.id.attachment_grid_thumbnail);
		assertTrue("thumbnail shown", Host.runUntil(() -> cell.getVisibility() == View.VISIBLE, 60000));
		AttachmentDb attachment = record(AttachmentDb.class, 220);
		// The downloaded file decodes to a bitmap 1 pixel wide, while the thumbnail file, whose
		// path is derived from the file's path, is scaled to the grid item size, and the cell
		// shows that thumbnail.
		assertEquals(1, BitmapFactory.decodeFile(attachment.getFilepath_c()).getWidth());
		Bitmap thumbnail = BitmapFactory.decodeFile(AttachmentDb.getAttachmentThumbFilePath(attachment.getFilepath_c()));
		assertEquals(UIDataProvider.getGridItemSize(), thumbnail.getWidth());
		assertEquals(thumbnail.getWidth(), ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
		// A tap on a cell already downloaded opens the viewer instead, showing the file name and
		// its position "1 / 1".
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ActivityController<ImageDisplayActivity> image = Host.startNext(attachments, ImageDisplayActivity.class);
		shows(image.get(), "hotel_receipt.png|1 / 1|");
	}

	@Test
	public void aDownloadNeedsTheNetworkAndOneTheServerDoesNotAnswerIsShownAsFailed() throws Exception {
		home(USER);
		storage();
		ActivityController<AttachmentsActivity> attachments = attachmentsOf(editTicket(210));
		GridView grid = (GridView) attachments.get().findViewById(R.id.attachments_gridview);
		// The previous connection is kept so it can be restored after the check without a network.
		NetworkInfo connected = network(null);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Without a network the tap queues nothing, and the host loop has no work to run.
		assertFalse(AttachmentManager.getInstance().isAttachmentInDownloadQueue(((AttachmentDb) grid.getAdapter().getItem(0)).getId()));
		assertEquals("no download started", 0, Host.turn());
		network(connected);
		// With the network back but the server stopped, the download fails and the cell's label
		// says so.
		server.stop();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		TextView label = (TextView) grid.getChildAt(0).findViewById(R.id.attachment_grid_download_label);
		assertTrue(Host.runUntil(() -> label.getText().toString().equals("download failed"), 60000));
	}

	@Test
	public void theSelectedAttachmentsAreAllDownloaded() throws Exception {
		// A second attachment, 221, linked to 220 through attachmentid and carrying a red 640 by
		// 480 JPEG.
		serverRecord("Attachment", "id", "221", "attachmentid", "220", "file_name", "taxi.jpg", "hash_name", "7a1d", "created", "2026-12-07 00:00:00", "base64_data", jpeg(Color.RED));
		home(USER);
		storage();
		ActivityController<AttachmentsActivity> attachments = attachmentsOf(editTicket(210));
		GridView grid = (GridView) attachments.get().findViewById(R.id.attachments_gridview);
		// In selection mode the taps select the two cells instead of downloading them; the
		// download menu item then fetches all the selected ones, and the test waits until both
		// records have a file path.
		shadowOf(attachments.get()).clickMenuItem(R.id.attachment_select);
		for (int i = 0; i < 2; i++)
			grid.performItemClick(grid.getChildAt(i), i, 0);
		shadowOf(attachments.get()).clickMenuItem(R.id.attachment_download);
		assertTrue(Host.runUntil(() -> record(AttachmentDb.class, 220).getFilepath_c() != null && record(AttachmentDb.class, 221).getFilepath_c() != null, 60000));
	}

	/** A photo of the colour as the camera saves it, base64 as the server keeps it. */
	private static String jpeg(int color) {
		// A 640 by 480 bitmap filled with the colour, compressed as JPEG at quality 90 and encoded
		// with the standard Base64 alphabet.
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** Two fingers at the point move from the distance (each way, x and y) to the other, and leave. */
	private static void pinch(View window, float x, float y, float from, float to) {
		// All events share one down time; the first finger lands at (x - from, y - from) and the
		// second at (x + from, y + from), so the fingers start 2 * from apart on each axis.
		long down = SystemClock.uptimeMillis();
		fingers(window, MotionEvent.ACTION_DOWN, down, down, x - from, y - from);
		// Pointer index 1, shifted into the action, marks the second finger going down.
		fingers(window, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, down + 10, x - from, y - from, x + from, y + from);
		float d = from;
		// Ten moves spread the distance evenly, 20 ms apart; with from 30 and to 150, step 5 gives
		// d = 30 + 120 * 5 / 10 = 90. d keeps the last distance, so both fingers lift where they
		// stopped.
		for (int step = 1; step <= 10; step++) {
			d = from + (to - from) * step / 10;
			fingers(window, MotionEvent.ACTION_MOVE, down, down + 10 + 20 * step, x - d, y - d, x + d, y + d);
		}
		fingers(window, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, down + 240, x - d, y - d, x + d, y + d);
		fingers(window, MotionEvent.ACTION_UP, down, down + 250, x - d, y - d);
		Host.turn();
	}

	/** One finger moves quickly from the point by dx to the left, and leaves. */
	private static void swipe(View window, float x, float y, float dx) {
		long down = SystemClock.uptimeMillis();
		// Ten moves of dx / 10 each, 10 ms apart; a dx of 200 moves 20 pixels a step within 100
		// ms, and the finger lifts at x - dx.
		fingers(window, MotionEvent.ACTION_DOWN, down, down, x, y);
		for (int step = 1; step <= 10; step++)
			fingers(window, MotionEvent.ACTION_MOVE, down, down + 10 * step, x - dx * step / 10, y);
		fingers(window, MotionEvent.ACTION_UP, down, down + 110, x - dx, y);
		Host.turn();
	}

	/**
	 * The nine values of the image's current matrix; MSCALE_X gives the zoom and MTRANS_X the
	 * horizontal offset.
	 */
	private static float[] matrix(TouchImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values;
	}

	// under the device's graphics a downloaded photo opens in the viewer; a pinch zooms it and a drag then pans it
	// while the pager stays; zoomed out again, a swipe goes to the next picture
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "h800dp")
	public void aDownloadedPhotoIsZoomedAndPannedInTheViewer() throws Exception {
		// Attachment 220 gets a blue JPEG, so both attachments are 640 pixels wide under the
		// native graphics.
		serverRecord("Attachment", "id", "220", "file_name", "hotel_receipt.jpg", "base64_data", jpeg(Color.BLUE));
		serverRecord("Attachment", "id", "221", "attachmentid", "220", "file_name", "taxi.jpg", "hash_name", "7a1d", "created", "2026-12-07 00:00:00", "base64_data", jpeg(Color.RED));
		home(USER);
		storage();
		ActivityController<AttachmentsActivity> attachments = attachmentsOf(editTicket(210));
		GridView grid = (GridView) attachments.get().findViewById(R.id.attachments_gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// Each attachment is downloaded in turn, and the test waits for its thumbnail before
		// tapping the next.
		for (int i = 0; i < 2; i++) {
			grid.performItemClick(grid.getChildAt(i), i, 0);
			View cell = grid.getChildAt(i).findViewById(R.id.attachment_grid_thumbnail);
			assertTrue("thumbnail shown", Host.runUntil(() -> cell.getVisibility() == View.VISIBLE, 60000));
		}
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ActivityController<ImageDisplayActivity> viewer = Host.startNext(attachments, ImageDisplayActivity.class);
		Host.turn();
		View window = viewer.get().getWindow().getDecorView();
		ViewPager pager = (ViewPager) viewer.get().findViewById(R.id.pager);
		TouchImageView image = null;
		// The pager may hold neighbouring pages; the current one is the child whose left edge
		// matches the pager's scroll.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				image = (TouchImageView) pager.getChildAt(i).findViewById(R.id.attachment_details_pager_image);
		assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// below the page's header, in the middle of the picture
		int[] at = new int[2];
		image.getLocationInWindow(at);
		View header = ((View) image.getParent()).findViewById(R.id.attachment_details_header);
		// The point lies halfway between the header's bottom and the image's height, so the
		// gestures land on the picture and not on the header.
		float x = at[0] + image.getWidth() / 2f, y = at[1] + (header.getBottom() + image.getHeight()) / 2f;
		// The scale at which the picture fits the screen, the baseline for the zoom checks.
		float fit = matrix(image)[Matrix.MSCALE_X];

		pinch(window, x, y, 30, 150);
		// Spreading the fingers from 30 to 150 must zoom past 1.5 times the fit scale.
		assertTrue(matrix(image)[Matrix.MSCALE_X] > 1.5 * fit);
		float left = matrix(image)[Matrix.MTRANS_X];
		// Once zoomed, a 200-pixel swipe pans the picture by 200 pixels, within one pixel, and the
		// pager stays on page 0.
		swipe(window, x + 100, y, 200);
		assertEquals(left - 200, matrix(image)[Matrix.MTRANS_X], 1);
		assertEquals(0, pager.getCurrentItem());

		// Two inward pinches bring the scale back to exactly the fit scale; at that scale the same
		// swipe turns the pager to page 1.
		pinch(window, x, y, 150, 30);
		pinch(window, x, y, 150, 30);
		assertEquals(fit, matrix(image)[Matrix.MSCALE_X], 0.001);
		swipe(window, x + 100, y, 200);
		assertEquals(1, pager.getCurrentItem());
	}
}
