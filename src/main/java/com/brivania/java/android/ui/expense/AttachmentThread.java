/*
 * A worker thread that, depending on an operation code set beforehand, either imports an image or
 * document from a device Uri into app storage and saves it as a new attachment row, or uploads the
 * parent's current and deleted attachment lists to the server. Call updateThreadData before start.
 * It stores the operation, source Uri, parent and attachment id, and loads the parent's attachment
 * lists from the database. run dispatches on the code and sends parser exceptions to the OA
 * exception listeners. Other failures become ERROR notifications after handleException deletes
 * partly written files, and every exit except the parser path ends with a FINISH notification.
 */
package com.brivania.java.android.ui.expense;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import com.brivania.java.android.OpenAirApplication;
import com.brivania.java.android.core.Connector;
import com.brivania.java.android.core.OAExceptionListener;
import com.brivania.java.android.core.ThreadNotificationListener;
import com.brivania.java.android.db.AttachmentDb;
import com.brivania.java.android.db.DbHelper;
import com.brivania.java.android.db.EntityTranDb;
import com.brivania.rwjsdk.OAParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AttachmentThread extends Thread {

	/**
	 * Operation codes passed to updateThreadData and switched on in run;
	 * PROCESS_ATTACHMENT_FROM_WEB falls into the default branch and does no work.
	 */
	public static final int PROCESS_ATTACHMENT_FROM_WEB = 0;
	public static final int PROCESS_IMAGE_FROM_DEVICE = 1;
	public static final int PROCESS_ATTACHMENT_UP_WEB = 2;
	public static final int PROCESS_DOC_FROM_DEVICE = 3;

	
	/**
	 * Notification kinds for notifyListeners: FINISH calls notifyOfThreadComplete, ERROR calls
	 * notifyOnError with a message.
	 */
	private static final int FINISH = 0;
	private static final int ERROR = 1;
	
	protected int _operationType = PROCESS_ATTACHMENT_FROM_WEB;
	protected Uri _filePath = null;
	
	/**
	 * A copy-on-write set lets listeners be added or removed while notifyListeners iterates, and
	 * the same listener is never held twice.
	 */
	private final Set<ThreadNotificationListener> listeners = 
			new CopyOnWriteArraySet<ThreadNotificationListener>();
	
	/**
	 * Created on the first addOAExceptionListener call and null until then.
	 */
	private Set<OAExceptionListener> _oaExceptionListeners = null;	
	
	/**
	 * Working files that removeFiles deletes when an import fails; the import methods reset them
	 * to null in their finally blocks.
	 */
	private File _thumbnailFile = null;
	private File _attachmentFile = null;
	private EntityTranDb _parent = null;
	/**
	 * Loaded in updateThreadData when the parent is non-null, or replaced through
	 * setAttachmentList, and then handed to uploadAttachmentData.
	 */
	private ArrayList<AttachmentDb> _attachmentsList = null;
	private List<AttachmentDb> _deletedAttachmentsList = null;
	private int _attachmentId = 0;
	private ContentResolver _contentResolver = null;
	private Context _context = null;
	/**
	 * Static, so every instance shares it; it holds the decoded bitmap during an image import and
	 * is recycled and cleared after a successful one.
	 */
	private static Bitmap captureBmp = null;

	
	/**
	 * Sets the data the thread works with
	 * 
	 * @param operationType
	 * 		Type of operation 
	 * 			- Attachment retrieval from web {@code {PROCESS_ATTACHMENT_FROM_WEB}}
	 * 			- Image retrieval from device {@code {PROCESS_IMAGE_FROM_DEVICE}}
	 * 			- Attachment upload to web {@code {PROCESS_ATTACHMENT_UP_WEB}}
	 * 			- Document retrieval from device {@code {PROCESS_DOC_FROM_DEVICE}}
	 * @param filePath - Uri of attachment to work with 
	 */
	public void updateThreadData(int operationType, Uri filePath, EntityTranDb parent, int attachmentId){
		_operationType = operationType;
		_filePath = filePath;
		_parent = parent;
		_contentResolver = OpenAirApplication.getInstance().
				getContentResolver();
		_context = OpenAirApplication.getInstance().getApplicationContext();
		_attachmentId = attachmentId;
		// With a null parent the lists keep whatever values they held before, which is null on a
		// fresh thread.
		if (_parent != null){
			String parentId=  AttachmentDb.constructParentId(_parent);
			_attachmentsList =(ArrayList<AttachmentDb>) AttachmentDb.getAttachmentsList(parentId);
			_deletedAttachmentsList = AttachmentDb.getDeletedAttachmentsList(parentId);
		}
	}
	

	/**
	 * Thread functions for processing attachment tasks
	 */
	public void run() { 
		// Only the parser-exception path clears this flag, so the finally block sends FINISH on
		// every other exit, even after an ERROR notification has already gone out.
		boolean finish = true;
		
		try{
			switch(_operationType){
			case PROCESS_IMAGE_FROM_DEVICE:{
				processImageRetrieveFromDevice(_filePath);	
				break;
			}
			case PROCESS_ATTACHMENT_UP_WEB:{
				processAttachmentUpdateWeb();
				break;
			}
			case PROCESS_DOC_FROM_DEVICE:{			
				processDocRetrieveFromDevice(_filePath);
				break;
			}
			case PROCESS_ATTACHMENT_FROM_WEB:
			default:
				break;
			}							
		}catch(OAParserException ax){
			// The bundle carries the operation code under "action" so each exception listener can
			// tell which operation failed.
			Bundle operationState = new Bundle();
			operationState.putInt("action", _operationType);
			final Iterator<OAExceptionListener> iter = _oaExceptionListeners.iterator();
			while (iter.hasNext()){
				OAExceptionListener listener = iter.next();
				listener.notifyOfOAParserException(ax, operationState);					
			}
			finish = false;
			return;
		}
		catch(OutOfMemoryError e){
			String errorMessage = "Your device is low on memory. Please restart the device and try again...";
			handleError(e, errorMessage);		
		}
		finally{
			if(finish){
				notifyListeners(FINISH, null);
			}	
		}
	}
	
	public void setAttachmentList(ArrayList<AttachmentDb> attachmentsList)
	{
		// Copies the caller's entries into a fresh list, so later changes to the caller's list are
		// not seen here.
		_attachmentsList = new ArrayList<AttachmentDb>();
		for(AttachmentDb attachment : attachmentsList){
			_attachmentsList.add(attachment);
		}
			
	}
	/**
	 * Updates the expense attachment list data to Web Server 
	 * 
	 * @{@code PROCESS_ATTACHMENT_UP_WEB}
	 */
	private void processAttachmentUpdateWeb() throws OAParserException {
		
		Connector con = new Connector();
		try {
			
			con.uploadAttachmentData(_attachmentsList, _deletedAttachmentsList, _parent);
        	// After the upload, the parent is read back from the database by its class and web id,
        	// so _parent reflects the stored record.
        	_parent = (EntityTranDb) DbHelper.getInstance().getRecordsWithWebId(_parent.getClass(), _parent.getWebid());	
		
		} catch (OAParserException ax) {{
			throw ax;
		}	
		} catch (Exception e) {
			e.printStackTrace();
			notifyListeners(ERROR, "Unable to upload attachments. Please try again...");
		}	
	}
	
	/**
	 * Capture the image from the specified uri and rotate if required and store in devices
	 * sandbox
	 * 
	 * @throws {@code OAParserException} if there a problem parsing the response from the web
	 * 
	 * @{@code PROCESS_IMAGE_FROM_DEVICE }
	 */
	private void processImageRetrieveFromDevice(Uri imageFileUri) throws OAParserException{
		
	 	captureBmp = null;
	 	String errorMessage = "Unable to save attachment. Please try again...";
	 	
	 	try
	 	{
	 			boolean isCameraImage = false;
	 			// The display name comes from the content provider for content Uris and from the
	 			// resolved path otherwise.
	 			String originalPath = AttachmentFileUtil.getFilePath(_contentResolver, imageFileUri);
	 			String frientlyFileName;
	 			if(imageFileUri.getScheme().compareTo(ContentResolver.SCHEME_CONTENT) == 0){
	 				frientlyFileName = AttachmentFileUtil.getDisplayName(imageFileUri, _contentResolver);
	 			}
	 			else{
	 				frientlyFileName = AttachmentFileUtil.parseFileNameWithExtFromPath(originalPath);
	 			}
	 			
	 			// A missing local path or a file-scheme Uri is treated as a camera capture, and
	 			// the name becomes "IMG_" plus a yyyyMMdd_HHmmss timestamp plus ".jpeg".
	 			if((originalPath == null || originalPath.isEmpty()) || (imageFileUri.getScheme().compareTo(ContentResolver.SCHEME_FILE) == 0)){
	 				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
	 				frientlyFileName = "IMG_"+ timeStamp +".jpeg";
	 				isCameraImage = true; 
	 			}
	 			
				// The target is a new jpeg storage file, except for a camera image with a known
				// path, which is overwritten in place; if no storage file is available, the method
				// returns without ERROR and run still sends FINISH.
				if(!isCameraImage || originalPath == null || originalPath.isEmpty()){
		 			_attachmentFile = AttachmentDb.getAttachmentFileStorage("jpeg");
				}
				else{
					_attachmentFile = new File(originalPath);
				}
				if(_attachmentFile == null)
					return;
				
		   		// The orientation is read from the source so the decoded bitmap can be rotated
		   		// upright before it is re-encoded.
		   		int orientation = AttachmentFileUtil.getOrientation(imageFileUri, _context);
		   			   		
		   		captureBmp = AttachmentDb.getBitmap(_contentResolver, imageFileUri, _attachmentFile);
		   		captureBmp = AttachmentFileUtil.rotateBitmap(captureBmp, orientation);	   		
		   		
		   		// The image is written at JPEG quality 50 to a separate compressed path, then the
		   		// attachment file is deleted and the compressed file is renamed onto its path.
		   		String compressedPath = AttachmentDb.getAttachmentCompressedFilePath(_attachmentFile.getAbsolutePath());
		   		File attachmentCompressedFile = new File(compressedPath);	   			
		   		FileOutputStream outputSteam=new FileOutputStream(attachmentCompressedFile);
		   		
		   		captureBmp.compress(CompressFormat.JPEG, 50, outputSteam);			 
		   		_attachmentFile.delete();
		   		_attachmentFile = new File(_attachmentFile.getAbsoluteFile().toString());	   		
		   		attachmentCompressedFile.renameTo(_attachmentFile);		   		
				
		   		// Camera images get basic EXIF data written fresh, while other images have EXIF
		   		// copied from the source path, because the re-encoded JPEG carries none of it.
		   		if(isCameraImage){
		   			ExifInterface newExif = null;
					try {
						newExif = new ExifInterface(_attachmentFile.getPath());
					} catch (IOException e) {
						e.printStackTrace();
					}					
					AttachmentFileUtil.setBasicExifData(newExif, _context);	
					newExif.saveAttributes();
		   		}else{
		   			AttachmentFileUtil.copyExifData(originalPath, _attachmentFile.getAbsoluteFile().toString());
		   		}
		   		attachmentCompressedFile.getCanonicalFile().delete();
		   		attachmentCompressedFile.delete();
		   		// The database row is saved only after the final file is in place, using the
		   		// friendly name shown to the user.
		   		createNewAttachment(frientlyFileName);
		   		
				// Recycling releases the bitmap's pixel memory now rather than waiting for garbage
				// collection.
				if(captureBmp != null && !captureBmp.isRecycled())
					captureBmp.recycle();
				captureBmp = null;
	 		}catch(FileNotFoundException e){
	 			handleException(e, errorMessage);	 			
	 		}catch(IOException e){
	 			handleException(e, errorMessage);
	 		}catch (OAParserException ax) {
				throw ax;
			}catch(Exception e){
	 			handleException(e, errorMessage);
	 		}catch(OutOfMemoryError e){
				errorMessage = "Your device is low on memory. Please restart the device and try again...";
				handleError(e, errorMessage);		
			}finally{
				// Any failure handler has already run removeFiles before this block, so clearing
				// the fields here only stops a later call from deleting the finished file.
				_attachmentFile = null;
				_thumbnailFile = null;
	 		}	 	
	}

	/**
	 * Removes the file(s) used to save data from devices sandbox
	 * 
	 * @throws IOException
	 */
	private void removeFiles() throws IOException {
		// Each non-null working file is deleted through its canonical path, and the result of each
		// delete is ignored.
		File temp = null;
		if(_thumbnailFile != null){
		 	temp = _thumbnailFile.getCanonicalFile();
	 		temp.delete();
		}
		if(_attachmentFile != null){
			temp = _attachmentFile.getCanonicalFile();
	 		temp.delete();
		}
	}
	
	/**
	 * Error handling wrapper to process handleException for {@code OutOfMemoryError}
	 * 
	 * @param e
	 * 
	 * @param errorMessage
	 */
	private void handleError(Error e, String errorMessage){
		
		if(e != null )
			e.printStackTrace();
			
		try {
				removeFiles();
			} catch (IOException exception) {
				exception.printStackTrace();
		}
		e.printStackTrace();
		// Passing a null exception makes handleException skip its own stack trace and just clean
		// up and notify.
		handleException(null, errorMessage);			
	}
	
	/**
	 * Exception handling wrapper to process Exceptions 
	 *  
	 * @param e
	 * 
	 * @param errorMessage
	 */
	private void handleException(Exception e, String errorMessage){
		
		if(e != null )
			e.printStackTrace();
			
		try{
			removeFiles();
		}catch(IOException exception){
			exception.printStackTrace();
		}
		// A null or empty message suppresses the ERROR notification, although the working files
		// are still removed.
		if((errorMessage != null) && !errorMessage.isEmpty()){
			notifyListeners(ERROR, errorMessage);			
		}
	}
	
	/**
	 * Create a new attachment the list on creation of a image or 
	 * retrieval from device
	 * 
	 * @param fileName
	 * @throws Exception 
	 */
	private void createNewAttachment(String fileName) throws Exception {	
		AttachmentDb newAttachment = new AttachmentDb();
		// The new row points at the stored file and is linked to its parent through the same
		// constructed parent id that updateThreadData uses to load the lists.
		newAttachment.setSyncStatus(EntityTranDb.eSyncStatus.oatSyncFromPC);
		newAttachment.setFilepath_c(_attachmentFile.getAbsolutePath());
		newAttachment.setFile_name(fileName);
		newAttachment.setAttachmentid(_attachmentId);
		newAttachment.setParentid(AttachmentDb.constructParentId(_parent));
		newAttachment.save();
	}
	
	private void processDocRetrieveFromDevice(Uri fileUri) throws OAParserException{
		
		String errorMessage = "Unable to save attachment. Please try again...";
		try{			
	 		String localPath = AttachmentFileUtil.getFilePath(_contentResolver, fileUri);
 			// The extension of the resolved path selects the storage file type, for example ".pdf"
 			// gives a pdf storage file.
 			String extension = AttachmentFileUtil.getExtension(localPath);
			_attachmentFile = AttachmentDb.getAttachmentFileStorage(extension);
			if(_attachmentFile == null)
				return;
			
			String frientlyFileName;
			// Content Uris are streamed through the resolver into the storage file, while other
			// schemes are copied from the resolved filesystem path, which also gives the name.
			if(ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(fileUri.getScheme())){
				frientlyFileName = AttachmentFileUtil.getDisplayName(fileUri, _contentResolver);
	 			
				AttachmentFileUtil.saveToFile(fileUri, _attachmentFile, _context);
			}else{
				File myDocFile = new File(AttachmentFileUtil.getFilePath(_contentResolver, fileUri));
				String originalPath = myDocFile.getAbsolutePath();
				AttachmentFileUtil.copy(myDocFile, _attachmentFile);
				frientlyFileName = AttachmentFileUtil.parseFileNameWithExtFromPath(originalPath);
			}
			
		    createNewAttachment(frientlyFileName);
	 		}catch(FileNotFoundException e){
	 			handleException(e, errorMessage);
	 		}catch(IOException e){
	 			handleException(e, errorMessage);
	 		}catch (OAParserException ax) {
				throw ax;
			}catch(Exception e) {
	 			handleException(e, errorMessage);
	 		}catch(OutOfMemoryError e){
				errorMessage = "Your device is low on memory. Please restart the device and try again...";
				handleError(e, errorMessage);		
			}finally{
				_attachmentFile = null;
	 		}	 	
	}
	
	/*
	 *  Event Handling 	
	 */
	public final void addOAExceptionListener(
			final OAExceptionListener listener) {
		// Creating the set lazily keeps it null until the first listener is added.
		if (_oaExceptionListeners == null) {
			_oaExceptionListeners = new CopyOnWriteArraySet<OAExceptionListener>();
		}
		_oaExceptionListeners.add(listener);
	}

	public final void removeOAExceptionListener(
			final OAExceptionListener listener) {
		_oaExceptionListeners.remove(listener);
	}

	/**
	 * Add the ListnerThread notifier
	 * 
	 * @param listener
	 */
	public final void addListener(final ThreadNotificationListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove the ListnerThread notifier
	 * 
	 * @param listener
	 */
	public final void removeListener(final ThreadNotificationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Notify all current listeners of the Thread status complete or of an error
	 * 
	 */
	private final void notifyListeners(int notification, String errorMessage) {
		
		// Iteration runs over a snapshot of the set, skips null entries and ignores unknown
		// notification codes.
		for(final ThreadNotificationListener listener:listeners) {
		 	if (listener != null){
		 		switch(notification){
		 		case FINISH:{
		 			listener.notifyOfThreadComplete(this);
		 			break;
		 		}
		 		case ERROR:{
		 			listener.notifyOnError(this, errorMessage);
		 			break;
		 		}
		 		default:
		 			break;
		 		}
		 	}
		}
	}	
}
