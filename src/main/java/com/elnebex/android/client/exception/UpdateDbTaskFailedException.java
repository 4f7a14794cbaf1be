/*
 * Signals that the local database update failed, carrying no detail, a message, or the exception
 * that caused it.
 */
package com.elnebex.android.client.exception;

/**
 * The local database could not be updated.
 */
public class UpdateDbTaskFailedException extends Exception {

    public UpdateDbTaskFailedException() {
        super();
    }

    public UpdateDbTaskFailedException(String message) {
        super(message);
    }

    public UpdateDbTaskFailedException(Exception cause) {
        super(cause);
    }
}
