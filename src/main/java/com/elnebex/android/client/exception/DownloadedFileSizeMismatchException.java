package com.elnebex.android.client.exception;

/**
 * The downloaded file does not have the size the server gave for it.
 */
public class DownloadedFileSizeMismatchException extends Exception {

    public DownloadedFileSizeMismatchException(String message) {
        super(message);
    }
}
