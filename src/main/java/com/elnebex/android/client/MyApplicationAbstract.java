/*
 * Sets up shared application state when init() is called: it stores the context that other classes
 * read through getAppContext(), fills in version and user-agent strings, derives client paths and
 * starts the sync, watchdog and content-observer services before the configuration is prepared. It
 * also keeps two single-thread schedulers for delayed work, one to re-check all sync types and one
 * to post or clear notifications. A retry counter caps how many delayed sync re-checks
 * scheduleLimitedSyncRetryInFuture will queue.
 */
package com.elnebex.android.client;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.contentobserver.ContentObserverService;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.filebrowser.SdkUtils;
import com.elnebex.android.client.logging.CustomExceptionHandler;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.notification.SyncNotificationManager;
import com.elnebex.android.client.setting.ModeOfApplication;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.WatchdogService;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.DebugUtils;
import com.elnebex.android.client.utility.SizedLIFOScheduledExecutorService;
import com.elnebex.android.client.utility.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MyApplicationAbstract extends Application {

    // Version values are replaced with the package info in init()
    public static String APP_VERSION_NAME = "666";
    public static Integer APP_VERSION_CODE = 666;
    public static String APP_USER_AGENT_BASE_NAME = "JANDROID";
    public static String USER_AGENT = "NO-SET";
    public static String TEST_AUTH_TOKEN;
    public static String TEST_USERNAME;
    public static String TEST_PASSWORD;
    public static String TEST_DATA_DIR = "/tmp";
    public static boolean DEVELOPER_MODE = false;
    public static boolean EXCEPTION_LOG_MODE = false;
    public static boolean IS_RUNNING_ROBOELECTRIC_TEST = false;
    public static boolean DEVELOPER_MODE_WITH_LOCAL_SERVER = false;
    /** The app's own signature permission, which a sender of the app's broadcasts must hold. */
    public static final String APP_BROADCAST_PERMISSION = "com.elnebex.android.client.permission.APP_BROADCAST";
    /**
     * Mutable shared list; nothing in this class fills or reads it.
     */
    public static List<SyncType> filteredRestoreSyncTypes = new ArrayList<SyncType>();
    /**
     * Null until init() runs; JottaBackupPreferenceManager and every getAppContext() caller depend
     * on init having run first.
     */
    private static Context context;
    /**
     * Counts scheduled retries; nothing in this class resets it, so once it reaches five no more
     * retries are queued while the process lives.
     */
    private static AtomicInteger scheduledRetryOnFailedFinishCounter = new AtomicInteger(0);
    private static final ScheduledExecutorService scheduledOneShotPool =
            new SizedLIFOScheduledExecutorService(new ScheduledThreadPoolExecutor(1), 1);
    /**
     * Re-triggers a full check only when some type is enabled and the sync counters say not
     * everything is in sync yet.
     */
    private static final Runnable checkAllSyncTypesInFutureTask = new Runnable() {
        @Override
        public void run() {
            if (JottaBackupPreferenceManager.hasAnySyncEnabled() && !SyncCounterHolder.isAllInSync()) {
                SyncQueueNotifierService.triggerCheckAll();
            }
        }
    };
    private static final ScheduledExecutorService scheduledNotification =
            new SizedLIFOScheduledExecutorService(new ScheduledThreadPoolExecutor(1), 1);
    private static final int MAX_NUMBER_OF_FAILED_RETRY_ATEMPTS = 5;
    /**
     * With no type enabled the notification is cancelled; with everything in sync a "done"
     * notification is posted; otherwise it is left unchanged.
     */
    private static final Runnable checkIfShouldNotify = new Runnable() {
        @Override
        public void run() {
            if (!JottaBackupPreferenceManager.hasAnySyncEnabled()) {
                SyncNotificationManager.cancelNotification();
            } else if (SyncCounterHolder.isAllInSync()) {
                SyncNotificationManager.notifySynchingDone(SyncAction.BACKUP);
            }
        }
    };
    private static final Runnable authErrorNotify = new Runnable() {
        @Override
        public void run() {
            SyncNotificationManager.notifyAuthError();
        }
    };

    /**
     * Synchronized so the check and the increment happen together; with the limit of five, calls
     * that find the counter at 0 to 4 each schedule a check in ten seconds, and later calls only
     * log.
     */
    public static synchronized void scheduleLimitedSyncRetryInFuture() {
        if (scheduledRetryOnFailedFinishCounter.get() < MAX_NUMBER_OF_FAILED_RETRY_ATEMPTS) {
            JottaLog.e("Schedule a sync retry in future! This is attempt nr. >:"
                    + scheduledRetryOnFailedFinishCounter.get());
            checkAllSyncTypesInFuture(10); // in ten seconds
            scheduledRetryOnFailedFinishCounter.getAndIncrement();
        } else {
            JottaLog.e("Max number og retry after sync failure reached!");
        }

    }

    public void init(Context ctx) {

        context = ctx;

        if (DEVELOPER_MODE && SdkUtils.hasIceCreamSandwichMR1()) {
            DebugUtils.init();
        }

        // Loads these classes up front on the thread calling init; a failure is only logged and
        // setup goes on.
        try {
            Class.forName("android.os.AsyncTask");
            Class.forName("com.elnebex.android.client.tasks.JottaAsyncTask");
            Class.forName("com.elnebex.android.client.tasks.JottaLinkedBlockingDeque");
        } catch (Exception e) {
            JottaLog.ex(e);
        }

        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/sdcard/uncaughtexceptions",
                "http://<desired_url>/upload.php"));

        System.setProperty("java.protocol.handler.pkgs",
                "com.sun.net.ssl.internal.www.protocol");

        // For example, version name 2.0.2 and code 63 give the http.agent property followed by "
        // JANDROID/2.0.2/63 (" plus the user_agent_name string and ")". If the package lookup
        // fails, the defaults "666" and "NO-SET" stay in place.
        try {
            APP_VERSION_NAME = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            APP_VERSION_CODE = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            USER_AGENT = System.getProperty("http.agent") + " " + APP_USER_AGENT_BASE_NAME + "/" +
                    APP_VERSION_NAME + "/" + APP_VERSION_CODE + " (" +
                    StringUtil.getString(R.string.user_agent_name) + ")";
        } catch (Exception e) {
            JottaLog.ex(e);
        }

        // An app_name of "Foo" gives "/Foo/" and "/Foo/temp/"; the temp path is built from the
        // client path, so this order matters.
        Configuration.INITIAL_CLIENT_PATH = "/" + StringUtil.getString(R.string.app_name) + "/";
        Configuration.TEMP_PATH = Configuration.INITIAL_CLIENT_PATH + "temp/";

        // Start the services before the other components
        startService(new Intent(getAppContext(), SyncQueueNotifierService.class));

        startService(new Intent(getAppContext(), WatchdogService.class));

        startService(new Intent(getAppContext(), ContentObserverService.class));

        Configuration.prepareConfiguration(this);
        SettingManager.getInstance().setLatestBrowsePath("");

        // Without a mounted SD card the app runs in BROWSE mode instead of FULL_OPTION.
        if (DataAccess.getInstance().checkSDCardIsMounted()) {
            Configuration.setModeOfApplication(ModeOfApplication.FULL_OPTION);
        } else {
            Configuration.setModeOfApplication(ModeOfApplication.BROWSE);
        }

        Analytics.init(this);
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Scans a single path; the listener runs once the scan finishes, and the optional counter lets
     * a caller count finished scans, which is useful when several scans run together.
     */
    public static void scanExternalMediaUri(Context cxt, String path, final AtomicInteger scanCompleteCounter) {
        MediaScannerConnection.scanFile(cxt, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (uri != null && path != null) {
                            JottaLog.w(String.format("******************************** Scanned path %s -> URI = %s", path, uri.toString()));
                        }

                        if (scanCompleteCounter != null) {
                            scanCompleteCounter.incrementAndGet();
                        }
                    }
                });
    }

    /**
     * Delay is in seconds; the task runs on a single-thread scheduler shared only with scheduled
     * sync re-checks.
     */
    public static void checkAllSyncTypesInFuture(int delayTime) {
        scheduledOneShotPool.schedule(checkAllSyncTypesInFutureTask, delayTime, TimeUnit.SECONDS);
    }

    /**
     * This and notifyAuthErrorInFuture share one single-thread scheduler, so their delayed tasks
     * run one at a time on the same thread.
     */
    public static void checkSyncAndNotifyInFuture(int delayTime) {
        scheduledNotification.schedule(checkIfShouldNotify, delayTime, TimeUnit.SECONDS);
    }

    public static void notifyAuthErrorInFuture(int delayTime) {
        scheduledNotification.schedule(authErrorNotify, delayTime, TimeUnit.SECONDS);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isDefaultSMSApp() {
        // The default SMS package may be null when no SMS app is set
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2
                || getAppContext().getPackageName().equalsIgnoreCase(Telephony.Sms.getDefaultSmsPackage(getAppContext()));
    }

    /**
     * Read from a boolean resource, so the value can differ by build or resource configuration
     * without code changes.
     */
    public static boolean shouldShowSignup() {
        return getAppContext().getResources().getBoolean(R.bool.showSignup);
    }

}
