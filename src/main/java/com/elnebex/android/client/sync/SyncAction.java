package com.elnebex.android.client.sync;

/**
 * Which way data moves: BACKUP to the server, RESTORE back to the device. toString() stays name(),
 * because it is part of preference keys such as "BACKUPAUTO_STORE_SMS".
 */
public enum SyncAction {
    BACKUP, RESTORE
}
