package com.elnebex.android.client.data;

import android.content.ContentValues;

import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.Utility;

import java.io.File;

/**
 * A file, either listed on the server (localPath is then its full server URL) or waiting on the
 * device to be backed up (localPath is then the device path).
 */
public abstract class AbstractFileItemInfo extends UploadListItem {

    public String localPath;
    public long fileSize;
    public String mimeType;
    public long modifiedDate;
    public long addedDate;
    public String md5;
    public SyncType syncType;
    public boolean isTempFile;
    // When the server copy was put in the trash; null while it is live
    public String deleted;
    public int currentRevionsNumber;

    /**
     * The file to upload; may be a temporary file made for this upload.
     */
    public abstract File makeFile() throws Exception;

    /**
     * Value of the sync type's key column that identifies this item in the local database.
     */
    public abstract String getDbLookupValue();

    public abstract ContentValues makeDBContentValues();

    /**
     * Where a download of this server file is kept on the device.
     */
    public String getLocalPathOfItem() throws StorageMediaErrorException {
        return Utility.convertServer2LocalFolder(localPath);
    }

    public String getLocalPathOfItemIgnoreStorageError() {
        try {
            return getLocalPathOfItem();
        } catch (StorageMediaErrorException e) {
            JottaLog.ex(e);
            return null;
        }
    }

    /**
     * Two items are the same file when they have the same sync type and database key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractFileItemInfo)) return false;
        AbstractFileItemInfo that = (AbstractFileItemInfo) o;
        String key = getDbLookupValue();
        return syncType == that.syncType && (key != null ? key.equals(that.getDbLookupValue()) : that.getDbLookupValue() == null);
    }

    @Override
    public int hashCode() {
        String key = getDbLookupValue();
        return 31 * (syncType != null ? syncType.hashCode() : 0) + (key != null ? key.hashCode() : 0);
    }
}
