package com.elnebex.android.client.exception;

/**
 * An upload stopped before all of the file was sent.
 */
public class UploadCanceledException extends Exception {
}
