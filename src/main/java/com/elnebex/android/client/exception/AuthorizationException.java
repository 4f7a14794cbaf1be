package com.elnebex.android.client.exception;

/**
 * The server refused the username and password (401).
 */
public class AuthorizationException extends HttpNetworkException {

    public AuthorizationException() {
        super(null, JottaStatusTypes.UNAUTHORIZED.getStatusCode());
    }
}
