package com.elnebex.android.client.backup.media.data;

import android.content.ContentValues;

import com.elnebex.android.client.data.AbstractFileItemInfo;

import java.io.File;

/**
 * A photo, video or music file of the MediaStore. localPath is the file on the device and id its
 * MediaStore id, which is also its key in backupMediaFilesTable.
 */
public class MediaFileItemInfo extends AbstractFileItemInfo {

    public String id;

    @Override
    public File makeFile() throws Exception {
        return new File(localPath);
    }

    @Override
    public String getDbLookupValue() {
        return id;
    }

    /**
     * The type column holds the lower-case type name, e.g. "image", as LocalFilesCountTask counts it.
     */
    @Override
    public ContentValues makeDBContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("path", localPath);
        cv.put("modified", modifiedDate);
        cv.put("size", fileSize);
        cv.put("type", syncType.toString().toLowerCase());
        cv.put("md5", md5);
        return cv;
    }
}
