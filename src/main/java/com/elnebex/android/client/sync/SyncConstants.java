/*
 * Holds the string keys, signal names and action names that the sync code shares as public static
 * constants, plus one lazily cached directory. Most values spell out their own constant name, but
 * a few do not: the login state key, the task list and device name keys, the refresh action and
 * the recent files path each carry a different string. The only behaviour is getTempDir, which
 * looks up the application's files directory on its first call and then returns that same File.
 */
package com.elnebex.android.client.sync;

import com.elnebex.android.client.MyApplicationAbstract;

import java.io.File;

public class SyncConstants {

    public final static String SYNC_TASK_GROUP_POOL_KEY = "SYNC_TASK_GROUP_POOL_KEY";
    public final static String RESTORE_TASK_GROUP_POOL_KEY = "RESTORE_TASK_GROUP_POOL_KEY";

    public static final String SYNC_TYPE_MSG = "SYNC_TYPE_MSG";
    public static final String TEMP_UPLOAD_FILE_LIST = "TEMP_UPLOAD_FILE_LIST";


    public static enum LOGIN_STATE {
        FROM_LOGIN, FROM_START
    }

    /**
     * The value is "LOGIN_STATE", without the _KEY suffix, so code that matches on the constant's
     * spelled name would miss it; refer to the constant instead.
     */
    public static final String LOGIN_STATE_KEY = "LOGIN_STATE";
    /**
     * Unlike most keys here, these two values carry a package-style prefix, so the stored string
     * differs from the constant name.
     */
    public static final String SYNC_TASKS = "com.jotta.client.SYNC_TASKS";
    public static final String DEVICE_NAME = "com.jotta.client.DEVICE_NAME";
    /**
     * The value drops the ACTION_ prefix and is just "REFRESH_UI".
     */
    public static final String ACTION_REFRESH_UI = "REFRESH_UI";
    public static final String ACTION_CANCEL_SYNC = "ACTION_CANCEL_SYNC";
    public static final String ACTION_CANCEL_RESTORE = "ACTION_CANCEL_RESTORE";

    public static final String ACTION_SYNCRONIZE_TASKS_LOADED = "ACTION_SYNCRONIZE_TASKS_LOADED";
    public static final String ACTION_RESTORE_TASKS_LOADED = "ACTION_RESTORE_TASKS_LOADED";
    public static final String ACTION_SYNCRONIZE_TASK_LOADED_EVENT_TASKLIST_KEY="ACTION_SYNCRONIZE_TASK_LOADED_EVENT_TASKLIST_KEY";
    public static final String ACTION_RESTORE_TASK_LOADED_EVENT_TASKLIST_KEY="ACTION_RESTORE_TASK_LOADED_EVENT_TASKLIST_KEY";

    public static final String ACTION_ALL_TASKS_LOADED_KEY="ACTION_ALL_TASKS_LOADED_KEY";
    public static final String ACTION_ALL_RESTORE_TASKS_LOADED_KEY="ACTION_ALL_RESTORE_TASKS_LOADED_KEY";

    public static final String ACTION_SYNCRONIZE_FILE_EVENT="ACTION_SYNCRONIZE_FILE_EVENT";
    public static final String ACTION_SYNCRONIZE_SERVICE_EVENT_TASKLIST_KEY="ACTION_SYNCRONIZE_SERVICE_EVENT_TASKLIST_KEY";

    public static final String RESTORE_SERVICE_FILE_DOWNLOADED_SYNCTYPE_KEY="RESTORE_SERVICE_FILE_DOWNLOADED_SYNCTYPE_KEY";
    public static final String RESTORESERVICE_FILE_DOWNLOAD_OK_EVENT="RESTORESERVICE_FILE_DOWNLOAD_OK_EVENT";

    public static final String FILE_BROWSER_START_PATH = "FILE_BROWSER_START_PATH";
    /**
     * This is a server browse path with a query string rather than a key: items sorted by update
     * time, descending, starting at offset 0, at most 25 of them.
     */
    public static final String FILE_BROWSER_RECENT_FILES_PATH = "Jotta/Latest?sort=updated&asc=false&first=0&max=25&web=true";

	public static final String SYNCTYPES_TO_RESTORE_LIST = "SYNCTYPES_TO_RESTORE_LIST";

