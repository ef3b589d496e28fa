package com.brivania.java.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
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

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import host.Host;

public class AttachmentManagerTest extends Harness {
	@Test
	public void aServerAttachmentIsDownloadedShownAsThumbnailAndOpened() throws Exception {
		home(USER);
		storage();
		ActivityController<AttachmentsActivity> attachments = attachmentsOf(editTicket(210));
		shows(attachments.get(), "Tap to download|hotel_receipt.png|");
		GridView grid = (GridView) attachments.get().findViewById(R.id.attachments_gridview);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ImageView cell = (ImageView) grid.getChildAt(0).findViewById(R.id.attachment_grid_thumbnail);
		assertTrue("thumbnail shown", Host.runUntil(() -> cell.getVisibility() == View.VISIBLE, 60000));
		AttachmentDb attachment = record(AttachmentDb.class, 220);
		assertEquals(1, BitmapFactory.decodeFile(attachment.getFilepath_c()).getWidth());
		Bitmap thumbnail = BitmapFactory.decodeFile(AttachmentDb.getAttachmentThumbFilePath(attachment.getFilepath_c()));
		assertEquals(UIDataProvider.getGridItemSize(), thumbnail.getWidth());
		assertEquals(thumbnail.getWidth(), ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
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
		NetworkInfo connected = network(null);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertFalse(AttachmentManager.getInstance().isAttachmentInDownloadQueue(((AttachmentDb) grid.getAdapter().getItem(0)).getId()));
		assertEquals("no download started", 0, Host.turn());
		network(connected);
		server.stop();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		TextView label = (TextView) grid.getChildAt(0).findViewById(R.id.attachment_grid_download_label);
		assertTrue(Host.runUntil(() -> label.getText().toString().equals("download failed"), 60000));
	}
}
