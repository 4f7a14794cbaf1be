/*
 * Signals a locked account as an HttpNetworkException with SC_LOCKED and no url.
 */
package com.elnebex.android.client.exception;

/**
 * The account is locked (423).
 */
public class AccountLockedException extends HttpNetworkException {

    public AccountLockedException() {
        super(null, JottaStatusTypes.SC_LOCKED.getStatusCode());
    }
}
