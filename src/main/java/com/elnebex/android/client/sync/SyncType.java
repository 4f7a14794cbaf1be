/*
 * Enumerates the kinds of data the sync code handles. Each kind is tied to a sort order, a media
 * flag, the local database table and key column behind it, and a string resource for its display
 * name. The name helpers derive text from the constant name, and getLocalDownloadFolder turns the
 * type into a local path through Utility.
 */
package com.elnebex.android.client.sync;

import com.elnebex.android.client.R;
import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import java.io.File;
import java.util.EnumSet;

public enum SyncType {
    /**
     * The order value is set explicitly and does not follow declaration position: IMAGE is
     * declared second but has order 5. UNKNOWN carries a null table, key and resource.
     */
    CONTACTS(6, false, "backupContactsTable", "_id", R.string.contacts_type),
    IMAGE(5, true, "backupMediaFilesTable", "_id", R.string.images_type),
    AUDIO(4, true, "backupMediaFilesTable", "_id", R.string.audios_type),
    VIDEO(3, true, "backupMediaFilesTable", "_id", R.string.videos_type),
    CAMERA_UPLOADS(8, true, "backupMediaFilesTable", "_id", R.string.camera_uploads),
    SMS(2, false, "backupSmsTable", "_id", R.string.sms_type),
    MMS(1, false, "backupMmsTable", "_id", R.string.mms_type),
    UPLOADS(7, false, "uploadQueueTable", "uri", R.string.single_file_upload),
    UNKNOWN(0, false, null, null, null);

    public class SyncTypeConstants {

        public static final String MEDIA_FOLDER_ROOT_SERVER = "Media";
        public static final String CAMERA_UPLOADS_FOLDER_SERVER = "Camera uploads";
    }

    public int order;
    public boolean isMediaType;
    public String dbTableName;
    public String dbKeyColumnName;
    public Integer localizedName;
    /**
     * This range follows declaration order from CONTACTS to MMS, which gives the seven constants
     * declared before UPLOADS; moving a declaration changes the set.
     */
    public final static EnumSet<SyncType> ALL_SELECTABLE = EnumSet.range(CONTACTS, MMS);

    SyncType(int order, boolean isMediaType, String dbTableName, String dbKeyColumnName, Integer localizedNameResourceId) {
        this.order = order;
        this.isMediaType = isMediaType;
        this.dbTableName = dbTableName;
        this.dbKeyColumnName = dbKeyColumnName;
        localizedName = localizedNameResourceId;
    }

    public String getLocalizedName() {
        return StringUtil.getString(localizedName);
    }

    public String getShortName() {
        return name().toLowerCase();
    }

    public String getShortCapitalizedName() {
        return StringUtil.capitalize(name().toLowerCase());
    }

    /**
     * Only the Utility call can throw the declared exception; the result is the absolute form of
     * the path it builds.
     */
    public String getLocalDownloadFolder(String deviceName) throws StorageMediaErrorException {
        File out = new File(Utility.getLocalPath(this.getShortCapitalizedName(), deviceName, this));

        if (!out.exists()) {
        }
        return out.getAbsolutePath();
    }

}