    public static final String AUTH_ERROR_KILL_ACTIVITY = "AUTH_ERROR_KILL_ACTIVITY";
    public static final String NO_MORE_SPACE_KILL_ACTIVITY = "NO_MORE_SPACE_KILL_ACTIVITY";

    public final static String SHOW_NO_MORE_SPACE_DIALOG = "SHOW_NO_MORE_SPACE_DIALOG";

    public static final String NETWORK_CONNECTION_CHANGE_EVENT = "NETWORK_CONNECTION_CHANGE_EVENT";
    public static final String NETWORK_CONNECTION_CHANGE_EVENT_MSG = "NETWORK_CONNECTION_CHANGE_EVENT_MSG";

    public static final String DATA_UPLOADED_SIGNAL = "DATA_UPLOADED_SIGNAL";
    public static final String DATA_UPLOADED_SIGNAL_MSG = "DATA_UPLOADED_SIGNAL_MSG";

    public static final String QUIT_SIGNAL = "QUIT_SIGNAL";
    public static final String SYNC_KILLED_SIGNAL = "SYNC_KILLED_SIGNAL";

    public static final String SYNC_ACTION = "SYNC_ACTION";

    public static final String FILE_DELETED = "FILE_DELETED";

    public static final String RETURN_TO_ORIGIN_ACTIVITY_AFTER_LOGIN_ACTIVITY_NAME = "RETURN_TO_ORIGIN_ACTIVITY_AFTER_LOGIN_ACTIVITY_NAME";

    public static final String RETURN_TO_ORIGIN_ACTIVITY_AFTER_LOGIN = "RETURN_TO_ORIGIN_ACTIVITY_AFTER_LOGIN";

    public final static String RESTORE_TASK_CHECKED = "RESTORE_TASK_CHECKED";

    public final static String RESTORE_VIEW_NEEDS_UPDATE = "RESTORE_VIEW_NEEDS_UPDATE";
    public static final String RESTORE_SYNC_DONE = "RESTORE_SYNC_DONE";

    public final static String STOP_SYNC = "STOP_SYNC";

    public static final String SYNCRONIZE_VIEW_NEED_UPDATE = "SYNCRONIZE_VIEW_NEED_UPDATE";
    public static final String SYNCRONIZE_SYNC_DONE = "SYNCRONIZE_SYNC_DONE";
    public static final String SYNCRONIZE_DONE = "SYNCRONIZE_DONE";
    public static final String SYNCRONIZE_SYNC_START = "SYNCRONIZE_SYNC_START";

    public static final String ENABLE_RESTORE_BUTTON = "ENABLE_RESTORE_BUTTON";
	public static final String DISABLE_RESTORE_BUTTON = "DISABLE_RESTORE_BUTTON";

    public static final String COMES_FROM_ACTIVITY = "COMES_FROM_ACTIVITY";
	public static final String IS_BACK_FROM_TOP = "IS_BACK_FROM_TOP";

    public static final String BROWSE_DATA_LOADED = "BROWSE_DATA_LOADED";

    public static final String ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST="ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST";
    public static final String ACTION_SYNCRONIZE_SERVICE_TIMEOUT_KILL_REQUEST="ACTION_SYNCRONIZE_SERVICE_TIMEOUT_KILL_REQUEST";

    public static final String SHOW_CHANGE_DEFAULT_SMS_DIALOG = "SHOW_CHANGE_DEFAULT_SMS_DIALOG";

    // Takeover Device
    public static final String TAKEOVER = "TAKEOVER";
    public static final String TAKEOVER_RETURN_ACTIVITY = "TAKEOVER_RETURN_ACTIVITY";

    public static final String IS_UUC = "IS_UUC";
    public static final String IS_SEARCH = "IS_SEARCH";


    public static final String FILES_ALREADY_SYNCED = "FILES_ALREADY_SYNCED";
    public static final String FILE_SYNCED_SUCCESSFUL = "FILE_SYNCED_SUCCESSFUL";

    /**
     * Cache for getTempDir; it is null until the first call fills it and is never reset
     * afterwards.
     */
    private static File TEMP_DIR = null;

    /**
     * Returns Context.getFilesDir from MyApplicationAbstract.getAppContext, looked up once and
     * then reused; the application context must be available by the first call, because that is
     * the only time the lookup runs.
     */
    public static File getTempDir() {
        if(TEMP_DIR == null) {
            TEMP_DIR = MyApplicationAbstract.getAppContext().getFilesDir();
        }
        return TEMP_DIR;
    }

}
