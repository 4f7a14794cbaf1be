package com.elnebex.android.client.data;

import com.elnebex.android.client.R;

/**
 * A device of the account. Virtual devices are the account's own folders (Sync, Archive, Latest,
 * Trash, ...), listed next to the backup devices and opened through "Jotta/" + realPath.
 */
public class DeviceInfo extends UploadListItem {

    public enum TypeOfDevice {
        ANDROID(false), JOTTA(true), UNKNOWN(false);

        public boolean isVirtual;

        TypeOfDevice(boolean isVirtual) {
            this.isVirtual = isVirtual;
        }
    }

    public String sid;
    public TypeOfDevice typeOfDevice;
    // Files may be uploaded into it (the server says so for each device)
    public boolean uploadable;

    public DeviceInfo() {
        this.type = ItemType.DEVICE;
    }

    public boolean isUploadableDevice() {
        return uploadable;
    }

    public int getAnalyticsScreenName() {
        return typeOfDevice != null && typeOfDevice.isVirtual ? R.string.analytics_screen_jotta_folder : R.string.analytics_screen_device;
    }

    @Override
    public String toString() {
        return "DeviceInfo{title=" + title + ", typeOfDevice=" + typeOfDevice + ", sid=" + sid + ", realPath=" + realPath + "}";
    }
}
