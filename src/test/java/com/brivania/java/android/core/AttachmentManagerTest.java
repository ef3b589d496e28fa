package com.brivania.java.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.TicketDb;
import com.brivania.java.android.ui.UIDataProvider;
import com.brivania.java.android.ui.expense.AttachmentsActivity;
import com.brivania.java.android.ui.expense.ImageDisplayActivity;
import com.brivania.java.android.ui.expense.TicketEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.Host;

public class AttachmentManagerTest extends Harness {
	private ActivityController<AttachmentsActivity> attachmentsOfTicket(int ticketWebId) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TicketDb ticket = (TicketDb) DbHelper.getInstance().getRecordsWithWebId(TicketDb.class, ticketWebId);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), TicketEditActivity.class).putExtra("ticketID", ticket.getId());
		ActivityController<TicketEditActivity> edit = Robolectric.buildActivity(TicketEditActivity.class, open).setup();
		edit.get().findViewById(R.id.attachments_zone).performClick();
		ActivityController<AttachmentsActivity> attachments = Host.startNext(edit, AttachmentsActivity.class);
		Host.turn();
		return attachments;
	}

	@Test
	public void aServerAttachmentIsDownloadedShownAsThumbnailAndOpened() throws Exception {
		loggedIn(USER, PASSWORD);
		home();
		ActivityController<AttachmentsActivity> attachments = attachmentsOfTicket(210);
		assertTrue(texts(attachments.get()), texts(attachments.get()).contains("Tap to download|hotel_receipt.png|"));
		GridView grid = (GridView) attachments.get().findViewById(R.id.attachments_gridview);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ImageView cell = (ImageView) grid.getChildAt(0).findViewById(R.id.attachment_grid_thumbnail);
		assertTrue("thumbnail shown", Host.runUntil(() -> cell.getVisibility() == View.VISIBLE, 60000));
		AttachmentDb attachment = (AttachmentDb) DbHelper.getInstance().getRecordsWithWebId(AttachmentDb.class, 220);
		assertEquals(1, BitmapFactory.decodeFile(attachment.getFilepath_c()).getWidth());
		Bitmap thumbnail = BitmapFactory.decodeFile(AttachmentDb.getAttachmentThumbFilePath(attachment.getFilepath_c()));
		assertEquals(UIDataProvider.getGridItemSize(), thumbnail.getWidth());
		assertEquals(thumbnail.getWidth(), ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ActivityController<ImageDisplayActivity> image = Host.startNext(attachments, ImageDisplayActivity.class);
		assertTrue(texts(image.get()), texts(image.get()).contains("hotel_receipt.png|1 / 1|"));
	}

	@Test
	public void aDownloadNeedsTheNetworkAndOneTheServerDoesNotAnswerIsShownAsFailed() throws Exception {
		loggedIn(USER, PASSWORD);
		home();
		ActivityController<AttachmentsActivity> attachments = attachmentsOfTicket(210);
		GridView grid = (GridView) attachments.get().findViewById(R.id.attachments_gridview);
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertFalse(AttachmentManager.getInstance().isAttachmentInDownloadQueue(((AttachmentDb) grid.getAdapter().getItem(0)).getId()));
		assertEquals("no download started", 0, Host.turn());
		shadowOf(network).setActiveNetworkInfo(connected);
		server.stop();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		TextView label = (TextView) grid.getChildAt(0).findViewById(R.id.attachment_grid_download_label);
		assertTrue(Host.runUntil(() -> label.getText().toString().equals("download failed"), 60000));
	}
}
