/*
 * Counts the items of one sync type that exist on the device and the rows for that type already in
 * the local database, then writes both totals onto the shared SyncTaskInfo. doInBackground takes a
 * per-type lock, calls countAllOnLocalDevice to query content providers and getLocalDbCountOfType
 * to query SQLite, and only then updates the task. The static database handle and helper are
 * shared by every instance and every static caller. closeStaticDB releases them, and the next
 * open() reopens them.
 */
package com.elnebex.android.client.communicate.httptask;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.BackupConstants;
import com.elnebex.android.client.dataaccess.DBAdapter;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.tasks.JottaAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LocalFilesCountTask extends JottaAsyncTask<Void, Void, Void> {
	
	protected SyncTaskInfo task;
	/**
	 * Built once when the class loads, from the application context, and shared by all instances;
	 * closeStaticDB closes it but does not replace it.
	 */
	private static DBAdapter.DatabaseHelper DBHelper =  new DBAdapter.DatabaseHelper(MyApplicationAbstract.getAppContext());
	/**
	 * Null until open() runs. queryForTypeCount reads it without opening, so callers must call
	 * open() first, as getLocalDbCountOfType does.
	 */
	private static SQLiteDatabase db;
	/**
	 * Holds one lock per SyncType, created lazily by getLock. Tasks for different types count in
	 * parallel, while tasks for the same type take turns.
	 */
	public static Map<SyncType, Lock> mLocks = new HashMap<SyncType, Lock>();
	
	public LocalFilesCountTask(SyncTaskInfo task) {
		super();
		this.task = task;
	}
	
	/**
	 * Synchronized on the class so that two threads asking for a new type at once still get the
	 * same lock instance rather than two separate ones.
	 */
	private static synchronized Lock getLock(SyncType key) {
		Lock retval = mLocks.get(key);
		if (retval == null) {
			retval = new ReentrantLock();
			mLocks.put(key, retval);
		}
		
		return retval;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		JottaLog.d("doInBackground!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		if (!isCancelled()) {
			final SyncType syncType = task.type;
			final Lock lock  = getLock(syncType);
			
			try {
				// Waits at most ten seconds. If another task of the same type holds the lock
				// longer, this task skips counting entirely and leaves task unchanged.
				boolean acquiredLock = lock.tryLock(10, TimeUnit.SECONDS);
				JottaLog.e("<<!>> acquired lock>"+acquiredLock);
				if (acquiredLock) {
					try {
						int totalNumberOfFilesOnPhone = countAllOnLocalDevice(syncType); // runs on the background thread of this task
						int totalFilesUploaded = getLocalDbCountOfType(syncType);
						JottaLog.w("S"+syncType+"-----------------totalOnPhone->"+totalNumberOfFilesOnPhone);
						JottaLog.w("S"+syncType+"-----------------totalUploaded->"+totalFilesUploaded);
						
						// Reached only when both counts finished without throwing, so a failure in
						// either one leaves the task's previous totals in place.
						task.totalNumberOfFiles = totalNumberOfFilesOnPhone;
						task.filesUploaded.set(totalFilesUploaded);
						// For example, 120 device items give the total, a space and the type's
						// display name, such as "120 " followed by typeName.
						task.description = task.totalNumberOfFiles + " " + task.typeName;
					}catch(Exception e) {
						JottaLog.ex(e);
					}
					finally {
						// Released in finally so that an exception from counting cannot leave this
						// type locked, which would stall later tasks of the same type.
						lock.unlock();
					}
				}
			
			} catch (InterruptedException e) {
				// Interrupted while waiting for the lock: the wait is logged, and no counts are
				// taken.
				JottaLog.ex(e);
			}
		}
		return null;
	}

	/**
	 * For media types, counts only rows whose type column equals the lower-cased enum name (IMAGE
	 * gives "image"). Other types count the whole table. Returns 0 when open() fails, the cursor
	 * is null or reading it fails.
	 */
	public static int getLocalDbCountOfType(SyncType syncType) {
		int count = 0;
		
		String selection = null;
        String[] selectionArgs = null;
        if (syncType.isMediaType) {
        	selection = "type=?";
    		selectionArgs = new String[] { syncType.toString().toLowerCase() };
        }
		
		try {
			open( );
		} catch (SQLException e1) {
			JottaLog.ex(e1);
			return count;
		}
		
		Cursor c = queryForTypeCount(syncType, selection, selectionArgs);
		if ( c != null ) {
			try {
				// A count(*) query always returns exactly one row, so moving to the first row
				// positions the cursor on the total.
				c.moveToFirst();
				count = c.getInt(0);
			} catch (Exception e) {
				JottaLog.d( e.getMessage());
			} finally {
				c.close();
			}
		}
		return count;
	}
	
	/**
	 * Relies on the static db already being open; it does not call open() itself.
	 */
	public static Cursor queryForTypeCount(SyncType syncType, String selection, String[] selectionArgs) {
		String[] PROJECTION = new String[] { "count(*) AS count" };
		return db.query(syncType.dbTableName, PROJECTION, selection, selectionArgs, null, null, null);
	}
	
	/**
	 * Reuses the current handle while it is open and fetches a readable one again after
	 * closeStaticDB or on first use.
	 */
	public static void open( ) throws SQLException {
		if(db == null || !db.isOpen()) {
			db = DBHelper.getReadableDatabase();
		}
	}
	
	/**
	 * Does nothing unless the handle is open. Each close has its own try, so the helper is still
	 * closed if closing the database throws.
	 */
	public static void closeStaticDB() {
		if(db != null && db.isOpen()) {
			try {
				db.close();
			} catch(Exception e) {
				JottaLog.ex(e);
			}
			try {
				DBHelper.close();
			} catch(Exception e) {
				JottaLog.ex(e);
			}
		}
	}
	/**
	 * Media types add the external and internal MediaStore counts, using distinct _data so
	 * duplicate rows for one path count once within each store. MMS and SMS add the inbox and sent
	 * counts. Contacts count raw contacts not marked deleted. Any other type throws
	 * IllegalStateException, which doInBackground catches and logs, so the task keeps its previous
	 * values.
	 */
	public static int countAllOnLocalDevice(SyncType syncType) {
		int count = 0;
		
		// Each provider branch replaces this default projection. The contacts branch ignores it
		// and requests all columns.
		String[] bulkQuery_PROJECTION = new String[] { "count(1) AS count " };
		String bulkQuery_SORT_ORDER = null;

		String selection = null;
		String[] selectionArgs = null;

		// contacts doesn't fit the mold of media types
		if (! syncType.equals(SyncType.CONTACTS)) {
			if(syncType.equals(SyncType.IMAGE)) {
				// Photos
				bulkQuery_PROJECTION = new String[] { "count(distinct _data) AS count " };
				count = countQueryContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bulkQuery_PROJECTION, selection, selectionArgs);
				count += countQueryContentUri(MediaStore.Images.Media.INTERNAL_CONTENT_URI, bulkQuery_PROJECTION, selection, selectionArgs);
			} else if(syncType.equals(SyncType.VIDEO)) {
				// Videos
				bulkQuery_PROJECTION = new String[] { "count(distinct _data) AS count " };
				count = countQueryContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, bulkQuery_PROJECTION, selection, selectionArgs);
				count += countQueryContentUri(MediaStore.Video.Media.INTERNAL_CONTENT_URI, bulkQuery_PROJECTION, selection, selectionArgs);
			} else if(syncType.equals(SyncType.AUDIO)) {
				// Music
				bulkQuery_PROJECTION = new String[] { "count(distinct _data) AS count " };
				count = countQueryContentUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, bulkQuery_PROJECTION, selection, selectionArgs);
				count += countQueryContentUri(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, bulkQuery_PROJECTION, selection, selectionArgs);
			} else if(syncType.equals(SyncType.MMS)) {
				bulkQuery_PROJECTION = new String[] { "count(1) AS count " };
				count = countQueryContentUri(BackupConstants.MMS_INBOX_CONTENT_URI, bulkQuery_PROJECTION, selection, selectionArgs);
				count += countQueryContentUri(BackupConstants.MMS_SENT_CONTENT_URI, bulkQuery_PROJECTION, selection, selectionArgs);
			} else if(syncType.equals(SyncType.SMS)) {
				bulkQuery_PROJECTION = new String[] { "count(1) AS count " };
				count = countQueryContentUri(BackupConstants.SMS_INBOX_CONTENT_URI, bulkQuery_PROJECTION, selection, selectionArgs);
				count += countQueryContentUri(BackupConstants.SMS_SENT_CONTENT_URI, bulkQuery_PROJECTION, selection, selectionArgs);
			} else {
				JottaLog.w("Missing sync type");
				throw new IllegalStateException("Missing sync type");
			}
		} else {    
			// Contacts: count raw contacts that are not deleted
			Cursor c = null;
			
			selection = ContactsContract.RawContacts.DELETED + " = ?";
			// The deleted flag is compared as a bound string argument, "0", which selects live raw
			// contacts only.
			selectionArgs = new String[] { "0" };
			
			Uri contentUri = ContactsContract.RawContacts.CONTENT_URI;
			try {
				c = MyApplicationAbstract.getAppContext().getContentResolver()
					.query(contentUri, null, selection, selectionArgs, bulkQuery_SORT_ORDER);
				if (c != null) {
					// Counts cursor rows rather than reading a count column. An empty cursor fails
					// moveToFirst and leaves count at 0.
					if (c.moveToFirst()) { count = c.getCount(); }
				}
			} catch (Exception e) {
				JottaLog.ex(e);
			}
			finally {
				if (c != null)
					c.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Returns the first column of the first row, or 0 when the provider returns null, returns no
	 * rows or throws; any exception is logged rather than passed to the caller.
	 */
	private static int countQueryContentUri(Uri contentUri, String[] bulkQuery_PROJECTION, String selection, String[] selectionArgs) {
		int count = 0;
		Cursor c = null;

		try {
			c = MyApplicationAbstract.getAppContext().getContentResolver().query(contentUri, bulkQuery_PROJECTION, selection, selectionArgs, null);
			if (c != null) {
				if (c.moveToFirst()) { count = c.getInt(0); }
			}
		} catch (Exception e) {
			JottaLog.ex(e);
		} finally {
			if (c != null)
				c.close();
		}
		return count;
	}
}
