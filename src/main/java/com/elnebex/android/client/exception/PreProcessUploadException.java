package com.elnebex.android.client.exception;

/**
 * The file to upload could not be made ready.
 */
public class PreProcessUploadException extends Exception {
}
