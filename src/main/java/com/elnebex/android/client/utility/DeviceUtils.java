package com.elnebex.android.client.utility;

import android.provider.Settings;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.setting.SettingManager;

import java.util.UUID;

/**
 * The identifiers the app sends to the server.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The client id ("cid") sent when the device is created. Made once and kept in SettingManager;
     * logging out clears it, so the next login makes a new one.
     */
    public static synchronized String getCID() {
        String cid = SettingManager.getInstance().getCID();
        if (cid == null) {
            cid = UUID.randomUUID().toString();
            SettingManager.getInstance().setCID(cid);
        }
        return cid;
    }

    /**
     * The "jx_csid" header: the sid the server gave this device when it was created, or null
     * before that.
     */
    public static String getCSID() {
        return SettingManager.getInstance().getSID();
    }

    /**
     * The "jx_license" header: this device's Android id.
     */
    public static String getLicense() {
        return Settings.Secure.getString(MyApplicationAbstract.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
