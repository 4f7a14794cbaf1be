package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.HttpPath;

import org.apache.http.message.BasicNameValuePair;

/**
 * Restores a file or folder from the trash to its place: a POST with rs=true on the item's URL.
 * The result is true once the server has accepted it.
 */
public abstract class BetterHttpRestoreFileTask extends BetterHttpBaseTask<Boolean, Object> {

    private UploadListItem item;

    public BetterHttpRestoreFileTask(UploadListItem item) {
        super(null);
        this.item = item;
    }

    @Override
    protected Boolean run(Object... params) throws Exception {
        // Read from the field: callers run execute((Void) null), so params holds only a null.
        String itemUrl = item instanceof AbstractFileItemInfo ? ((AbstractFileItemInfo) item).localPath : item.url;

        HttpPath httpPath = new HttpPath(itemUrl);
        httpPath.addParam(new BasicNameValuePair("rs", "true"));
        // makePostRequest throws for any status that is not accepted.
        makePostRequest(httpPath.constructURI().toString());
        JottaLog.d("Restored " + item);
        return true;
    }

    @Override
    protected void handleResult(Boolean result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    public abstract void onResultReady(Boolean result);

    public abstract void onFail(Exception e);
}
