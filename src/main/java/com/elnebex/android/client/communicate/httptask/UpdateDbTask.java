/*
 * Records an uploaded file in the local database unless a matching row already exists. One
 * constructor copies path, md5, date, type and size from a finished check-and-upload operation.
 * The other takes a single-file upload and uses the UPLOADS type. doInBackground first calls
 * exsistInDB, which opens the shared writable handle, then inserts if needed. onPostExecute
 * reports onUpdated or onUpdateFail on the calling side. The static db and DBHelper are shared by
 * every instance.
 */
package com.elnebex.android.client.communicate.httptask;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.SingleFileUploadFileItemInfo;
import com.elnebex.android.client.dataaccess.DBAdapter;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.tasks.JottaAsyncTask;

public abstract class UpdateDbTask extends JottaAsyncTask<Void, Void, Boolean> {

	protected String path;
	protected String md5;
	protected long modDate;
	protected SyncType syncType;
	/**
	 * Holds the exception caught in doInBackground and is passed to onUpdateFail when the result
	 * is false.
	 */
	protected Exception fault;
	public static DBAdapter.DatabaseHelper DBHelper =  new DBAdapter.DatabaseHelper(MyApplicationAbstract.getAppContext());
	public static SQLiteDatabase db;
	protected long size;
	private AbstractFileItemInfo fileItemInfo;

	public UpdateDbTask(BetterCheckForFileAndUploadTask operation) {
		super();
		this.path = operation.file.getAbsolutePath();
		this.md5 = operation.md5;
		this.modDate = operation.lastModifiedDate;
		this.syncType = operation.syncType;
		this.size = operation.file.length();
		this.fileItemInfo = operation.fileItemInfo;
		// Stamps the md5 onto the shared item info so that makeDBContentValues includes it when
		// the row is inserted.
		fileItemInfo.md5 = operation.md5;
	}
	
	public UpdateDbTask(SingleFileUploadFileItemInfo fileItemInfo) {
		super();
		try {
			this.path = fileItemInfo.makeFile().getAbsolutePath();
			this.syncType = SyncType.UPLOADS;
			this.fileItemInfo = fileItemInfo;
		} catch(Exception e) {
			JottaLog.ex(e);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean retval = false;
		try {
			// Must run before insertUploadedFile, because it is the step that calls open(); the
			// insert uses db without opening it.
			boolean isInDB = this.exsistInDB();
			JottaLog.w("isINDb >>>>>>>>>>>"+isInDB);
			if(!isInDB) {
				retval = insertUploadedFile();
			} else {
				// An existing row counts as success, so repeated runs for the same file never
				// insert a duplicate.
				retval = true;
			}
		} catch(Exception e) {
			JottaLog.ex(e);
			retval = false;
			fault = e;
		} 
		return retval;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		JottaLog.w("Success???>"+result);
		if(result) {
			onUpdated();
		} else {
			onUpdateFail(fault);
		}
	}
	
	/**
	 * Sets uploaded = 1 on rows matching the key and base path. Needs open() first and a
	 * SingleFileUploadFileItemInfo, or the cast throws. False when no row matches.
	 */
	public boolean updateSingleFileUploadStatus() {
		SingleFileUploadFileItemInfo item = (SingleFileUploadFileItemInfo) fileItemInfo;
		String tableName = item.syncType.dbTableName;
    	String where = syncType.dbKeyColumnName + " = ?"+" AND "+"uploadBasePath"+" = ?";
    	String[] whereArgs = 
    		new String[] { 
    			item.getDbLookupValue(), 
    			item.getUploadBasePath() 
			};
    	
    	ContentValues ct = new ContentValues();
    	ct.put("uploaded",1);
    	int count = db.update( tableName, ct, where, whereArgs);
    	
    	return count > 0;
	}
	
	
	public boolean insertUploadedFile() {
		String tableName = fileItemInfo.syncType.dbTableName;
		ContentValues cv = fileItemInfo.makeDBContentValues();
		// insertOrThrow throws SQLException on failure, for example a constraint violation.
		// doInBackground catches it, stores it in fault and returns false.
		long result = db.insertOrThrow(tableName, null, cv);
		return result != -1;
	}
	
	/**
	 * Gets a writable handle because this class inserts and updates rows. The handle is reused
	 * until closeStaticDB closes it.
	 */
	public static void open( ) throws SQLException {
		if(db == null || !db.isOpen()) {
			db = DBHelper.getWritableDatabase();
		}
	}
	/**
	 * Both closes share one try, so if closing the database throws SQLiteException, the helper is
	 * left open.
	 */
	public static void closeStaticDB() {
		if(db != null && db.isOpen()) {
			try {
				db.close();
				DBHelper.close();
			} catch(SQLiteException e) {
				JottaLog.ex(e);
			}
		}
	}
	
	/**
	 * Single-file uploads match on both the key column and uploadBasePath, so the same key under
	 * two base paths is treated as two separate records. Other items match on the key alone.
	 * Returns true when at least one row matches.
	 */
	public boolean exsistInDB() {
		boolean retval = false;
		final String SORT_ORDER = "_id" + " ASC";
		Cursor c = null;
		open();
		try {
			if(fileItemInfo instanceof SingleFileUploadFileItemInfo) {
				
				SingleFileUploadFileItemInfo item = (SingleFileUploadFileItemInfo) fileItemInfo;
				
				final String selection = 
					syncType.dbKeyColumnName + " = ?"+" AND "+"uploadBasePath"+" = ?";
				final String[] selectionArgs = 
					new String[] { 
						fileItemInfo.getDbLookupValue(), 
						item.getUploadBasePath() 
					};
	
				c = db.query(syncType.dbTableName, null, selection, selectionArgs, null, null, SORT_ORDER);
				
			} else {
				final String selection = syncType.dbKeyColumnName + " = ?";
				final String[] selectionArgs = new String[] { fileItemInfo.getDbLookupValue() };
				c = db.query(syncType.dbTableName, null, selection, selectionArgs, null, null, SORT_ORDER);
			}
			if (c != null) {
				if(c.moveToFirst()) {
					retval = true;
				} 
				c.close();
			}
		}
		finally {
			// Also closes the cursor when the query or moveToFirst throws, a path that skips the
			// close inside the try.
			if(c != null) {
				c.close();
			}
		}
		return retval;
	}
	
	protected abstract void onUpdated();
	protected abstract void onUpdateFail(Exception e);

}
