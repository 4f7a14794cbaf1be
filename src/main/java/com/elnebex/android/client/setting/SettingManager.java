/*
 * Keeps the app's user settings, login details, session ids, link addresses and storage quotas in
 * the default SharedPreferences, behind one lazily created shared manager. Each setter opens an
 * editor, writes one key and passes it to save, and each getter reads that key back with a fixed
 * default. Storage figures combine stored numbers with live measurements. Server free space is
 * stored capacity minus stored usage, while local capacity is clamped between the current
 * home-folder size and the external storage free space plus that size. Under Robolectric tests a
 * new manager is built per call, and username and password come from test constants.
 */
package com.elnebex.android.client.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.filebrowser.SdkUtils;
import com.elnebex.android.client.logging.JottaLog;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

// store all setting related information
public class SettingManager {



    /**
     * Set by getInstance on its first call outside tests and returned by every later call.
     */
    public static SettingManager instance;
    /**
     * Resolved once in the constructor; every getter and setter reads or writes through this one
     * preferences file.
     */
    private SharedPreferences prefs;

    /**
     * Unlike the keys below, these two are public, so code outside this class can name the stored
     * username and password entries.
     */
    public static final String USER_NAME = "jotta_user_name";
    public static final String PASSWORD = "jotta_password";

    // no need to expose
    private static final String LATEST_BROWSE_PATH = "LatestBrowsePath";
    /**
     * Key names are the literal strings stored in the preferences file, so renaming one makes
     * earlier saved values unreadable under the new key.
     */
    private static final String FIRST_TIME_STARTUP = "FIRST_TIME_STARTUP";
    private static final String NO_SYNC_ON_3G_WARN_DIALOG = "NO_SYNC_ON_3G_WARN_DIALOG";
    private static final String AUTO_LOGIN = "jotta_autologin";
    private static final String LAST_USER_NAME = "jotta_last_user_name";
    private static final String AUTO_BACKUP_3G = "AUTO_BACKUP_3G";
    private static final String AUTO_BACKUP_WIFI = "AUTO_BACKUP_WIFI";
    private static final String SHOW_NOTIFICATIONS = "SHOW_NOTIFICATIONS";
    private static final String DEVICE_NAME_PREFERENCE = "DEVICE_NAME";
    private static final String DEVICE_IS_INITED_PREFERENCE = "DEVICE_IS_INITED_PREFERENCE";
    private static final String SID_PREFERENCE = "SID";
    private static final String CID_PREFERENCE = "CID";
    private static final String FACEBOOK_LINK = "FACEBOOK_LINK";
    private static final String FAQ_LINK = "FAQ_LINK";
    private static final String SUPPORT_LINK = "SUPPORT_LINK";
    private static final String HOMEPAGE_LINK = "HOMEPAGE_LINK";
    private static final String UPGRADE_LINK = "UPGRADE_LINK";
    private static final String FORUM_LINK = "FORUM_LINK";
    private static final String SERVER_USAGE = "jotta_usage";
    private static final String MAX_DEVICES = "max_mobile_devices";
    private static final String LOCAL_STORAGE_CAPACITY = "local_capacity";
    private static final String SERVER_CAPACITY = "jotta_capacity";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String PHONE_VERIFICATION_ID = "PHONE_VERIFICATION_ID";
    private static final String PHONE_IS_VERIFIED = "PHONE_IS_VERIFIED";
    private static final String PHONE_PRE_SUBSCRIPTION = "PHONE_PRE_SUBSCRIPTION";
    private static final String PHONE_USERNAME = "PHONE_USERNAME";

    //DO NOT CHANGE THIS UNLESS ABSOLUTELY NECESSARY!
    private static final boolean AUTO_LOGIN_DEFAULT_VALUE = true;

    public static SettingManager getInstance() {

        // In tests the static instance is neither read nor set, so each call reads the preferences
        // from the application context current at that moment.
        if (MyApplicationAbstract.IS_RUNNING_ROBOELECTRIC_TEST) {
            return new SettingManager();
        }

        // Created on first use; later calls return the same object and the same prefs.
        if (instance == null) instance = new SettingManager();

        return instance;
    }

