package com.elnebex.android.client.sync;

/**
 * State of a SyncTaskInfo row: READING while its counts are being loaded, IDLE once they are.
 */
public enum SyncStatus {
    READING, IDLE
}
