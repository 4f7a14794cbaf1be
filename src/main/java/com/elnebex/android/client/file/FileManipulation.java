package com.elnebex.android.client.file;

import android.content.Context;

import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.logging.JottaLog;

/**
 * Base of the actions done with a file: subclasses start the matching activity in doAction().
 */
public abstract class FileManipulation {

    protected Context context;
    protected AbstractFileItemInfo fileInfo;
    protected String localFilePath;

    public FileManipulation(Context context, AbstractFileItemInfo fileInfo, String localFilePath) {
        this.context = context;
        this.fileInfo = fileInfo;
        this.localFilePath = localFilePath;
    }

    /**
     * For actions that need no file item, only the context.
     */
    public FileManipulation(Context context) {
        this(context, null, null);
    }

    /**
     * Subclasses call this first; it only logs which action runs on which file.
     */
    public void doAction() {
        JottaLog.d(getClass().getSimpleName() + " doAction, file: " + localFilePath);
    }
}
