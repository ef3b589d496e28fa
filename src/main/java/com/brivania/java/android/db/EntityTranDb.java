package com.brivania.java.android.db;

import com.j256.ormlite.field.DatabaseField;
import com.brivania.rwjsdk.EntityTran;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Abstract base class for entities which are subject to
 * synchronisation between the device and the web server.
 */


public abstract class EntityTranDb extends EntityDb {

	private static final long serialVersionUID = 3032040309635457568L;
	private boolean _isDirty=false;
	protected ArrayList<EntityTranDb> _children=null;
	
	/**
	 * Stored as the ordinal, so reordering or inserting constants changes the meaning of rows
	 * already saved.
	 */
	public enum eSyncStatus {oatSyncFromPC, oatSyncFromWeb, oatSyncModifiedPC, 
		oatSyncDeletedPC, oatSyncDeleted, oatSyncOverlapPC, oatSyncRefNumConflictPC,
		oatSyncDummy}
	
	/*
	 * The sync status value.
	 * @columnName - int 
	 * syncstatusoatSyncFromPC :
	 * Used to identify records that have been created in the current
	 * session on the Android device
	 * syncstatusoatSyncFromWeb :
	 * Used to identify records that have been downloaded
	 * from the server and have not been updated/modified
	 * locally
	 * syncstatusoatSyncModifiedPC:
	 * Used to identify records that originated from the server and
	 * have been updated or modified on the Android device
	 */
	@DatabaseField(columnName = "syncstatus")
	protected int syncStatus;
	
	public final void setSyncStatus(int syncStatus)
	{
		this.syncStatus =  syncStatus;
	}

	public final void setSyncStatus(eSyncStatus syncStatus)
	{
		this.syncStatus =  syncStatus.ordinal();
	}

	public final int getSyncStatusOrdinal()
	{
		return syncStatus;
	}

	public final eSyncStatus getSyncStatus()
	{
		// A stored value outside the enum's range throws ArrayIndexOutOfBoundsException.
		return eSyncStatus.values()[syncStatus];
	}

	public EntityTranDb (){
		super ();
		// A record built on the device starts as created locally.
		syncStatus = eSyncStatus.oatSyncFromPC.ordinal();
	}

	/**
	 * The copy is marked as downloaded whatever the source's status was.
	 */
	public EntityTranDb(EntityTranDb recordDb){super(recordDb); syncStatus = eSyncStatus.oatSyncFromWeb.ordinal();}


	public EntityTranDb(EntityTran record) {
		super (record);
		syncStatus = eSyncStatus.oatSyncFromWeb.ordinal();
	}

	@Override
	public boolean delete() {
		boolean isSuccessful = true;
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// before deleting the actual record, check if there are any records that's been added on the device
		// that should be deleted right away
		try{
			if ((getSyncStatus()==eSyncStatus.oatSyncFromPC) ||
				(getSyncStatus()==eSyncStatus.oatSyncDummy)){
				String deleteSQL = String.format("delete from %s where id=%d", this.getTableName(), this.getId());
				db.execSQL(deleteSQL);
		
			}else if (this.getId() > 0){
				// Keeps the in-memory status in step with the row update.
				syncStatus=eSyncStatus.oatSyncDeletedPC.ordinal();
				String deleteSQL = String.format("update %s set syncstatus = %d where id=%d", 
						this.getTableName(),eSyncStatus.oatSyncDeletedPC.ordinal(), this.getId());
				db.execSQL(deleteSQL);
			}else if (this.getWebid() > 0) {
				deleteCustomFields(); 
				String deleteSQL = String.format("delete from %s where webid=%d", this.getTableName(), this.getWebid());
				db.execSQL(deleteSQL);
			}
		}catch(Exception e){
			e.printStackTrace();
			isSuccessful = false;
		}
		
		return isSuccessful;
	}

	// Best used in the child class to handle writes 
	public void setDirty(boolean isDirty) {_isDirty = isDirty;}
	
	/**
	 * Method to see if record has been deleted
	 */
	public boolean isDeleted(){
		// Counts both deletions that came from the server and local deletions.
		return ((syncStatus == eSyncStatus.oatSyncDeleted.ordinal()) ||
				syncStatus ==eSyncStatus.oatSyncDeletedPC.ordinal());
	}

	/**
	 * Checks if the record is different from what is stored in the database, 
	 * and that the record is already saved. If it's a new record, it is considered
	 * to be dirty.
	 * Note: if this method does not work, can override it by flipping the _isDirty flag
	 */
	public boolean isDirty() {
		// An id of 0 means the record was never saved, so it is dirty. Otherwise toString output
		// is compared with the stored row, which only works if subclasses include every persisted
		// field in toString. A missing stored row also counts as dirty.
		if (getId() != 0) {
			// Explicitly flagged as dirty
			if (_isDirty) 
				return true;
			
			// otherwise we have to do heavy lifting to get from instances/DB
			String strLocal = this.toString();
			DbHelper db = DbHelper.getInstance();
			EntityDb rec = db.getRecordWithId(this.getClass(), getId());
			if (rec != null) {
				String recDump = rec.toString();
				return !recDump.equals(strLocal);
			}
		}
		return true;
	}

	// Virtual section
	public List <? extends EntityTranDb> getChildren() { return null; }
	public int getAttachmentid() {return 0;}

	public void setAttachmentid(int attachmentid) {}

	/**
	 * Deletes the row with the given id directly from the local table.
	 */
	public void deleteFromDb(int id){
		// Removes the row by local id only, leaving custom field rows and sync status untouched.
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = String.format("DELETE FROM %s WHERE ID=%d", getTableName(), id);
		db.execSQL(sql);
	}


}
