package com.elnebex.android.client.exception;

/**
 * The local storage cannot be used, e.g. it is not mounted.
 */
public class StorageMediaErrorException extends Exception {

    public StorageMediaErrorException(String message) {
        super(message);
    }
}