    public SettingManager() {
        // The application context must be available before the first construction, because the
        // preferences are looked up only here.
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplicationAbstract.getAppContext());
    }

    /**
     * Gingerbread and later use apply, which updates memory at once and writes to disk in the
     * background; older platforms use commit, which blocks until written. The commit result is
     * discarded, so a failed write is not reported.
     */
    private void save(SharedPreferences.Editor editor) {
        if (SdkUtils.hasGingerbread())
            editor.apply();
        else
            editor.commit();
    }

    /**
     * Defaults to true, so a fresh install counts as first startup until setFirstStartup(false) is
     * saved.
     */
    public boolean isFirstStartup() {
        return prefs.getBoolean(FIRST_TIME_STARTUP, true);
    }

    public void setFirstStartup(boolean newValue) {

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FIRST_TIME_STARTUP, newValue);
        save(editor);
    }

    public boolean hasShownNo3GSyncDialog() {
        // Defaults to false, so the warning counts as not yet shown until it is recorded.
        return prefs.getBoolean(NO_SYNC_ON_3G_WARN_DIALOG, false);
    }

    public void setHasShownNo3GSyncDialog(boolean newValue) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(NO_SYNC_ON_3G_WARN_DIALOG, newValue);
        save(editor);
    }

    public void setAutoLogin(boolean value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AUTO_LOGIN, value);
        save(editor);
    }

    public boolean getAutoLogin() {
        // A user who never changed this setting gets auto-login, because the default is true.
        return prefs.getBoolean(AUTO_LOGIN, AUTO_LOGIN_DEFAULT_VALUE);
    }

    public void setAutoBackup3g(boolean value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AUTO_BACKUP_3G, value);
        save(editor);
    }

    public boolean getAutoBackup3g() {
        // Mobile-data backup is off by default, while Wi-Fi backup defaults to on.
        return prefs.getBoolean(AUTO_BACKUP_3G, false);
    }

    public void setAutoBackupWifi(boolean value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AUTO_BACKUP_WIFI, value);
        save(editor);
    }

    public boolean showNotification() {
        // Notifications are on unless explicitly turned off.
        return prefs.getBoolean(SHOW_NOTIFICATIONS, true);
    }

    public void setShowNotification(boolean value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_NOTIFICATIONS, value);
        save(editor);
    }

    public boolean getAutoBackupWifi() {
        return prefs.getBoolean(AUTO_BACKUP_WIFI, true);
    }

    public void setUsername(String username) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USER_NAME, username);
        save(editor);
    }

    public String getUsername() {
        // In tests this returns the test constant whatever setUsername stored; otherwise an unset
        // name reads as an empty string.
        return MyApplicationAbstract.IS_RUNNING_ROBOELECTRIC_TEST ? MyApplicationAbstract.TEST_USERNAME : prefs.getString(USER_NAME, "");
    }

    public void setPreviousUsername(String username) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_USER_NAME, username);
        save(editor);
    }

    public String getPreviousUsername() {
        return prefs.getString(LAST_USER_NAME, "");
    }

    public void setSID(String sid) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SID_PREFERENCE, sid);
        save(editor);
    }

    public String getSID() {
        // SID, CID and device name default to null rather than an empty string, so callers must
        // handle null when nothing has been stored.
        return prefs.getString(SID_PREFERENCE, null);
    }

    public void setCID(String cid) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CID_PREFERENCE, cid);
        save(editor);
    }

    public String getCID() {
        return prefs.getString(CID_PREFERENCE, null);
    }

    public void setDeviceName(String deviceName) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DEVICE_NAME_PREFERENCE, deviceName);
        save(editor);
    }

    public String getDeviceName() {
        return prefs.getString(DEVICE_NAME_PREFERENCE, null);
    }

    /**
     * The stored primitive is boxed on return; the setter below unboxes its argument for
     * putBoolean, so passing null throws NullPointerException.
     */
    public Boolean isCurrentDeviceInited() {
        return prefs.getBoolean(DEVICE_IS_INITED_PREFERENCE, false);
    }

    public void setCurrentDeviceInited(Boolean inited) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(DEVICE_IS_INITED_PREFERENCE, inited);
        save(editor);
    }

    public void setPassword(String password) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PASSWORD, password);
        save(editor);
    }

    public String getPassword() {
        // Same test override as getUsername, returning the test password instead of the stored
        // one.
        return MyApplicationAbstract.IS_RUNNING_ROBOELECTRIC_TEST ? MyApplicationAbstract.TEST_PASSWORD : prefs.getString(PASSWORD, "");
    }

    public void setFacebookLink(String link) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FACEBOOK_LINK, link);
        save(editor);
    }

    public String getFacebookLink() {
        // Each link getter returns an empty string when the link has never been stored.
        return prefs.getString(FACEBOOK_LINK, "");

    }

    public void setFaqLink(String link) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FAQ_LINK, link);
        save(editor);
    }

    public String getFaqLink() {
        return prefs.getString(FAQ_LINK, "");
    }

    public void setSupportLink(String link) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SUPPORT_LINK, link);
        save(editor);
    }

    public String getSupportLink() {
        return prefs.getString(SUPPORT_LINK, "");
    }

    public void setHomePageLink(String link) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(HOMEPAGE_LINK, link);
        save(editor);
    }

    public String getHomePageLink() {
        return prefs.getString(HOMEPAGE_LINK, "");
    }

    public void setUpgradeLink(String link) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(UPGRADE_LINK, link);
        save(editor);
    }

    public String getUpgradeLink() {
        return prefs.getString(UPGRADE_LINK, "");
    }

    public void setForumLink(String link) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FORUM_LINK, link);
        save(editor);
    }

    public String getForumLink() {
        return prefs.getString(FORUM_LINK, "");
    }

    public String getLanguage() {
        // Not stored: this returns the default locale's display name, such as "English (United
        // States)", rather than a language code.
        return Locale.getDefault().getDisplayName();
    }

    public long getServerUsage() {
        return prefs.getLong(SERVER_USAGE, 0);
    }

    /**
     * The numeric setters return 0 whatever value was written.
     */
    public long setServerUsage(long value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(SERVER_USAGE, value);
        save(editor);
        return 0;
    }

    public long getMaxDevices() {
        return prefs.getLong(MAX_DEVICES, 0);
    }

    public long setMaxDevices(long value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(MAX_DEVICES, value);
        save(editor);
        return 0;
    }

    public long setServerCapacity(long value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(SERVER_CAPACITY, value);
        save(editor);
        return 0;
    }

    public long getServerCapacity() {
        return prefs.getLong(SERVER_CAPACITY, 0);
    }

    /**
     * A stored capacity of -1 is passed through as -1. Otherwise free space is capacity minus
     * usage, floored at 0: capacity 5000 and usage 1200 give 3800, and usage 6000 gives 0. An
     * unset capacity reads as 0, so it also yields 0.
     */
    public long getServerFreeSpace() {
        long freeSpace = -1;
        if (getServerCapacity() != -1) {
            freeSpace = getServerCapacity() - getServerUsage();
            if (freeSpace < 0) freeSpace = 0;
        }
        return freeSpace;
    }


    /**
     * Measures on every call: 0 when the SD card is not mounted or the home folder does not exist,
     * otherwise the size DataAccess reports for that folder.
     */
    public long getLocalUsage() {
        long size = 0;
        if (DataAccess.getInstance().checkSDCardIsMounted()) {
            File dir = DataAccess.getInstance().getHomeFolder();
            if (dir.exists()) {
                size = DataAccess.getInstance().getFileSize(dir);
            }
        }
        return size;
    }

    public void setLocalStorageCapacity(long value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LOCAL_STORAGE_CAPACITY, value);
        save(editor);
    }

    public long getLocalStorageCapacity() {
        // When no capacity is stored, the default is the full maximum, meaning all space the
        // folder could grow into.
        long settingStorageSize = prefs.getLong(LOCAL_STORAGE_CAPACITY, getMaxSizeOfStorage());

        // The stored value is clamped from below by current usage and from above by the maximum.
        // With usage 3 GB, a stored 2 GB becomes 3 GB; with a maximum of 8 GB, a stored 10 GB
        // becomes 8 GB. Each call to a helper here re-measures the folder.
        if (settingStorageSize < getLocalUsage()) {
            settingStorageSize = getLocalUsage();
        } else if (settingStorageSize > getMaxSizeOfStorage()) {
            settingStorageSize = getMaxSizeOfStorage();
        }


        return settingStorageSize;
    }

    //share this folder size with localstorage
    public long getMaxSizeOfStorage() {
        // Both factors are cast to long before multiplying, so large cards do not overflow int:
        // 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long SDFreeSpace = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        // The folder's own bytes are added back, because they can be kept within the capacity even
        // though they are no longer free space.
        return SDFreeSpace + getLocalUsage();
    }

    public long getLocalFreeSpace() {

        // Capacity is clamped to at least usage, so this is non-negative as long as usage does not
        // change between the two measurements.
        return getLocalStorageCapacity() - getLocalUsage();
    }

    public void setLatestBrowsePath(String path) {
        JottaLog.ee("Set path:" + path);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LATEST_BROWSE_PATH, path);
        save(editor);
    }

    public String getLatestBrowsePath() {
        return prefs.getString(LATEST_BROWSE_PATH, "");
    }

    /**
     * The package is found through a ComponentName built from the context and class, and the name
     * of that package's version is returned. In developer mode the current epoch milliseconds are
     * appended, so the string changes on each call. If the package cannot be found, null is
     * returned.
     */
    public String getVersion(Context context, Class service) {
        String s = null;
        try {
            ComponentName comp = new ComponentName(context, service);
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            s = pinfo.versionName + (MyApplicationAbstract.DEVELOPER_MODE ? " DEVELOPMENT_BUILD_" + Calendar.getInstance().getTimeInMillis() : "");
        } catch (PackageManager.NameNotFoundException e) {
        }
        return s;
    }

    public void setUserInfo(String username, String password, boolean autologin) {
        // These are three separate writes, one save each, in this order.
        setAutoLogin(autologin);
        setUsername(username);
        setPassword(password);
    }

    public void updateLastUserLoggedIn() {
        // Copies the current username into the previous-username key; under tests this copies the
        // test username.
        setPreviousUsername(getUsername());
    }

    /**
     * Clears every key in the default preferences file, including keys not declared here.
     * Afterwards each getter returns its default, so for example isFirstStartup is true again.
     */
    public void clearPrefs() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        save(editor);

    }

    /**
     * The phone-number login values default to an empty string, and their verified flag defaults
     * to false.
     */
    public void setNumLoginPreSubscription(String preSubscription) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PHONE_PRE_SUBSCRIPTION, preSubscription);
        save(editor);
    }

    public String getNumLoginPreSubscription() {
        return prefs.getString(PHONE_PRE_SUBSCRIPTION, "");
    }

    public void setNumLoginUsername(String username) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PHONE_USERNAME, username);
        save(editor);
    }

    public String getNumLoginUsername() {
        return prefs.getString(PHONE_USERNAME, "");
    }

    public void setNumLoginNumber(String number) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PHONE_NUMBER, number);
        save(editor);
    }

    public String getNumLoginNumber() {
        return prefs.getString(PHONE_NUMBER, "");
    }

    public void setNumLoginVerificationId(String id) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PHONE_VERIFICATION_ID, id);
        save(editor);
    }

    public String getNumLoginVerificationId() {
        return prefs.getString(PHONE_VERIFICATION_ID, "");
    }

    public void setNumLoginNumberIsVerified(boolean verified) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PHONE_IS_VERIFIED, verified);
        save(editor);
    }

    public boolean isNumLoginNumberVerified() {
        return prefs.getBoolean(PHONE_IS_VERIFIED, false);
    }
}
