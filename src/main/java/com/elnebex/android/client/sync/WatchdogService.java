package com.elnebex.android.client.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.restore.RestoreService;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Looks after the upload and restore services, started with the application:
 * - a kill request (NetworkStateReceiver.triggerKillSync) stops the uploads and is answered with
 *   SYNC_KILLED_SIGNAL;
 * - queued uploads restart the upload service when it is not running;
 * - a service that has shown no progress for its timeout gets its own timeout kill action. The
 *   upload service is stopped here (its running uploads aborted, the queue kept); the restore
 *   screen cancels the restore.
 */
public class WatchdogService extends Service {

    private static final long TICK_SECONDS = 2;
    /**
     * The services are looked at every SERVICE_CHECK_TICKS ticks, i.e. every 30 seconds.
     */
    private static final int SERVICE_CHECK_TICKS = 15;
    private static final long SYNC_TIMEOUT_MS = 5 * 60 * 1000;
    private static final long RESTORE_TIMEOUT_MS = 10 * 60 * 1000;

    /**
     * elapsedRealtime of the last progress of each service; zero while it is not running.
     */
    private volatile long lastSyncProgress = 0;
    private volatile long lastRestoreProgress = 0;
    private int tick = 0;

    private ScheduledExecutorService checkPool;

    private final BroadcastReceiver onProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("RESTORESERVICE_FILE_DOWNLOAD_OK_EVENT".equals(intent.getAction())) {
                lastRestoreProgress = SystemClock.elapsedRealtime();
            } else {
                lastSyncProgress = SystemClock.elapsedRealtime();
            }
        }
    };

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            try {
                if (NetworkStateReceiver.triggerKillSync) {
                    JottaLog.e("Kill requested, stopping the uploads");
                    UploadQueueProducerService.removeAllQueuedItems();
                    stopUploads();
                    // NetworkStateReceiver and LoginManager clear the flag when they get this.
                    MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("SYNC_KILLED_SIGNAL"));
                }
                if (++tick % SERVICE_CHECK_TICKS == 0) {
                    checkServices();
                }
            } catch (Exception e) {
                JottaLog.ex(e);
            }
        }
    };

    private void checkServices() {
        long now = SystemClock.elapsedRealtime();

        if (SyncronizeService2.isServiceRunning()) {
            if (lastSyncProgress == 0) {
                lastSyncProgress = now;
            } else if (now - lastSyncProgress > SYNC_TIMEOUT_MS) {
                JottaLog.e("The upload service shows no progress, stopping it");
                MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("ACTION_SYNCRONIZE_SERVICE_TIMEOUT_KILL_REQUEST"));
                stopUploads();
                lastSyncProgress = 0;
            }
        } else {
            lastSyncProgress = 0;
            if (UploadQueueProducerService.hasJobs()) {
                SyncronizeService2.startServiceIfNotRunning();
            }
        }

        if (RestoreService.isServiceRunning()) {
            if (lastRestoreProgress == 0) {
                lastRestoreProgress = now;
            } else if (now - lastRestoreProgress > RESTORE_TIMEOUT_MS) {
                JottaLog.e("The restore service shows no progress");
                MyApplicationAbstract.getAppContext().sendBroadcast(new Intent("ACTION_RESTORE_SERVICE_TIMEOUT_KILL_REQUEST"));
                lastRestoreProgress = now;
            }
        } else {
            lastRestoreProgress = 0;
        }
    }

    /**
     * Aborts the running uploads, empties the upload slots and stops the upload service.
     */
    private void stopUploads() {
        for (SyncronizeService2.ItemUploadWrapper itemUploadWrapper : SyncronizeService2.threadUploadQueue) {
            if (itemUploadWrapper.runningTask != null) {
                itemUploadWrapper.runningTask.abortAndCancel();
            }
            SyncronizeService2.threadUploadQueue.remove(itemUploadWrapper);
        }
        stopService(new Intent(this, SyncronizeService2.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("DATA_UPLOADED_SIGNAL");
        filter.addAction("ACTION_SYNCRONIZE_FILE_EVENT");
        filter.addAction("SYNCRONIZE_SYNC_START");
        filter.addAction("RESTORESERVICE_FILE_DOWNLOAD_OK_EVENT");
        MyApplicationAbstract.getAppContext().registerReceiver(onProgressReceiver, filter, MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
        checkPool = new ScheduledThreadPoolExecutor(1);
        checkPool.scheduleAtFixedRate(check, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        checkPool.shutdownNow();
        MyApplicationAbstract.getAppContext().unregisterReceiver(onProgressReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
