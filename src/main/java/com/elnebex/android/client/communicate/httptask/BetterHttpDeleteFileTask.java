package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.HttpPath;

import org.apache.http.message.BasicNameValuePair;

/**
 * Deletes a file or folder on the server. A live item goes to the trash (dl=true, a folder
 * dlDir=true); an item already in the trash is deleted for good (rm=true). The result tells which
 * of the two was done: true for the hard delete.
 */
public abstract class BetterHttpDeleteFileTask extends BetterHttpBaseTask<Boolean, Object> {

    private UploadListItem item;

    public BetterHttpDeleteFileTask(UploadListItem item, boolean isBackGroundTask) {
        super(null, isBackGroundTask);
        this.item = item;
    }

    @Override
    protected Boolean run(Object... params) throws Exception {
        // Read from the field: callers run execute((Void) null), so params holds only a null.
        boolean isHardDelete = item.isInTrash();
        // A file's server URL is its localPath; folders carry their path in url.
        String itemUrl = item instanceof AbstractFileItemInfo ? ((AbstractFileItemInfo) item).localPath : item.url;

        HttpPath httpPath = new HttpPath(itemUrl);
        if (isHardDelete) {
            httpPath.addParam(new BasicNameValuePair("rm", "true"));
        } else if (item instanceof AbstractFileItemInfo) {
            httpPath.addParam(new BasicNameValuePair("dl", "true"));
        } else {
            httpPath.addParam(new BasicNameValuePair("dlDir", "true"));
        }
        // makePostRequest throws for any status that is not accepted.
        makePostRequest(httpPath.constructURI().toString());
        JottaLog.d("Deleted " + item + " hard:" + isHardDelete);
        return isHardDelete;
    }

    @Override
    protected void handleResult(Boolean result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    public abstract void onResultReady(Boolean isHardDelete);

    public abstract void onFail(Exception e);
}
