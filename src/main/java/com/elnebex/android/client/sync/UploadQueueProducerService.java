/*
 * Builds and serves the queue of items to upload. queueNewItems reads one type's candidates,
 * either from the device's media, contacts or message providers or, for single-file uploads, from
 * the local database. It drops those whose key is already in the type's table and adds the rest to
 * one of two insertion-ordered sets. peekAtNextUpload and popNextUpload drain the manual set
 * before the automatic one. Both sets are static state guarded by the class monitor, and
 * runningScans lets hasJobs report work while a scan has not yet queued its items.
 */
package com.elnebex.android.client.sync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.BackupConstants;
import com.elnebex.android.client.backup.contacts.data.ContactFileItemInfo;
import com.elnebex.android.client.backup.media.data.MediaFileItemInfo;
import com.elnebex.android.client.backup.messages.data.MessageFileItemInfo;
import com.elnebex.android.client.communicate.httptask.UpdateDbTask;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.SingleFileUploadFileItemInfo;
import com.elnebex.android.client.logging.JottaLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The queue of items waiting for SyncronizeService2. queueNewItems finds the items of a type that
 * are on the device but not yet in the local database. Manual uploads (SyncType.UPLOADS) leave the
 * queue before all others, in the order they came.
 */
public class UploadQueueProducerService {

    /**
     * LinkedHashSet keeps arrival order and refuses an item equal to one already present, so
     * repeated scans of the same type add nothing twice.
     */
    private static final Set<AbstractFileItemInfo> manualUploads = new LinkedHashSet<AbstractFileItemInfo>();
    private static final Set<AbstractFileItemInfo> automaticUploads = new LinkedHashSet<AbstractFileItemInfo>();

    /**
     * Number of queueNewItems calls running; while one runs there may be more work coming.
     */
    private static final AtomicInteger runningScans = new AtomicInteger(0);

    /**
     * Not synchronized itself: the counter is atomic and hasElementsToUpload takes the lock.
     * Counting running scans keeps a caller such as WatchdogService from seeing no work while a
     * scan is still reading.
     */
    public static boolean hasJobs() {
        return runningScans.get() > 0 || hasElementsToUpload();
    }

    public static synchronized int elementsToUpload() {
        return manualUploads.size() + automaticUploads.size();
    }

    public static synchronized boolean hasElementsToUpload() {
        return !manualUploads.isEmpty() || !automaticUploads.isEmpty();
    }

    /**
     * The next manual upload, or null when none is queued.
     */
    public static synchronized AbstractFileItemInfo getManualUploadItem() {
        return manualUploads.isEmpty() ? null : manualUploads.iterator().next();
    }

    public static synchronized AbstractFileItemInfo peekAtNextUpload() {
        if (!manualUploads.isEmpty()) {
            return manualUploads.iterator().next();
        }
        return automaticUploads.isEmpty() ? null : automaticUploads.iterator().next();
    }

    /**
     * An item sits in at most one set, so one of the two removes is a no-op and the caller need
     * not know which set it came from. Holding the lock across peek and remove means two threads
     * never pop the same item.
     */
    public static synchronized AbstractFileItemInfo popNextUpload() {
        AbstractFileItemInfo item = peekAtNextUpload();
        if (item != null) {
            manualUploads.remove(item);
            automaticUploads.remove(item);
        }
        return item;
    }

    /**
     * Drops the queued items of this type and aborts its uploads that are running.
     */
    public static void removeAndStopCurrentUploads(SyncType syncType) {
        // Only the queue sets change under the lock; the running uploads are aborted after it is
        // released.
        synchronized (UploadQueueProducerService.class) {
            removeType(manualUploads, syncType);
            removeType(automaticUploads, syncType);
        }
        // Each matching running upload has its task aborted when it has one, and its wrapper is
        // taken out of threadUploadQueue.
        for (SyncronizeService2.ItemUploadWrapper itemUploadWrapper : SyncronizeService2.threadUploadQueue) {
            if (syncType.equals(itemUploadWrapper.item.syncType)) {
                JottaLog.w("Stopping upload of " + itemUploadWrapper);
                if (itemUploadWrapper.runningTask != null) {
                    itemUploadWrapper.runningTask.abortAndCancel();
                }
                SyncronizeService2.threadUploadQueue.remove(itemUploadWrapper);
            }
        }
    }

