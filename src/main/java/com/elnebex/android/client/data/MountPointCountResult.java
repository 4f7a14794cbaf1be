package com.elnebex.android.client.data;

/**
 * Answer of a "?mode=count" request: the number of files in a mount point.
 */
public class MountPointCountResult {

    public long fileCount;
}
