package com.elnebex.android.client.exception;

/**
 * The server answered with a status the request does not accept. The message is the status code
 * and its reason phrase, e.g. "409 Conflict"; the url is kept apart, since its query may carry
 * keys.
 */
public class HttpNetworkException extends ServerException {

    public final String url;
    public final int errorStatusCode;

    public HttpNetworkException(String url, int statusCode) {
        super(describe(statusCode));
        this.url = url;
        this.errorStatusCode = statusCode;
    }

    public int getErrorStatusCode() {
        return errorStatusCode;
    }

    private static String describe(int statusCode) {
        JottaStatusTypes statusType = JottaStatusTypes.fromStatusCode(statusCode);
        return statusType == null ? String.valueOf(statusCode) : statusCode + " " + statusType.getReasonPhrase();
    }
}
