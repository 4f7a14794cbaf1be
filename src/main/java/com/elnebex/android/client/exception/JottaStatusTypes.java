package com.elnebex.android.client.exception;

/**
 * All of the status codes that represent something a client might
 * want to handle rather than just show.
 */
public enum JottaStatusTypes {

    /**
     * Codes should stay unique, because fromStatusCode returns the first constant in declaration
     * order whose code matches.
     */
    UNAUTHORIZED(401, "Unauthorized"), CONFLICT(409, "Conflict"),

    PAGE_NOT_FOUND(404, "Page not found."),

    BAD_REQ_MISSING_MP(400, "Bad request"),

    UNSUPPORTED(431, "Unsupported."),

    SERVICE_UNAVAILABLE(503, "Service Unavailable"),

    SERVER_BUSY(430, "Server is busy."),

    /**
     * 507 and 460 share the same reason text. Compare getStatusCode, not the phrase, to tell them
     * apart.
     */
    SC_INSUFFICIENT_STORAGE(507, "Account has insufficient storage available."),

    INSUFFICIENT_STORAGE(460, "Account has insufficient storage available."),

    /**
     * status code (470) indicating that an account is disabled.
     */
    ACCOUNT_DISABLED(470, "Account disabled"),

    /**
     * status code (423) indicating that an account is locked.
     */
    SC_LOCKED(423, "Account is locked."),

    /**
     * status code (471) indicating that an account is temporarily locked for maintenance.
     */
    ACCOUNT_UNDER_MAINTENANCE(471, "Account temporary lock for maintenance"),

    PAYMENT_LOCK(480, "Account has missing payment"),

    /**
     * status code (482) indicating that an account is expired.
     */
    EXPIRED_LOCK(482, "Account expired"),

    /**
     * status code (484) indicating that an account exceeds its quota limit.
     */
    QUOTA_LOCK(484, "Account exceeds quota limit");

    private final int code;

    private final String reason;

    private JottaStatusTypes(int statusCode, String reasonPhrase) {
        code = statusCode;
        reason = reasonPhrase;
    }

    /**
     * Returns the status code for this status type.
     */
    public int getStatusCode() {
        return code;
    }

    /**
     * Returns the reason phrase for this status type.
     */
    public String getReasonPhrase() {
        // Delegates to toString, which returns the reason phrase rather than the constant name.
        return toString();
    }

    /**
     * Overridden so that logging and string concatenation show the reason phrase. Use name() to
     * get the constant identifier.
     */
    @Override
    public String toString() {
        return reason;
    }

    /**
     * Return the enum constant of this type with the specified status code.
     * 
     * @param statusCode the status code of the constant to return
     * @return the enum constant with the specified status code, or null if there is none
     */
    public static JottaStatusTypes fromStatusCode(int statusCode) {
        // Linear scan over all constants. An unlisted code such as 200 yields null, so callers
        // must check for it.
        for (JottaStatusTypes status : values()) {
            if (status.code == statusCode) {
                return status;
            }
        }
        return null;
    }
}
