package com.brivania.java.android.db;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.brivania.java.android.core.DaoManager;
import com.brivania.java.android.utils.Base64;
import com.brivania.java.android.utils.DateTimeHelper;
import com.brivania.rwjsdk.Attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Attachment entity.
 */
@DatabaseTable(tableName = "Attachment")
public class AttachmentDb extends EntityTranDb implements Serializable {

	
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -3351239913341979641L;

	/**
	 * File extension.
	 */
	private String _fileExtension = "";
	
	/**
	 * base64_data.
	 */
	private String base64_data;

	/**
	 * Primary key.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int id;	

	/**
	 * Web ID.
	 */
	@DatabaseField(columnName = "webid")
	private int webid;

	@DatabaseField(columnName = "attachmentid")
	private int attachmentid;

	/**
	 * hash_name.
	 */
	@DatabaseField(columnName = "hash_name")
	private String hash_name;
	
	@DatabaseField(columnName = "file_name")
	private String file_name;

	@DatabaseField(columnName = "updated")
	private Date updated;

	@DatabaseField(columnName = "created")
	private Date created;
	
	/**
	 * Key of the owning record in the form built by constructParentId, for example "E12" or "T7".
	 */
	@DatabaseField(columnName = "parentid")
	private String parentid;
	
	/**
	 * Absolute path of the decoded file on external storage. It is set by decodeAttachment and
	 * removed from disk by delete().
	 */
	@DatabaseField(columnName = "filepath_c")
	private String filepath_c;

	/**
	 * Default constructor.
	 */
	public AttachmentDb() {
		// Both timestamps start as the same instant, so a new record has created equal to updated.
		this.updated = DateTimeHelper.getCurrentTime();
		this.created = this.updated;
	}

	/**
	 * Constructor that sets POJO for database entity.
	 * 
	 * @param record
	 *            POJO
	 */
	public AttachmentDb(Attachment record) {
		// record.getUpdated() must be non-null here. created is copied only when present;
		// otherwise it stays null, because this constructor does not run the default one.
		super(record);
		this.id = record.getId();		
		this.webid = record.getWebid();
		this.attachmentid = record.getAttachmentid();
		this.file_name = record.getFile_name();
		this.hash_name = record.getHash_name();
		this.updated = record.getUpdated().getDate();
		if (record.getCreated() != null) {
			this.created = record.getCreated().getDate();
		}
		this.base64_data = record.getBase64_data();
	}

