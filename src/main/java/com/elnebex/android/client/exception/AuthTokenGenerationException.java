package com.elnebex.android.client.exception;

/**
 * No web token could be had from the server.
 */
public class AuthTokenGenerationException extends Exception {
}
