package com.elnebex.android.client.exception;

/**
 * The account has no storage left (507, or 460).
 */
public class AccountOutOfSpaceException extends HttpNetworkException {

    public AccountOutOfSpaceException() {
        super(null, JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode());
    }
}
