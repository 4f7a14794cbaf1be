package com.elnebex.android.client.data;

/**
 * State of an uploaded file on the server, sent in the JUploadedStatus header of the upload answer.
 */
public enum FileState {
    COMPLETED, INCOMPLETE
}
