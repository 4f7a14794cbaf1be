package com.elnebex.android.client.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.filebrowser.SdkUtils;

import java.util.Calendar;

/**
 * Test double for Robolectric. Getters return fixed values and setters discard their input, so
 * nothing persists between calls.
 */
public class MockTestSettingManager extends SettingManager {

	public static MockTestSettingManager instance;

	/**
	 * Returns a new instance on every call, and null when not running under Robolectric, so
	 * callers must handle null.
	 */
	public static MockTestSettingManager getInstance() {
		if (MyApplicationAbstract.IS_RUNNING_ROBOELECTRIC_TEST) {
			return new MockTestSettingManager();
		}
		return null;
	}
	
	/**
	 * apply (Gingerbread and later) writes in the background, while commit blocks until written.
	 */
	private void save(SharedPreferences.Editor editor){
		if (SdkUtils.hasGingerbread()) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	/** is this the first time the app starts up */
	@Override
	public boolean isFirstStartup() {
		// Always true, so every test runs the first-startup path.
		return true;
	}

	/** set the firstStartup parameter */
	@Override
	public void setFirstStartup(boolean newValue) {
	}

	/** has the user been shown the 3g sync dialog? */
	@Override
	public boolean hasShownNo3GSyncDialog() {
		return true;
	}

	/** set whether the 3g sync dialog has been shown. */
	@Override
	public void setHasShownNo3GSyncDialog(boolean newValue) {
	}

	/**
	 * set whether the client should login automatically on startup
	 * 
	 * @param value
	 *            true or false
	 */
	@Override
	public void setAutoLogin(boolean value) {
	}

	/** should the client login automatically on startup? */
	@Override
	public boolean getAutoLogin() {
		return true;
	}

	/**
	 * set whether the client should auto-sync if wifi is unavailable. NB: this
	 * does not apply to photos
	 */
	@Override
	public void setAutoBackup3g(boolean value) {
	}

	/** should the client auto-sync if wifi is unavailable? */
	@Override
	public boolean getAutoBackup3g() {
		return true;
	}

	/**
	 * set whether the client should auto-sync if wifi is available. NB: this
	 * does not apply to photos
	 */
	@Override
	public void setAutoBackupWifi(boolean value) {
	}

	/** should notifications be shown? */
	@Override
	public boolean showNotification() {
		return true;
	}

	/** set whether notifications should be shown */
	@Override
	public void setShowNotification(boolean value) {
	}

	/** should the client auto-sync if wifi is available? */
	@Override
	public boolean getAutoBackupWifi() {
		return true;
	}

	/** set the username (email) */
	@Override
	public void setUsername(String username) {

	}

	/** get the username (email) */
	@Override
	public String getUsername() {
		// Username and password come from MyApplicationAbstract constants so the test setup and
		// this mock agree.
		return MyApplicationAbstract.TEST_USERNAME;
	}

	/** SEPARATE PREFERENCE TO REMEMBER HOW THE USER LOGGED IN PREVIOUSLY */
	@Override
	public void setPreviousUsername(String username) {
	}

	/** should return the one used previously to logon */
	@Override
	public String getPreviousUsername() {
		return MyApplicationAbstract.TEST_USERNAME;
	}

	/** set the session id as retrieved from the backend */
	@Override
	public void setSID(String sid) {
	}

	/** get the session id as retrieved from the backend */
	@Override
	public String getSID() {
		return "TEST_SID";
	}

	/** set the client-id as retrieved from the backend */
	@Override
	public void setCID(String cid) {

	}

	/** get the client-id as retrieved from the backend */
	@Override
	public String getCID() {
		return "TEST_CID";
	}

	/** set the Elnebex device name */
	@Override
	public void setDeviceName(String deviceName) {
	}

	/** get the Elnebex device name */
	@Override
	public String getDeviceName() {
		return "TEST_DEVICE";
	}

	/** find out if the current device was ever inited with default folders */
	@Override
	public Boolean isCurrentDeviceInited() {
		// Always false, so tests see a device that has never been initialised.
		return false;
	}

	/** set state whether the current device has been inited */
	@Override
	public void setCurrentDeviceInited(Boolean inited) {
	}

	/** set the password */
	@Override
	public void setPassword(String password) {
	}

	/** get the password */
	@Override
	public String getPassword() {
		return MyApplicationAbstract.TEST_PASSWORD;
	}

	/** the language of the client */
	@Override
	public String getLanguage() {
		return "EN";
	}

	/** how much space is the user consuming on the backEnd in bytes? */
	@Override
	public long getServerUsage() {
		return 0;
	}

	/**
	 * set how much space the user is consuming on the backend
	 * 
	 * @param value
	 * @return the given value
	 */
	@Override
	public long setServerUsage(long value) {
		// Echoes the argument but stores nothing, so getServerUsage still returns 0.
		return value;
	}

	/** get the maximum number of devices the user is entitled to */
	@Override
	public long getMaxDevices() {
		return 100;
	}

	/**
	 * the maximum number of devices the user is entitled to
	 * 
	 * @param value
	 * @return the given value
	 */
	@Override
	public long setMaxDevices(long value) {
		return value;
	}

	/**
	 * set the total backend capacity of the user
	 * 
	 * @param value
	 * @return the given value
	 */
	@Override
	public long setServerCapacity(long value) {
		return value;
	}

	/** get the total backend capacity of the user */
	@Override
	public long getServerCapacity() {
		// Capacity and free-space getters return -1, while usage and getMaxSizeOfStorage return 0.
		return -1;
	}

	/** get the server free space */
	@Override
	public long getServerFreeSpace() {
		return -1;
	}

	/** get the size of the initial targets */
	@Override
	public long getLocalUsage() {
		return 0;
	}

	/** set the local storage capacity in bytes */
	@Override
	public void setLocalStorageCapacity(long value) {
	}

	/** @return the local storage capacity */
	@Override
	public long getLocalStorageCapacity() {
		return -1;
	}

	/** get the max free space of user */
	@Override
	public long getMaxSizeOfStorage() {
		return 0;
	}

	/** what is the local free space in this device? */
	@Override
	public long getLocalFreeSpace() {
		return -1;
	}

	/**
	 * set the latest path the user was browsing in order to be able to return
	 * this
	 */
	@Override
	public void setLatestBrowsePath(String path) {
	}

	/**
	 * get the latest path the user was browsing to in order to be able to
	 * return it
	 */
	@Override
	public String getLatestBrowsePath() {
		return "";
	}

	/** return what version client is currently running */
	@Override
	public String getVersion(Context context, Class classRef) {
		// Stays null if the package is not found. In DEVELOPER_MODE the value is versionName plus
		// " DEVELOPMENT_BUILD_" and the current millis, so it differs on every call.
		String version = null;
		try {
			ComponentName comp = new ComponentName(context, classRef);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);

			version = pinfo.versionName
					+ (MyApplicationAbstract.DEVELOPER_MODE
							? " DEVELOPMENT_BUILD_" + Calendar.getInstance().getTimeInMillis() : "");
		} catch (PackageManager.NameNotFoundException e) {
		}

		return version;

	}

	/**
	 * setUserInfo
	 * 
	 * @param userName
	 * @param password
	 * @param autoLogin
	 */
	@Override
	public void setUserInfo(String userName, String password, boolean autoLogin) {
		// Each setter is a no-op, so the getters afterwards still return the test constants.
		setAutoLogin(autoLogin);
		setUsername(userName);
		setPassword(password);

	}
	
	/** remember the current username as the previously logged in one */
	@Override
	public void updateLastUserLoggedIn() {
		// Has no effect, since setPreviousUsername ignores its argument.
		setPreviousUsername(getUsername());
	}


	/**
	 * only for testing
	 */
	@Override
	public void clearPrefs() {
	}

}
