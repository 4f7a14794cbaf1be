package com.elnebex.android.client.exception;

/**
 * A failure the server reported. getErrorMessage is the text shown to the user.
 */
public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
