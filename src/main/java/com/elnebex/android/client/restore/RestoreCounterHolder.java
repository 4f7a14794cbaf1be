/*
 * Counts, for each restore option, the files on the server for the current restore device, and
 * keeps the counted options in one shared static list. initSyncCounter starts one asynchronous
 * count per option. Each count's callback, on success or failure, adds or updates that option's
 * entry and broadcasts ACTION_RESTORE_TASKS_LOADED. When the list holds one entry per restore
 * option, the last callback sorts it, records the device name, clears the in-flight flag and sends
 * the all-loaded key instead of a type name.
 */
package com.elnebex.android.client.restore;

import android.content.Intent;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.BackupUtil;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.data.MountPointCountResult;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncStatus;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.sync.SyncType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RestoreCounterHolder {

    /**
     * Set while a load is in flight, so repeat calls to initSyncCounter do nothing. It is cleared
     * when the last count of the set completes, whether it succeeded or failed, and by reset.
     */
    private static AtomicBoolean initLock = new AtomicBoolean(false);
    /**
     * One entry per counted restore option. Its size against the option count decides when a load
     * is complete, and it is sorted by descending type order only once a load completes.
     */
    public static List<SyncTaskInfo> __loadedCountTasks = Collections.synchronizedList(new ArrayList<SyncTaskInfo>());
    /**
     * Device name of the last completed load, written only in the all-loaded branch, so a running
     * load or one ended by reset leaves it unchanged.
     */
    private static String __lastLoadedDeviceName = "";

    public static void initSyncCounter() {
        // A call made while a load is running returns at once, so each option is counted only once
        // per load.
        if(!initLock.get()) {
            initLock.set(true);
            ArrayList<SyncTaskInfo> syncTasks = new ArrayList<>();
            syncTasks.addAll(BackupUtil.getSyncOptions(SyncAction.RESTORE));
            String restoreDeviceName = Configuration.getCurrentRestoreDeviceName();
            // One count starts per restore option, and the results arrive in any order; with no
            // options nothing starts and the flag stays set until reset.
            for(final SyncTaskInfo task : syncTasks) {
                final boolean isInit = true;
                executeServerFolderCount(restoreDeviceName, task, isInit);
            }
        }
    }

    private static void executeServerFolderCount(String restoreDeviceName, SyncTaskInfo syncTaskInfo, boolean isInit) {
        final ServerFolderCountTask countTask = new ServerFolderCountTask(restoreDeviceName, syncTaskInfo) {

            @Override
            public void onResultReady(final MountPointCountResult res) {

                if (res != null) {
                    // First result for this option, so its own object gets the server total and is
                    // added, and the list grows by one.
                    if(!__loadedCountTasks.contains(task)) {
                        task.filesUploaded.set(0);
                        task.totalNumberOfFiles = (int) res.fileCount;
                        task.syncStatus = SyncStatus.IDLE;
                        task.setLastUpdatedServerCheckNow();
                        __loadedCountTasks.add(task);
                    }
                    else {
                        // The option is already listed from a load that reset did not clear, so
                        // the stored entry of the same type is updated in place and the list size
                        // stays the same.
                        SyncTaskInfo taskInfo = getTaskOfTtype(task.type);
                        taskInfo.filesUploaded.set(0);
                        taskInfo.totalNumberOfFiles = (int) res.fileCount;
                        taskInfo.syncStatus = SyncStatus.IDLE;
                        taskInfo.setLastUpdatedServerCheckNow();


                    }
                    // Example: with three restore options, the third entry to arrive makes this
                    // true, while the first two only broadcast their own type.
                    if(allTasksLoaded()){
                        Collections.sort(__loadedCountTasks, new Comparator<SyncTaskInfo>() {
                            @Override
                            public int compare(SyncTaskInfo lhs, SyncTaskInfo rhs) {
                                // Descending by type order
                                return lhs.type.order > rhs.type.order ? -1 : (lhs.type.order == rhs.type.order ? 0 : 1);
                            }
                        });
                        __lastLoadedDeviceName = restoreDeviceName;
                        initLock.set(false);
                        Intent finished = new Intent("ACTION_RESTORE_TASKS_LOADED");
                        // Listeners tell the two broadcasts apart by this extra: the all-loaded
                        // key here, a single type name below.
                        finished.putExtra("ACTION_RESTORE_TASK_LOADED_EVENT_TASKLIST_KEY", "ACTION_ALL_RESTORE_TASKS_LOADED_KEY");
                        MyApplicationAbstract.getAppContext().sendBroadcast(finished);
                    }
                    else {
                        Intent taskLoaded = new Intent("ACTION_RESTORE_TASKS_LOADED");
                        taskLoaded.putExtra("ACTION_RESTORE_TASK_LOADED_EVENT_TASKLIST_KEY", task.type.toString());
                        MyApplicationAbstract.getAppContext().sendBroadcast(taskLoaded);
                    }
                } else {
                    // A missing result is handled as a failure, so the option still enters the
                    // list with a total of 0.
                    onFail(new IllegalArgumentException("No data"));
                }

            }

            @Override
            public void onFail(Exception e) {

                JottaLog.ex(e);
                // A failed count still enters the list with a total of 0, so it counts towards
                // allTasksLoaded. When it is the last one, it ends the load as a count of 0 would:
                // sort, clear the lock and send the all-loaded broadcast.
                if(!__loadedCountTasks.contains(task)) {
                    task.filesUploaded.set(0);
                    task.totalNumberOfFiles = 0;
                    task.syncStatus = SyncStatus.IDLE;
                    task.setLastUpdatedServerCheckNow();
                    __loadedCountTasks.add(task);
                }
                else {
                    SyncTaskInfo taskInfo = getTaskOfTtype(task.type);
                    taskInfo.filesUploaded.set(0);
                    taskInfo.totalNumberOfFiles = 0;
                    taskInfo.syncStatus = SyncStatus.IDLE;
                    taskInfo.setLastUpdatedServerCheckNow();
                }
                if(allTasksLoaded()) {
                    // onResultReady finds the entry already listed, takes its update path, then
                    // runs the completion steps.
                    onResultReady(new MountPointCountResult());
                    return;
                }
                Intent taskLoaded = new Intent("ACTION_RESTORE_TASKS_LOADED");
                taskLoaded.putExtra("ACTION_RESTORE_TASK_LOADED_EVENT_TASKLIST_KEY", task.type.toString());
                MyApplicationAbstract.getAppContext().sendBroadcast(taskLoaded);

            }
        };
        countTask.execute();
    }

    /**
     * Clears the entries and the in-flight flag, since a load whose entries are cleared never
     * completes the set; the last device name is kept.
     */
    public static void reset() {
        __loadedCountTasks.clear();
        initLock.set(false);
    }

    public static boolean allTasksLoaded() {
        // The option list is fetched again on each call, so a change in the number of options
        // changes when a load counts as complete.
        return __loadedCountTasks.size() == BackupUtil.getSyncOptions(SyncAction.RESTORE).size();
    }

    /**
     * Position of the first entry of the given type in the list's current order, or -1 when none
     * has it.
     */
    public static int getIndexOfTtype(SyncType type) {
        int i = 0;
        for(SyncTaskInfo task : __loadedCountTasks) {
            if(task.type.equals(type)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns the first entry of the given type, or null when none is listed, as after reset.
     */
    public static SyncTaskInfo getTaskOfTtype(SyncType type) {
        for(SyncTaskInfo task : __loadedCountTasks) {
            if(task.type.equals(type)) {
                return task;
            }
        }
        return null;
    }

    public static boolean deviceNameHasChangedNeedsRefresh() {
        // True when the current restore device differs from the one recorded at the last completed
        // load, so the held counts belong to another device.
        return !Configuration.getCurrentRestoreDeviceName().equals(__lastLoadedDeviceName);
    }

    public static boolean hasTasksIncluded() {
        for(SyncTaskInfo task : __loadedCountTasks) {
            if(task.include) return true;
        }
        return false;
    }

    /**
     * Each included type name is followed by a comma, so the result ends in a comma; with no
     * included entries it is empty.
     */
    public static String getIncludedTasksAsCommaSepList() {
        StringBuilder sb = new StringBuilder();
        for(SyncTaskInfo task :__loadedCountTasks) {
            if(task.include) {
                sb.append(task.type.name());
                sb.append(",");
            }
        }
        return sb.toString();
    }
}