    public static synchronized void removeAllQueuedItems() {
        manualUploads.clear();
        automaticUploads.clear();
    }

    /**
     * The caller holds the class lock. Removing through the iterator is required, since removing
     * from the set directly while iterating would throw ConcurrentModificationException.
     */
    private static void removeType(Set<AbstractFileItemInfo> items, SyncType syncType) {
        for (Iterator<AbstractFileItemInfo> iterator = items.iterator(); iterator.hasNext(); ) {
            if (syncType.equals(iterator.next().syncType)) {
                iterator.remove();
            }
        }
    }

    /**
     * Queues the items of this type that are not recorded as uploaded, not queued and not being
     * uploaded. For UPLOADS these are the rows of uploadQueueTable with uploaded = 0.
     */
    public static void queueNewItems(SyncType syncType) {
        // Counted before any reading and released in finally, so a scan that throws still lowers
        // the count and hasJobs does not stay true.
        runningScans.incrementAndGet();
        try {
            List<AbstractFileItemInfo> found = new ArrayList<AbstractFileItemInfo>();
            Set<String> uploaded = new HashSet<String>();
            // For UPLOADS the uploaded set stays empty, because the query already keeps only rows
            // not yet uploaded.
            if (SyncType.UPLOADS.equals(syncType)) {
                readQueuedSingleFileUploads(found);
            } else {
                readUploadedKeys(syncType, uploaded);
                if (syncType.isMediaType) {
                    // The count takes both volumes and each file once, so the scan does too.
                    Set<String> paths = new HashSet<String>();
                    // External is read first, so a path present on both volumes is queued with the
                    // external row.
                    readMedia(syncType, getMediaUri(syncType, "external"), paths, found);
                    readMedia(syncType, getMediaUri(syncType, "internal"), paths, found);
                } else if (SyncType.CONTACTS.equals(syncType)) {
                    readContacts(found);
                } else if (SyncType.SMS.equals(syncType)) {
                    readMessages(syncType, BackupConstants.SMS_INBOX_CONTENT_URI, 1, found);
                    readMessages(syncType, BackupConstants.SMS_SENT_CONTENT_URI, 1, found);
                } else if (SyncType.MMS.equals(syncType)) {
                    // MMS dates are in seconds
                    readMessages(syncType, BackupConstants.MMS_INBOX_CONTENT_URI, 1000, found);
                    readMessages(syncType, BackupConstants.MMS_SENT_CONTENT_URI, 1000, found);
                }
            }

            int queued = 0;
            for (AbstractFileItemInfo item : found) {
                // The uploaded check comes first, so queue is never called for items already
                // recorded. queued counts only items actually added: 10 found, 3 recorded and 2
                // already queued gives 5.
                if (!uploaded.contains(item.getDbLookupValue()) && queue(item)) {
                    queued++;
                }
            }
            JottaLog.i("Queued " + queued + " new items of " + syncType + ", " + elementsToUpload() + " in the queue");
        } finally {
            runningScans.decrementAndGet();
        }
    }

    /**
     * Synchronized so the check and the add are atomic against other scans and popNextUpload. An
     * item is refused when either set holds an equal one or threadUploadQueue contains a wrapper
     * equal to a fresh wrapper of it. UPLOADS items go to the manual set, every other type to the
     * automatic one.
     */
    private static synchronized boolean queue(AbstractFileItemInfo item) {
        if (manualUploads.contains(item) || automaticUploads.contains(item)
                || SyncronizeService2.threadUploadQueue.contains(new SyncronizeService2.ItemUploadWrapper(item))) {
            return false;
        }
        if (SyncType.UPLOADS.equals(item.syncType)) {
            return manualUploads.add(item);
        }
        return automaticUploads.add(item);
    }

    /**
     * UpdateDbTask's connection, which writes these rows. Opening it here also readies it for
     * UpdateDbTask.updateSingleFileUploadStatus, which expects it open.
     */
    private static SQLiteDatabase getDatabase() {
        // open is called on every access, so callers need not know whether the connection was
        // opened earlier.
        UpdateDbTask.open();
        return UpdateDbTask.db;
    }

