package com.elnebex.android.client.data;

import android.content.ContentValues;

import com.elnebex.android.client.sync.SyncType;

import java.io.File;

/**
 * A file shared to the app to be uploaded into a folder the user picked. localPath is the file on
 * the device; the row in uploadQueueTable is keyed by it together with the folder.
 */
public class SingleFileUploadFileItemInfo extends AbstractFileItemInfo {

    private String uploadBasePath;

    /**
     * serverUploadFolder is the "/<user>/<device>/<mount point>/..." folder to upload into.
     */
    public SingleFileUploadFileItemInfo(String uri, String serverUploadFolder) {
        this.localPath = uri;
        this.uploadBasePath = serverUploadFolder;
        this.syncType = SyncType.UPLOADS;
        this.modifiedDate = new File(uri).lastModified();
    }

    public String getUploadBasePath() {
        return uploadBasePath;
    }

    @Override
    public File makeFile() throws Exception {
        return new File(localPath);
    }

    @Override
    public String getDbLookupValue() {
        return localPath;
    }

    /**
     * A new row is a queued upload (uploaded = 0).
     */
    @Override
    public ContentValues makeDBContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("uri", localPath);
        cv.put("uploadBasePath", uploadBasePath);
        cv.put("uploaded", 0);
        return cv;
    }

    /**
     * The same file shared to two folders is two uploads.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof SingleFileUploadFileItemInfo
                && uploadBasePath.equals(((SingleFileUploadFileItemInfo) o).uploadBasePath);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + uploadBasePath.hashCode();
    }
}
