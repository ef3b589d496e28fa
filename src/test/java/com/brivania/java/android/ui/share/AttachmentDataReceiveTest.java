/*
 * Shares a JPEG into the app the way another app would. It writes a yellow 320×240 image under
 * external storage, resolves an ACTION_SEND intent through the package manager, and starts the
 * activity that resolves. Picking the envelope with web id 200 in the spinner retitles the screen,
 * and Attach is then pressed. The test then checks that the envelope holds exactly one attachment
 * with the photo's name and bytes, and that the attachments screen started by the share lists it.
 */
package com.brivania.java.android.ui.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.Spinner;

import com.brivania.java.android.Harness;
import com.brivania.java.android.R;
import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.EnvelopeDb;
import com.brivania.java.android.ui.expense.AttachmentsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import host.Host;

public class AttachmentDataReceiveTest extends Harness {
	@Test
	public void anImageSharedFromAnotherAppLandsInTheChosenEnvelope() throws Exception {
		home(USER);
		storage();
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/taxi.jpg");
		photo.getParentFile().mkdirs();
		// The image's exact bytes are never predicted: the stored attachment is later compared
		// with whatever the JPEG encoder wrote at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.YELLOW);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// the other app's share: Android picks the activity whose intent filter takes it
		Context context = RuntimeEnvironment.getApplication();
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		// Resolving with flags 0 and asserting the target's class name shows that the app's
		// manifest filter takes an image/jpeg send.
		ActivityInfo target = context.getPackageManager().resolveActivity(send, 0).activityInfo;
		assertEquals(AttachmentDataReceiveActivity.class.getName(), target.name);
		// setClassName makes the intent explicit for the resolved component, while the action,
		// type and stream extra stay as the sending app set them.
		ActivityController<AttachmentDataReceiveActivity> share = Robolectric.buildActivity(AttachmentDataReceiveActivity.class, send.setClassName(target.packageName, target.name)).setup();
		Host.turn();
		assertTrue(texts(share.get()), texts(share.get()).startsWith("Choose expense report|"));
		// Attach starts disabled, before an envelope is chosen.
		assertFalse(share.get().findViewById(R.id.buttonAttach).isEnabled());
		Spinner envelopes = (Spinner) share.get().findViewById(R.id.spinnerEnvelope);
		int position = 0;
		// Non-envelope items in the spinner, such as a prompt row, are skipped; the loop has no
		// bound, so it relies on an envelope with web id 200 being listed.
		while (!(envelopes.getItemAtPosition(position) instanceof EnvelopeDb) || ((EnvelopeDb) envelopes.getItemAtPosition(position)).getWebid() != 200)
			position++;
		envelopes.setSelection(position);
		Host.turn();
		assertTrue(texts(share.get()), texts(share.get()).startsWith("Client visit Acme|"));
		share.get().findViewById(R.id.buttonAttach).performClick();
		EnvelopeDb envelope = record(EnvelopeDb.class, 200);
		// Attachments are found by the parent id built from the envelope, not by the envelope's
		// own id.
		List<AttachmentDb> attachments = AttachmentDb.getAttachmentsList(AttachmentDb.constructParentId(envelope));
		assertEquals(1, attachments.size());
		assertEquals("taxi.jpg", attachments.get(0).getFile_name());
		// Equal bytes show that the file at the attachment's stored path holds the same content as
		// the shared photo.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(attachments.get(0).getFilepath_c()).toPath()));
		ActivityController<AttachmentsActivity> screen = Host.startNext(share, AttachmentsActivity.class);
		shows(screen.get(), "|taxi.jpg|");
	}
}
