package com.elnebex.android.client.backend.opin.models;

import com.google.gson.GsonBuilder;
import com.elnebex.android.client.logging.JottaLog;

import okhttp3.ResponseBody;

/**
 * Error body of a failed call: a message and the id the service logged the error under.
 */
public class ErrorResponse {
    public String message;
    public String xid;

    public boolean isValid() {
        return message != null && xid != null;
    }

    /**
     * Returns null when the body is not an error document.
     */
    public static ErrorResponse parseErrorBody(ResponseBody errorBody) {
        try {
            ErrorResponse error = new GsonBuilder().create().fromJson(errorBody.charStream(), ErrorResponse.class);
            if (error != null) {
                JottaLog.w("Error response: " + error.message + " xid: " + error.xid);
            }
            return error;
        } catch (Exception e) {
            JottaLog.ex(e);
            return null;
        }
    }
}
