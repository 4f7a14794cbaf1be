package com.elnebex.android.client.backup.messages.data;

import android.content.ContentValues;
import android.net.Uri;

import com.elnebex.android.client.backup.BackupUtil;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncType;

import java.io.File;

/**
 * An SMS or MMS to back up, the row with this id in contentUri. makeFile writes it to a temporary
 * file in the format of BackupUtil.writeMessageFile.
 */
public class MessageFileItemInfo extends AbstractFileItemInfo {

    private Uri contentUri;
    private String id;

    /**
     * date is the message's time in milliseconds; it makes the file name unique.
     */
    public MessageFileItemInfo(SyncType syncType, Uri contentUri, String id, long date) {
        this.syncType = syncType;
        this.contentUri = contentUri;
        this.id = id;
        this.modifiedDate = date;
        this.addedDate = date;
        this.title = syncType.getShortName() + "_" + date + "_" + id + ".json";
        this.localPath = new File(SyncConstants.getTempDir(), title).getAbsolutePath();
        this.isTempFile = true;
    }

    @Override
    public File makeFile() throws Exception {
        File file = new File(localPath);
        BackupUtil.writeMessageFile(syncType, contentUri, id, file);
        return file;
    }

    @Override
    public String getDbLookupValue() {
        return id;
    }

    @Override
    public ContentValues makeDBContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("md5", md5);
        return cv;
    }
}
