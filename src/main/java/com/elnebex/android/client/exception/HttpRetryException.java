package com.elnebex.android.client.exception;

/**
 * The request should be sent again.
 */
public class HttpRetryException extends Exception {
}