    /**
     * The key column values of this type's table. Media types share one table and are told apart
     * by its type column, as in LocalFilesCountTask.
     */
    private static void readUploadedKeys(SyncType syncType, Set<String> keys) {
        // Non-media types read their whole table with no filter.
        String selection = null;
        String[] selectionArgs = null;
        if (syncType.isMediaType) {
            selection = "type=?";
            selectionArgs = new String[]{syncType.toString().toLowerCase()};
        }
        Cursor c = null;
        try {
            // Only the key column is fetched, hence index 0. An exception from this query
            // propagates out of queueNewItems, unlike the provider reads below, which log and
            // continue.
            c = getDatabase().query(syncType.dbTableName, new String[]{syncType.dbKeyColumnName}, selection, selectionArgs, null, null, null);
            while (c.moveToNext()) {
                keys.add(c.getString(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static void readQueuedSingleFileUploads(List<AbstractFileItemInfo> found) {
        Cursor c = null;
        try {
            // Columns 0 and 1 are the key and uploadBasePath, passed to the item in that order.
            c = getDatabase().query(SyncType.UPLOADS.dbTableName, new String[]{SyncType.UPLOADS.dbKeyColumnName, "uploadBasePath"},
                    "uploaded = ?", new String[]{"0"}, null, null, null);
            while (c.moveToNext()) {
                found.add(new SingleFileUploadFileItemInfo(c.getString(0), c.getString(1)));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static Uri getMediaUri(SyncType syncType, String volumeName) {
        if (SyncType.IMAGE.equals(syncType)) {
            return MediaStore.Images.Media.getContentUri(volumeName);
        } else if (SyncType.VIDEO.equals(syncType)) {
            return MediaStore.Video.Media.getContentUri(volumeName);
        }
        // Any media type other than IMAGE and VIDEO is read as audio.
        return MediaStore.Audio.Media.getContentUri(volumeName);
    }

    private static void readMedia(SyncType syncType, Uri contentUri, Set<String> paths, List<AbstractFileItemInfo> found) {
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED};
        Cursor c = null;
        try {
            // ContentResolver.query can return null, hence the null check in the loop condition.
            // An exception is logged and the items read so far stay in found, so a failing volume
            // gives a partial scan rather than none.
            c = getContentResolver().query(contentUri, projection, null, null, null);
            while (c != null && c.moveToNext()) {
                String path = c.getString(1);
                // Rows without a path are skipped. paths.add returns false for a path already seen
                // on either volume, so each file is added once.
                if (path != null && paths.add(path)) {
                    MediaFileItemInfo item = new MediaFileItemInfo();
                    item.id = c.getString(0);
                    item.localPath = path;
                    // MediaStore dates are in seconds
                    item.modifiedDate = c.getLong(2) * 1000;
                    item.fileSize = c.getLong(3);
                    item.addedDate = c.getLong(4) * 1000;
                    item.syncType = syncType;
                    found.add(item);
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The raw contacts that are not deleted, as LocalFilesCountTask counts them.
     */
    private static void readContacts(List<AbstractFileItemInfo> found) {
        String[] projection = {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME};
        Cursor c = null;
        try {
            c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection,
                    ContactsContract.RawContacts.DELETED + " = ?", new String[]{"0"}, null);
            while (c != null && c.moveToNext()) {
                found.add(new ContactFileItemInfo(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * dateToMillis turns the date column into milliseconds.
     */
    private static void readMessages(SyncType syncType, Uri contentUri, long dateToMillis, List<AbstractFileItemInfo> found) {
        Cursor c = null;
        try {
            c = getContentResolver().query(contentUri, new String[]{"_id", "date"}, null, null, null);
            while (c != null && c.moveToNext()) {
                // An MMS date of 90 with dateToMillis 1000 gives 90000 ms; SMS passes 1, so its
                // value is kept as read.
                found.add(new MessageFileItemInfo(syncType, contentUri, c.getString(0), c.getLong(1) * dateToMillis));
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static ContentResolver getContentResolver() {
        // Taken from the application context on each call, so these static methods need no context
        // argument.
        return MyApplicationAbstract.getAppContext().getContentResolver();
    }
}
