/*
 * Holds the app's shared settings as static state: fixed server hosts, URLs and query strings, two
 * image caches, date formatters, and mutable process-wide values for the application mode, the
 * sync action in progress, restore cancellation and the restore device name. prepareConfiguration
 * must run with a Context before the preferences field is set; until then it is null. Several of
 * the mutable fields are volatile so that a write from one thread is seen by readers on others.
 */
package com.elnebex.android.client.communicate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.elnebex.android.client.filebrowser.ImageFetcher;
import com.elnebex.android.client.setting.ModeOfApplication;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncTaskInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public final class Configuration {
	
	private static volatile Resources res;	
	/**
	 * Set only through prepareConfiguration, from the private preferences file named by
	 * PREFS_NAME.
	 */
	private static volatile SharedPreferences references;

	public final static int HTTPS_PORT = 443;
	public final static String HTTPS_SCHEME = "https";
	public final static String SLASH = "/";
	public final static String SERVER_HOST = "jfs.elnebex.com";
	public final static String SERVER_HOST_UPLOAD = "up.elnebex.com";
	public final static String SERVER_HOST_DOWNLOAD = "www.elnebex.com";
	/**
	 * The same base with and without the trailing slash; JottaPath appends the username directly
	 * to the slashed form.
	 */
	public final static String INITIAL_SERVER_PATH = "https://jfs.elnebex.com/jfs/";
	public final static String INITIAL_SERVER_PATH2 = "https://jfs.elnebex.com/jfs";
	public final static String USER_API_URL = "https://jfs.elnebex.com/api2/rest/mobile";
	public static String INITIAL_CLIENT_PATH = "/Elnebex/";	
	/**
	 * Built once when the class loads, so it is "/Elnebex/temp/" and does not follow later changes
	 * to INITIAL_CLIENT_PATH.
	 */
	public static String TEMP_PATH = INITIAL_CLIENT_PATH + "temp/";
	public static final String DEFAULT_TAG = "JOTTA";
	public static final String JOTTA_DEVICE_TYPE = "JOTTA";
	public static final String JOTTA_DEVICE = "Jotta";
	public static final String JOTTA_ARCHIVE_PATH = "/Jotta/Archive";	
	public static final String CREATE_TOKEN = "/createToken";
	public static final String HTTPS_WWW_ELNEBEX_COM_REST_INFO = "https://jfs.elnebex.com/rest/info/";
	public static final String HTTPS_WWW_ELNEBEX_COM_REST_TOKEN = "https://jfs.elnebex.com/rest/token/"; 
	public static final String NET_ERROR_NO_CONNECTION = "NET_ERROR_NO_CONNECTION";
	public static final String SERVER_ERROR_MESSAGE_KEY = "SERVER_ERROR_MESSAGE_KEY";	
	public static final String APPNAME_PLACE_HOLDER_STRING = "[APPNAME]";
	public static final String PREFS_NAME = "JottaPrefsFile";
	public static final String LINKS_BY_USERNAME = "linksByUsername/";
	/**
	 * Query for the 25 most recently updated files, newest first, starting at the first item.
	 */
	public static final String RECENT_FILES = "Latest?sort=updated&asc=false&first=0&max=25&web=true";
	public static final String SHARED_FILES = "Links";
	public static final String SHARED_FOLDERS = "SharedFolders";
	/**
	 * Query for up to 50 deleted items sorted by deletion time.
	 */
	public static final String TRASH = "Trash?sort=deleted&max=50&web=true";
	public static final String ARCHIVE_NAME = "Archive";
	public static final int DEVELOPER_SERVER_HOST_PORT = 443;
	public static final int TOTAL_SYNC_TASKS = 6;
	public static final String SYNC_FOLDER = "Sync";
	public static final String THUMBS_CACHE_DIR = "thumbs_cache";
	public static ImageFetcher galleryCache;
	public static ImageFetcher thumbCache;
	public static String defaultSMSApp = null;
	
	/**
	 * Returns a new formatter on each call because SimpleDateFormat is not thread-safe; the
	 * pattern letter Z writes the local zone offset, such as +0200, after the seconds.
	 */
	public static SimpleDateFormat getISO8601(){
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
	}

	/**
	 * Unlike getISO8601, the Z here is a literal letter, so the formatter is pinned to UTC; a
	 * local 13:00 in a zone one hour ahead of UTC prints as 12:00:00Z.
	 */
	public static SimpleDateFormat getISO8601UTC(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}
	
	/**
	 * Must be called before preferences are needed; MODE_PRIVATE keeps the preferences file
	 * readable only by this app.
	 */
	public static void prepareConfiguration(Context context){
		setReferences(context.getSharedPreferences(Configuration.PREFS_NAME, Context.MODE_PRIVATE)); 
	}	


	private static void setReferences(SharedPreferences references) {
		Configuration.references = references;
	}
	
	
	/**
	 * Starts as FULL_OPTION until setModeOfApplication replaces it.
	 */
	private static volatile ModeOfApplication modeOfApplication = ModeOfApplication.FULL_OPTION;
	
	public static void setModeOfApplication(ModeOfApplication mode){
		modeOfApplication = mode;
	}
	
	public static ModeOfApplication getModeOfApplication(){
		return modeOfApplication;
	}	
		
	
	/**
	 * Volatile so isSyncing and isRestoring, which take no lock, see the latest value written
	 * under the class lock in setSyncing.
	 */
	private volatile static SyncAction currentSyncAction = null;
	
	/**
	 * Sets the sync operation currently running, or null when none is running.
	 */
	public synchronized static void setSyncing(SyncAction type){
		currentSyncAction = type;
	}
	
	/**
	 * True for any non-null action, a restore included.
	 */
	public static boolean isSyncing(){
		return currentSyncAction != null;
	}
	
	/**
	 * False when nothing is syncing; the field is read once, so another thread clearing it can't
	 * make equals run on null.
	 */
	public static boolean isRestoring(){
		return SyncAction.RESTORE.equals(currentSyncAction);
	}
	
	
	public static SyncAction getCurrentSyncAction(){
		return currentSyncAction;
	}
	
	
	/**
	 * Set and read by callers to signal that a running restore should stop; this class never
	 * resets it on its own.
	 */
	private static boolean cancelRestore = false;
	
	public static void setCancelRestore(boolean shouldCancelRestore){
		cancelRestore = shouldCancelRestore;
	}
	
	public static boolean isCanceledRestore(){
		return cancelRestore;
	}
	
	private static HashMap<String, ArrayList<SyncTaskInfo>> restoreTaskMap =  new HashMap<String, ArrayList<SyncTaskInfo>>();
	private static String __currentOngoingTaskListKey = null;
	private static String __currentRestoreDeviceName = null;
	public static String getCurrentRestoreDeviceName(){
		return __currentRestoreDeviceName;
	}
	public static void setCurrentRestoreDeviceName(String devName){
		__currentRestoreDeviceName = devName;
	}	
	
	
	private static volatile boolean syncDoneAlertShowNext = false;
	
	public static void setShowSyncDoneAlertNext(boolean show){
		syncDoneAlertShowNext = show;
	}
}
