/*
 * Tracks one sync or restore task per SyncType: its file and byte totals, status, last server
 * check time, include flag, and upload and failure counters. The counters are AtomicIntegers so
 * that increments from several threads add up without lost updates. Equality and hashing use only
 * the type, so a set or map holds at most one task per type. cloneAndClean builds a copy that has
 * its own counters.
 */
package com.elnebex.android.client.sync;

import com.elnebex.android.client.JottaBackupPreferenceManager;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncTaskInfo {

    /**
     * Both are created when the class loads, so the constructor's preference lookup runs at that
     * moment for each.
     */
    public static final SyncTaskInfo SMS = new SyncTaskInfo("SMS", SyncType.SMS, SyncAction.RESTORE);
    public static final SyncTaskInfo MMS = new SyncTaskInfo("MMS", SyncType.MMS, SyncAction.RESTORE);

    public SyncType type;
    public String typeName;
    public SyncAction action;
    public String description;
    public int totalNumberOfFiles;
    public AtomicInteger filesUploaded = new AtomicInteger(0);
    public AtomicInteger filesFailed = new AtomicInteger(0);
    public boolean include;

    public SyncStatus syncStatus;

    public long totalSizeInBytes;
    public Long lastUpdatedServerCheck = 0L;

    public SyncTaskInfo(String typeName, SyncType type, SyncAction action) {
        this.typeName = typeName;
        this.type = type;
        this.action = action;
        this.syncStatus = SyncStatus.READING;
        this.totalSizeInBytes = 0;
        // Starts from the stored preference for this type; cloneAndClean then overwrites it with
        // the source's value.
        this.include = JottaBackupPreferenceManager.isAutoStore(this.type);
    }

    public void incrementSuccessful() {
        filesUploaded.incrementAndGet();
    }

    /**
     * Zeroes only the two counters; totals, status and the include flag keep their values.
     */
    public void reset() {
        filesUploaded.getAndSet(0);
        filesFailed.getAndSet(0);
    }

    public void incrementFailed() { filesFailed.incrementAndGet(); }

    /**
     *
     * Make a new clone instance with updated values
     *
     * @param loadedCountTask SyncTaskInfo instance to clone
     * @param resetCounters when true, the uploaded and failed counters start at zero
     * @return cloned SyncTaskInfo instance with updated values
     */
    public static SyncTaskInfo cloneAndClean(SyncTaskInfo loadedCountTask, boolean resetCounters) {
        // The copy gets fresh counter objects, so increments on it never touch the source. The
        // description field is not copied and stays null. For example, a source at 3 uploaded and
        // 1 failed yields 3 and 1 when resetCounters is false.
        SyncTaskInfo newTask = new SyncTaskInfo(loadedCountTask.typeName, loadedCountTask.type, loadedCountTask.action);
        newTask.totalSizeInBytes = loadedCountTask.totalSizeInBytes;
        newTask.totalNumberOfFiles = loadedCountTask.totalNumberOfFiles;
        newTask.syncStatus = loadedCountTask.syncStatus;
        newTask.lastUpdatedServerCheck = loadedCountTask.lastUpdatedServerCheck;
        newTask.include = loadedCountTask.include;
        if (!resetCounters) {
            newTask.filesFailed.set(loadedCountTask.filesFailed.get());
            newTask.filesUploaded.set(loadedCountTask.filesUploaded.get());
        }
        return newTask;
    }

    @Override
    public String toString() {
        return "SyncTaskInfo{" +
                "type=" + type +
                ", typeName='" + typeName + '\'' +
                ", action=" + action +
                ", description='" + description + '\'' +
                ", totalNumberOfFiles=" + totalNumberOfFiles +
                ", filesUploaded=" + filesUploaded +
                ", include=" + include +
                ", syncStatus=" + syncStatus +
                ", totalSizeInBytes=" + totalSizeInBytes +
                ", lastUpdatedServerCheck=" + lastUpdatedServerCheck +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyncTaskInfo that = (SyncTaskInfo) o;

        // Only the type is compared, so two tasks with the same type but different actions or
        // counts are equal.
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return type != null ? type.hashCode() : 0;
    }

    /**
     * Stores the current time as milliseconds since the epoch.
     */
    public void setLastUpdatedServerCheckNow() {
        lastUpdatedServerCheck = Calendar.getInstance().getTimeInMillis();
    }
}
