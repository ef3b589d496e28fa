/*
 * Entity record for a file attachment, filled either from an XmlPullParser with an OAParser or
 * from a local AttachmentDb row. The database constructor copies the identifiers and names and,
 * for rows whose webid is 0, reads the file at the stored path into a Base64 string. The created
 * and updated element names are mapped to DateEntity.
 */
package com.brivania.rwjsdk;

import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.utils.Base64;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

public class Attachment extends EntityTran {
	
	private DateEntity created ;
	private DateEntity updated;
	public int attachmentid;
	public String file_name;
	public String hash_name;
	public String base64_data;
	
	@Override
	protected void initExternalHandlers() {
		externalHandlers.put("created", "DateEntity");
		externalHandlers.put("updated", "DateEntity");
	}
	
	@Override
	protected void initEntities() {
	}
	
	public Attachment(XmlPullParser xpp, OAParser parser) {
		super(xpp, parser);
	}
	
	public Attachment(AttachmentDb record)
	{
		super(record);
		id = record.getId();
		webid = record.getWebid();
		attachmentid = record.getAttachmentid();
		file_name = record.getFile_name();
		hash_name = record.getHash_name();
		
		try
		{
			// Only rows with webid 0 get their file encoded, and any other webid leaves
			// base64_data null. A failed read is printed and any other exception is dropped, so
			// base64_data also stays null in those cases.
			if(record.getWebid() == 0) base64_data = Base64.encodeFromFile(record.getFilepath_c());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		} catch(Exception ex){
			
		}
	}
	
	public DateEntity getCreated() {
		return created;
	}
	
	public void setDate(DateEntity created) {
		this.created = created;
	}	
	
	@Override
	public DateEntity getUpdated() {
		return updated;
	}

	@Override
	public void setUpdated(DateEntity updated) {
		this.updated = updated;
	}
	
	public String getFile_name() {
		return file_name;
	}
	
	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}
	
	public String getHash_name(){
		return hash_name;
	}

	public void setHash_name(String hash_name) {
		this.hash_name = hash_name;
	}

	public int getAttachmentid() {
		return attachmentid;
	}

	/**
	 * The id arrives as text, and Integer.parseInt throws NumberFormatException for empty or
	 * non-numeric input.
	 */
	public void setAttachmentid(String attachmentid) {
		this.attachmentid = Integer.parseInt(attachmentid);
	}

	public String getBase64_data()
	{
		return base64_data;
	}

	public void setBase64_data(String base64_data)
	{
		this.base64_data = base64_data;
	}

	public void setCreated(DateEntity created)
	{
		this.created = created;
	}
	
}
