package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.logging.JottaLog;

import java.io.File;

/**
 * Checks off the UI thread whether a server file is already on the device: at its local place and
 * with its full size, so a download that broke off half way does not count. Sends no request.
 */
public abstract class CheckFileExistLocally extends BetterHttpBaseTask<Boolean, Object> {

    protected AbstractFileItemInfo fileInfo;

    public CheckFileExistLocally(AbstractFileItemInfo fileInfo) {
        super(null);
        this.fileInfo = fileInfo;
    }

    @Override
    protected Boolean run(Object... params) throws Exception {
        // getLocalPathOfItem throws StorageMediaErrorException when the storage is not usable,
        // which ends in onFail.
        File localFile = new File(fileInfo.getLocalPathOfItem());
        JottaLog.d("Local copy: " + localFile.getAbsolutePath());
        return localFile.exists() && localFile.length() == fileInfo.fileSize;
    }

    @Override
    protected void handleResult(Boolean result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    public abstract void onResultReady(Boolean existsLocally);

    public abstract void onFail(Exception e);
}
