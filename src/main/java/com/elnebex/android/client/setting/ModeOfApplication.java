package com.elnebex.android.client.setting;

/**
 * FULL_OPTION when the storage is mounted and the app can back up and restore; BROWSE when it can
 * only browse the server.
 */
public enum ModeOfApplication {
    FULL_OPTION, BROWSE
}