	/**
	 * Save record to database.
	 */
	public boolean save() throws Exception {
		// Upsert. A non-empty base64 payload is first written to a new file. The row is then
		// matched by webid, falling back to the local id, and is created if neither matches.
		// Returns false only on SQLException; file errors are thrown.
		boolean retval = false;
		
		if (base64_data != null && base64_data.length() > 0) {
			decodeAttachment();
		}
		
		EntityDb parent = null;
		// attachmentid takes precedence over webid when looking up the owning envelope or ticket.
		if (attachmentid > 0)
			parent = getParent(attachmentid);
		else if (webid > 0)
			parent = getParent(webid);
		if (parent != null)
			parentid = constructParentId(parent);
		
		DbHelper.getInstance();
		try {
			Dao<AttachmentDb, Integer> daoEntity = DaoManager.getInstance()
					.getDao(AttachmentDb.class);
			List<AttachmentDb> recs = null;
			
			// webid is tried first. The local id is used only when webid gives no match.
			if (webid > 0)
				recs = daoEntity.queryForEq("webid", this.webid);
			if ((recs == null || recs.size() == 0) && id > 0)
				recs = daoEntity.queryForEq("id", this.id);
			
			if (recs == null || recs.size() == 0) {
				daoEntity.create(this);
			} else {
				// Set the identifier from existing record to this.
				AttachmentDb tmp = recs.get(0);
				this.id = tmp.id;
				// Keep the existing record's file path if that file is still present.
				if (tmp.filepath_c != null && tmp.filepath_c.length() > 0) {
					// if this file exists, then use it.
					File attachmentFile = new File(tmp.filepath_c);
					if (attachmentFile.exists()) {
						this.filepath_c = tmp.filepath_c;
					}
				}
				// On update, the stored parentid replaces the one derived from the parent above.
				setParentid(tmp.getParentid());

				daoEntity.update(this);
			}
			retval = true;

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * Returns null when the id is not positive or no row has that local id.
	 */
	public static AttachmentDb getAttachment(int AttachmentId) {
		DbHelper dbHelper = DbHelper.getInstance();
		Dao<AttachmentDb, Integer> daoEntity = null;
		try {
			daoEntity = dbHelper.getDao(AttachmentDb.class);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		List<AttachmentDb> recs = null;
		AttachmentDb db = null;
		if (AttachmentId > 0) {
			try {
				recs = daoEntity.queryForEq("id", AttachmentId);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (recs != null && recs.size() > 0) {
				db = recs.get(0);
			}
		} 
		
		return db;
	}
	
	/**
	 * Builds the parentid key. For example, an envelope with id 12 gives "E12" and a ticket with
	 * id 7 gives "T7". Null or any other type gives "".
	 */
	public static String constructParentId(EntityDb parent) {
		String retVal = "";
		if (parent != null) {
			if (parent instanceof EnvelopeDb) {
				retVal = "E" + ((EnvelopeDb)parent).getId();
			} else if (parent instanceof TicketDb) {
				retVal = "T" + ((TicketDb)parent).getId();
			}
		}
		return retVal;
	}
	
	/**
	 * Returns an empty list for a null or empty key, and null if the query throws.
	 */
	@SuppressWarnings({ "unchecked", "finally" })
	public static List<AttachmentDb> getAttachmentsList(String parentId) {
		List<AttachmentDb> list = null;
		if (parentId == null || parentId.length() == 0) {
			list = new ArrayList<AttachmentDb>();
		} else {
			DbHelper dbHelper = DbHelper.getInstance();
			try {
				Dao<AttachmentDb, Integer> daoEntity = dbHelper.getDao(AttachmentDb.class);
				QueryBuilder<AttachmentDb, Integer> queryBuilder = daoEntity.queryBuilder();
				// Rows whose syncstatus equals the oatSyncDeletedPC ordinal are excluded. The
				// column stores the ordinal, so reordering eSyncStatus changes which rows match.
				queryBuilder.where().eq("parentid", parentId).and().ne("syncstatus", eSyncStatus.oatSyncDeletedPC.ordinal());
				list = daoEntity.query(queryBuilder.prepare());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return list;
	}

	/**
	 * Counterpart of getAttachmentsList: returns only the rows marked with the oatSyncDeletedPC
	 * ordinal.
	 */
	public static List<AttachmentDb> getDeletedAttachmentsList(String parentId) {
		List<AttachmentDb> list = null;
		if (parentId == null || parentId.length() == 0) {
			list = new ArrayList<AttachmentDb>();
		} else {
			DbHelper dbHelper = DbHelper.getInstance();
			try {
				Dao<AttachmentDb, Integer> daoEntity = dbHelper.getDao(AttachmentDb.class);
				QueryBuilder<AttachmentDb, Integer> queryBuilder = daoEntity.queryBuilder();
				queryBuilder.where().eq("parentid", parentId).and().eq("syncstatus", eSyncStatus.oatSyncDeletedPC.ordinal());
				list = daoEntity.query(queryBuilder.prepare());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return list;
	}

	public static List<Integer> getAttachmentIds() {
		DbHelper dbHelper = DbHelper.getInstance();
		// Envelope ids come first, then ticket ids. Duplicates are not removed.
		List<Integer> attachmentIds = dbHelper.getIdsWithQuery(EnvelopeDb.class, "SELECT attachmentid FROM Envelope");
		attachmentIds.addAll(dbHelper.getIdsWithQuery(TicketDb.class, "SELECT attachmentid FROM Ticket"));
		return attachmentIds;
	}
	
	/**
	 * A null parent or any other type leaves status "" and is treated as editable. Tickets never
	 * set waiting, so a ticket in 'S' is not editable.
	 */
	public static boolean isEnvelopeEditable(EntityTranDb _parent) {
		// The EntityTranDb parent could be an EnvelopeDb or a TicketDb.
		String status = "";
		int waiting = -1;
		
		if (_parent instanceof TicketDb) {
			TicketDb ticket = (TicketDb)_parent;
			status = ticket.getStatus();
		} else if (_parent instanceof EnvelopeDb) {
			EnvelopeDb envelope = (EnvelopeDb)_parent;
			status = envelope.getStatus();
			waiting = envelope.getWaiting();
		}

		// An Envelope can be edited if the status is not 'X' or 'A' or if it is 'S' and not waiting.
		return (!(status.compareToIgnoreCase("X") == 0 
				|| status.compareToIgnoreCase("A") == 0
				|| (status.compareToIgnoreCase("S") == 0 && waiting != 1)));
	}
	
	/**
	 * Returns a list of attachments for a given Envelope/Ticket status.
	 * @param envelopeStatus status filter code (2, 4, 8, 16 or 32)
	 * @return the attachment ids, or null for an unknown status code
	 */
	public static List<Integer> getAttachmentIdsForStatus(int envelopeStatus) {
		// Each code selects one status filter. Any other value, including combined codes such as
		// 6, returns null. Ticket ids are filtered by the status of the envelope they point to
		// through envelopeid.
		DbHelper dbHelper = DbHelper.getInstance();
		List<Integer> attachmentIds = null;
		
		String statusParam = null;
		switch (envelopeStatus) {
		case 2:
			statusParam = "status like 'O'";
			break;
		case 4:
			statusParam = "status like 'R'";
			break;
		case 8:
			statusParam = "status like 'S' AND waiting != 1";
			break;
		case 16:
			statusParam = "(status like 'A' OR status like 'X')";
			break;
		case 32:
			statusParam = "waiting = 1";
			break;
		}
		
		if (statusParam != null) {
			attachmentIds = dbHelper.getIdsWithQuery(EnvelopeDb.class,
					String.format("SELECT attachmentid FROM Envelope WHERE %s", statusParam));
			attachmentIds.addAll(dbHelper.getIdsWithQuery(TicketDb.class,
					String.format("SELECT attachmentid FROM Ticket WHERE exists (SELECT 1 FROM envelope WHERE Ticket.envelopeid = envelope.webid AND %s)", statusParam)));
		}
		
		return attachmentIds;
	}
	
	/**
	 * Returns a list of attachments for a specific Envelope.
	 * @param envelopeWebId
	 * @return
	 */
	public static List<Integer> getAttachmentIdsForEnvelope(int envelopeWebId) {
		// Collects the envelope's own attachment ids followed by those of its tickets.
		DbHelper dbHelper = DbHelper.getInstance();
		List<Integer> attachmentIds = dbHelper.getIdsWithQuery(EnvelopeDb.class,
				String.format("SELECT attachmentid FROM Envelope WHERE webid = %d", envelopeWebId));
		attachmentIds.addAll(dbHelper.getIdsWithQuery(TicketDb.class,
				String.format("SELECT attachmentid FROM Ticket WHERE envelopeid = %d", envelopeWebId)));
		return attachmentIds;		
	}
	
	public static EntityDb getParent(int attachmentId){
		// Envelopes are searched before tickets. An id of zero or less returns null without a
		// query.
		if (attachmentId > 0){
			DbHelper dbHelper = DbHelper.getInstance();
			EntityDb entity = null;
			entity = dbHelper.getParentRecordWithAttachmentId(EnvelopeDb.class, attachmentId);
			if (entity == null) {
				entity = dbHelper.getParentRecordWithAttachmentId(TicketDb.class, attachmentId);
			}
			return entity;
		}
		return null;
	}
	
	public static void deleteAttachments(String parentId) {
		// Only rows returned by getAttachmentsList are deleted, so those already marked
		// oatSyncDeletedPC are left.
		List<AttachmentDb> list = AttachmentDb.getAttachmentsList(parentId);
		if (list != null) {
			for (AttachmentDb attachment : list) {
				attachment.delete();
			}
		}
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the webid
	 */
	public int getWebid() {
		return this.webid;
	}

	/**
	 * @param webid the webid to set
	 */
	public void setWebid(int webid) {
		this.webid = webid;
	}

	/**
	 * @return the hash_name
	 */
	public String getHash_name() {
		return this.hash_name;
	}

	/**
	 * @param _hash_name the hash_name to set
	 */
	public void setHash_name(String _hash_name) {
		this.hash_name = _hash_name;
	}

	/**
	 * @return the file_name
	 */
	public String getFile_name() {
		return this.file_name;
	}

	/**
	 * @param _file_name the file_name to set
	 */
	public void setFile_name(String _file_name) {
		this.file_name = _file_name;
	}

	/**
	 * @return the updated
	 */
	public Date getUpdated() {
		return this.updated;
	}

	/**
	 * @param _updated the updated to set
	 */
	public void setUpdated(Date _updated) {
		this.updated = _updated;
	}
	
	/**
	 * @return the created
	 */
	public Date getCreated() {
		return this.created;
	}

	/**
	 * @param created the created to set
	 */
	public void setCreated(Date created) {
		this.created = created;
	}

	/**
	 * @return the attachmentid
	 */
	public int getAttachmentid() {
		return this.attachmentid;
	}

	/**
	 * @param attachmentid the attachmentid to set
	 */
	public void setAttachmentid(int attachmentid) {
		this.attachmentid = attachmentid;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}
	
	/**
	 * @return the filepath_c
	 */
	public String getFilepath_c() {
		return this.filepath_c;
	}

	/**
	 * @param filepath_c the filepath_c to set
	 */
	public void setFilepath_c(String filepath_c) {
		this.filepath_c = filepath_c;
	}
	
	private void decodeAttachment() throws Exception {
			
		try {
			// First of all, make sure we have a valid file extension.
			if (file_name.length() > 0) {
				set_fileExtension(getFileExtention(file_name));
			}
			
			File attachmentFile = getAttachmentFileStorage(get_fileExtension());
			
			Base64.decodeToFile(base64_data, attachmentFile.getAbsolutePath());
			// Now that the decoded stream has been saved to a file, set the file reference in the AttachmentDb entity.
			this.filepath_c = attachmentFile.getAbsolutePath();
			
		} catch (IOException e) {
			// The IOException is logged and rethrown as a plain Exception carrying the same
			// message.
			String errorMessage = "IOException: " + e.getMessage();
			Log.e("OpenAir DAL", errorMessage);
			throw new Exception(errorMessage);
		}
	}
	
	/**
	 * Gets a File reference to the next available OpenAir attachment file storage on the External Storage.
	 * OpenAir/{UUID}.
	 * @throws Exception
	 */
	public static File getAttachmentFileStorage() throws Exception {
		return getAttachmentFileStorage("");
		
	}
	
	/**
	 * Gets a File reference to the next available OpenAir attachment file storage on the External Storage.
	 * OpenAir/{UUID}.{fileExtension}.
	 * @param fileExtension extension without the leading "."
	 * @throws Exception
	 */
	public static File getAttachmentFileStorage(String fileExtension) throws Exception {
			

		// Get a writable external storage location
		File attachmentParentDirectory = new File(Environment.getExternalStorageDirectory().toString() 
				+ File.separator + "OpenAir" + File.separator);

		// create a sub directory if missing.
		if (!attachmentParentDirectory.exists()) {
			
			// If we cannot create the directory, then there must be some permission issue on the virtual SD Card.
			if (!attachmentParentDirectory.mkdirs()) {
				String errorMessage = "Failed to create directory: " + attachmentParentDirectory.getAbsolutePath();
				Log.e("OpenAir DAL", errorMessage);
				Log.d("OpenAir DAL", "If this happens in the Android Emulator - unmounting and remounting the SD card, seems to grant the correct permissions."); 
				Log.d("OpenAir DAL", "Also the virtual device should have SD storage allocated in the first place."); 
				throw new Exception(errorMessage);
			}
		}

		// Generate a unique file name.
		UUID uuid = UUID.randomUUID();
		// A random UUID names the file. For example, "jpg" gives "<external
		// storage>/OpenAir/<uuid>.jpg". A null or empty extension adds no dot.
		String filePath = attachmentParentDirectory.getAbsolutePath() + File.separator + uuid.toString();
		
		if (fileExtension != null) {
			if (fileExtension.length() > 0) {
				filePath += "." + fileExtension;
			}
		}
		
		File attachmentFile = new File(filePath);
		
		// The empty file is created now so the returned path exists. A creation failure is thrown,
		// not returned.
		if (!attachmentFile.exists()) {	
			boolean retVal = attachmentFile.createNewFile();
			
			if (!retVal) {
				String errorMessage = "Failed to create file: " + attachmentFile.getAbsolutePath();
				Log.e("OpenAir DAL", errorMessage);
				throw new Exception(errorMessage);
			}			
		}
		return attachmentFile;
	}

	/**
	 * Gets a File reference to the attachment thumbnail image.
	 * @param file the attachment file
	 * @throws Exception
	 */
	public static File getAttachmentThumbFileStorage(File file) throws Exception {
		// The thumbnail path is the attachment path with "_thumb" before the extension. An
		// existing file there is reused.
		File attachmentFile = new File(getAttachmentThumbFilePath(file.getAbsolutePath()));
		
		if (!attachmentFile.exists()) {	
			boolean retVal = attachmentFile.createNewFile();
			
			if (!retVal) {
				String errorMessage = "Failed to create file: " + attachmentFile.getAbsolutePath();
				Log.e("OpenAir DAL", errorMessage);
				throw new Exception(errorMessage);
			}			
		}
		return attachmentFile;
	}

	/**
	 * Despite the variable name, the result is in whole binary megabytes and is truncated. Throws
	 * when external storage is not mounted or the folder cannot be created.
	 */
	public static long getAttachmentFileStorageAvailable()throws Exception {
		long availableBytes = 0;
		
		// Make sure we have writable external storage
		String state = Environment.getExternalStorageState();
		  
		// This happens in the Android Emulator - unmounting and remounting the SD card, seems to grant the correct permissions.
		// Also the virtual device should have SD storage allocated in the first place.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		
			// Get a writable external storage location
			File attachmentParentDirectory = new File(Environment.getExternalStorageDirectory().toString() 
				+ File.separator + "OpenAir" + File.separator);

			// create a sub directory if missing.
			if (!attachmentParentDirectory.exists()) {
			
				// If we cannot create the directory, then there must be some permission issue on the virtual SD Card.
				if (!attachmentParentDirectory.mkdirs()) {
					String errorMessage = "Failed to create directory: " + attachmentParentDirectory.getAbsolutePath();
					Log.e("OpenAir DAL", errorMessage);
					Log.d("OpenAir DAL", "If this happens in the Android Emulator - unmounting and remounting the SD card, seems to grant the correct permissions."); 
					Log.d("OpenAir DAL", "Also the virtual device should have SD storage allocated in the first place."); 
					throw new Exception(errorMessage);
				}
			}
			
			StatFs stat = new StatFs(attachmentParentDirectory.getAbsolutePath());
			// Both int factors are widened to double before multiplying, because their product can
			// exceed the int range. For example, 500,000 blocks × 4,096 bytes = 2,048,000,000
			// bytes, which gives 1953.
			double sdAvailSize = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
			//One binary megabyte equals 1,048,576 bytes
			//One megabyte equals 1,048,576 bytes
			//One decimal megabyte equals 1,000,000 bytes
			availableBytes = (long)(sdAvailSize / 1048576);	
			
			return availableBytes;
			
		} else {
			String errorMessage = "External storage " + Environment.getExternalStorageDirectory().toString() 
					+ " is not mounted";
			Log.e("OpenAir DAL", errorMessage);
			Log.d("OpenAir DAL", "If this happens in the Android Emulator - unmounting and remounting the SD card, seems to grant the correct permissions."); 
			Log.d("OpenAir DAL", "Also the virtual device should have SD storage allocated in the first place."); 
			throw new Exception(errorMessage);
		}
	}	
	
	/**
	 * Returns a Bitmap for the given file path, whether that be from the file system or via a content scheme.
	 * @param contentResolver
	 * @param imageUri
	 * @param attachmentFile
	 */
	public static Bitmap getBitmap(ContentResolver contentResolver, 
			Uri imageUri, 
			File attachmentFile) {
		Bitmap bitmap = null;
	    InputStream in;
	    
		try {
		    String scheme = imageUri.getScheme();
		    // Any scheme containing "content" is read through the resolver. Everything else is
		    // treated as a file path. Returns null when the stream cannot be opened.
		    if (scheme != null && scheme.contains("content")) {
		    	in = contentResolver.openInputStream(imageUri);

		    	BitmapFactory.Options options = new BitmapFactory.Options();
		    	// A sample size of 2 halves each dimension, so the decoded image has a quarter of
		    	// the pixels.
		    	options.inSampleSize = 2;
		    	options.inPurgeable = true;
	    
		    	bitmap = BitmapFactory.decodeStream(in, null, options);			    	
		    } else {
		    	bitmap = loadBitmapFromFile(imageUri.getPath());
		    }
		} catch (FileNotFoundException e1) {
		    e1.printStackTrace();
		}

		return bitmap;
	}
	
	/**
	 * Returns a Bitmap from the given file path.
	 * @param filePath
	 */
	public static Bitmap loadBitmapFromFile(String filePath){
		// Returns null for a null, empty or missing path, or when decoding fails.
		if (filePath != null && filePath.length() > 0) {
			File attachmentFile = new File(filePath);
			
			if (attachmentFile.exists()) {
		        BitmapFactory.Options bfOptions=new BitmapFactory.Options();
		        bfOptions.inDither=false;
		        bfOptions.inPurgeable=true;
		        bfOptions.inInputShareable=true;
		        // A 32 KiB scratch buffer is used by the decoder.
		        bfOptions.inTempStorage=new byte[32 * 1024]; 
		     
		        File file=new File(filePath);
		        FileInputStream fs=null;
		        try {
		        	fs = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
			    }
		     
		        Bitmap bm = null;
			    if(fs!=null) {
			        try{
			        	bm=BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bfOptions);
			        } catch (IOException e) {
			            e.printStackTrace();
			        } finally {
			            // The stream is closed whether or not decoding succeeds.
			            if(fs!=null) {
			                try {
			                    fs.close();
				            } catch (IOException e) {
							    e.printStackTrace();
						    }
			            }
			        }
			    }
    
			    return bm;
			}
		}
		return null;
	}

	@Override
	public boolean delete() {
		// The file is removed before the row. The row deletion runs whatever the file deletion
		// returns.
		if (filepath_c != null && filepath_c.length() > 0) {
			File file = new File(filepath_c);
			file.delete();
		}
        return super.delete();
	}

	/**
	 * Gets the file extension without the leading ".".
	 * @return the fileExtension
	 */
	public String get_fileExtension() {
		return this._fileExtension;
	}

	/**
	 * Sets the file Extension excluding the leading ".".
	 * @param fileExtension the fileExtension to set
	 */
	public void set_fileExtension(String fileExtension) {
		this._fileExtension = fileExtension;
	}

	/**
	 * Returns the thumbnail path for a file: "_thumb" inserted before the extension.
	 * @param pathSource
	 */
	public static String getAttachmentThumbFilePath(String pathSource) {
		// For example, "/a/photo.jpg" gives "/a/photo_thumb.jpg". With no dot, the result ends in
		// "_thumb." with an empty extension. Null or empty input returns null.
		String path = null;
		if (pathSource != null && pathSource.length() != 0) {
			path = pathSource;
			String pathExt = getFileExtention(path);
			int index = path.lastIndexOf(".");
			if (index >= 0) {
				path = path.substring(0, index);
			}
			path = path + "_thumb." + pathExt;
		}
		return path;
	}

	/**
	 * Returns the compressed file path for a file: "_comp" inserted before the extension.
	 * @param pathSource
	 */
	public static String getAttachmentCompressedFilePath(String pathSource) {
		// Same rule as getAttachmentThumbFilePath with "_comp". For example, "/a/photo.jpg" gives
		// "/a/photo_comp.jpg".
		String path = null;
		if (pathSource != null && pathSource.length() != 0) {
			path = pathSource;
			String pathExt = getFileExtention(path);
			int index = path.lastIndexOf(".");
			if (index >= 0) {
				path = path.substring(0, index);
			}
			path = path + "_comp." + pathExt;
		}
		return path;
	}
	
	/**
	 * Returns just the file extention.
	 * @param pathSource 
	 */
	public static String getFileExtention(String pathSource) {
		// Only the text after the last dot is returned, for example "archive.tar.gz" gives "gz".
		// With no dot, or for null or empty input, "" is returned.
		if(pathSource != null && pathSource.length() != 0){
			int i = pathSource.lastIndexOf(".");
			if (i >= 0) {
				return pathSource.substring(i + 1);
			}
		}
		return "";
	}
}
