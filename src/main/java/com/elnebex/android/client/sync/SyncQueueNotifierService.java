package com.elnebex.android.client.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.SyncCounterHolder;
import com.elnebex.android.client.logging.JottaLog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Collects the types whose content may have changed and, a moment later, lets
 * UploadQueueProducerService queue their new items and starts the upload service. Changes that
 * come in the meantime are checked in the same run. Started with the application, it checks all
 * types once.
 */
public class SyncQueueNotifierService extends Service {

    private static final long CHECK_DELAY_MS = 2000;

    private static final Set<SyncType> changedTypes = EnumSet.noneOf(SyncType.class);

    private static final AtomicBoolean checkScheduled = new AtomicBoolean(false);

    /**
     * One thread, so the checks run one at a time.
     */
    private static final ScheduledExecutorService checkPool = new ScheduledThreadPoolExecutor(1);

    private static final Runnable checkChangedTypes = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so a change that comes during this run schedules the next one.
            checkScheduled.set(false);
            List<SyncType> types;
            synchronized (changedTypes) {
                types = new ArrayList<SyncType>(changedTypes);
                changedTypes.clear();
            }
            for (SyncType type : types) {
                // UPLOADS always counts as enabled.
                if (JottaBackupPreferenceManager.isAutoStore(type)) {
                    try {
                        UploadQueueProducerService.queueNewItems(type);
                        // Recount the row of the backup screen, if it has one.
                        if (SyncCounterHolder.getTaskOfTtype(type) != null) {
                            SyncCounterHolder.refreshItemCounts(type);
                        }
                    } catch (Exception e) {
                        JottaLog.ex(e);
                    }
                }
            }
            SyncronizeService2.startServiceIfNotRunning();
        }
    };

    /**
     * Checks every backup type and the manual uploads.
     */
    public static void triggerCheckAll() {
        synchronized (changedTypes) {
            changedTypes.addAll(SyncType.ALL_SELECTABLE);
            changedTypes.add(SyncType.UPLOADS);
        }
        scheduleCheck();
    }

    public static void notifyDataTypeChanged(SyncType syncType) {
        synchronized (changedTypes) {
            changedTypes.add(syncType);
        }
        scheduleCheck();
    }

    private static void scheduleCheck() {
        if (checkScheduled.compareAndSet(false, true)) {
            checkPool.schedule(checkChangedTypes, CHECK_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        triggerCheckAll();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
