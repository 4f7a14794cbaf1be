/*
 * Carries a server-listed file between Android components as a Parcel and gives the database its
 * lookup value. The Parcel constructor must read the fields in exactly the order, and with the
 * same read calls, that writeToParcel uses to write them, or every later field is read wrong.
 */
package com.elnebex.android.client.data;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A file listed by the server. localPath is its full server URL.
 */
public class FileItemInfo extends AbstractFileItemInfo implements Parcelable {

    public FileItemInfo() {
    }

    protected FileItemInfo(Parcel in) {
        title = in.readString();
        description = in.readString();
        String typeName = in.readString();
        // type travels as its enum name. A null name gives a null type, and a name not in ItemType
        // makes valueOf throw.
        type = typeName != null ? ItemType.valueOf(typeName) : null;
        url = in.readString();
        localPath = in.readString();
        fileSize = in.readLong();
        mimeType = in.readString();
        modifiedDate = in.readLong();
        addedDate = in.readLong();
        md5 = in.readString();
        deleted = in.readString();
        currentRevionsNumber = in.readInt();
        // Booleans travel as an int: 1 reads back as true, and any other value reads back as
        // false.
        inTrash = in.readInt() == 1;
    }

    /**
     * Any new field has to be written here and read in the Parcel constructor at the same
     * position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(url);
        dest.writeString(localPath);
        dest.writeLong(fileSize);
        dest.writeString(mimeType);
        dest.writeLong(modifiedDate);
        dest.writeLong(addedDate);
        dest.writeString(md5);
        dest.writeString(deleted);
        dest.writeInt(currentRevionsNumber);
        dest.writeInt(inTrash ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FileItemInfo> CREATOR = new Creator<FileItemInfo>() {
        @Override
        public FileItemInfo createFromParcel(Parcel in) {
            return new FileItemInfo(in);
        }

        @Override
        public FileItemInfo[] newArray(int size) {
            return new FileItemInfo[size];
        }
    };

    /**
     * The downloaded copy of this file on the device.
     */
    @Override
    public File makeFile() throws Exception {
        // The path comes from getLocalPathOfItem rather than localPath, since localPath holds the
        // server URL.
        return new File(getLocalPathOfItem());
    }

    @Override
    public String getDbLookupValue() {
        return localPath;
    }

    @Override
    public ContentValues makeDBContentValues() {
        ContentValues values = new ContentValues();
        // Only the key column is filled, named by this item's syncType and valued with localPath,
        // so syncType must be set before this call.
        values.put(syncType.dbKeyColumnName, getDbLookupValue());
        return values;
    }
}
