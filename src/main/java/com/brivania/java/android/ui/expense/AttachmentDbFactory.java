package com.brivania.java.android.ui.expense;

import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.EntityTranDb;

import java.io.File;

/**
 * Creates new (not yet saved) attachments of a parent from a file on the device.
 */
public class AttachmentDbFactory {

	/** New attachment of the parent ("E<id>"/"T<id>") holding a copy of the file in the attachment storage. */
	public static AttachmentDb createAttachment(String parentId, File file) {
		String path;
		try {
			File copy = AttachmentDb.getAttachmentFileStorage(AttachmentFileUtil.getExtension(file.getName()));
			AttachmentFileUtil.copy(file, copy);
			path = copy.getAbsolutePath();
		}
		catch (Exception e) {
			throw new IllegalStateException("Could not copy the file into the attachment storage", e);
		}
		AttachmentDb attachment = new AttachmentDb();
		attachment.setSyncStatus(EntityTranDb.eSyncStatus.oatSyncFromPC);
		attachment.setFilepath_c(path);
		attachment.setFile_name(file.getName());
		attachment.setParentid(parentId);
		return attachment;
	}
}
