package com.elnebex.android.client.exception;

/**
 * Handling a downloaded file failed after the download itself succeeded.
 */
public class PostProcessResultException extends Exception {
}
