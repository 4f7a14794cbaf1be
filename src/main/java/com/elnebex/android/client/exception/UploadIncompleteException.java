package com.elnebex.android.client.exception;

/**
 * The server stored less of the file than was sent.
 */
public class UploadIncompleteException extends Exception {
}
