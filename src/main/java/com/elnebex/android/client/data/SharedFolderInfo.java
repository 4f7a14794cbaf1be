package com.elnebex.android.client.data;

/**
 * A folder shared with the user. When sharedFolderRealPath is set the folder is opened by its
 * uuid, otherwise by its title.
 */
public class SharedFolderInfo extends UploadListItem {

    public String uuid;
    public String sharedFolderRealPath;

    public SharedFolderInfo() {
        this.type = ItemType.SHARED_FOLDER;
    }

    @Override
    public String toString() {
        return "SharedFolderInfo{title=" + title + ", uuid=" + uuid + ", sharedFolderRealPath=" + sharedFolderRealPath + "}";
    }
}
