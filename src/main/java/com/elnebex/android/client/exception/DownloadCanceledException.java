package com.elnebex.android.client.exception;

/**
 * A download stopped because the restore was cancelled.
 */
public class DownloadCanceledException extends Exception {
}
