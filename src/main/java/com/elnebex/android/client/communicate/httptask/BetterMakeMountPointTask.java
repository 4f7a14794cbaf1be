/*
 * Task that creates the remote folder a sync type uploads into, by sending an empty authenticated
 * POST. Media types share one "Media" folder under the device name, and other types get their own
 * path from the sync type. The response body is ignored and the result is always null, so callers
 * only learn success or failure.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.HttpPath;

import java.util.List;

public abstract class BetterMakeMountPointTask extends BetterHttpBaseTask<List<UploadListItem>, Object> {


    private HttpPath httpPath;

    @Override
    protected void handleResult(List<UploadListItem> result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    public BetterMakeMountPointTask(SyncType syncType) {
        super(null);
        if (syncType.isMediaType) {
            // Every media sync type is mapped to the same path under the device name.
            httpPath = HttpPath.buildPath(SettingManager.getInstance().getDeviceName(), "Media");
        } else {
            httpPath = HttpPath.buildPath(syncType);
        }

        JottaLog.ee("Make mp>"+httpPath.constructURI().toString());
        // Both timeouts are tripled after the field defaults are set, so with the default of 60000
        // each becomes 180000 ms.
        TIMEOUT_MS*=3;
        CON_TIMEOUT_MS*=3;
    }

    @Override
    protected List<UploadListItem> run(Object... params) throws Exception {
        // The response body is not parsed, it is not needed
        makePostRequest(httpPath.constructURI().toString());
        // On success handleResult receives null, so onResultReady must not expect a list.
        return null;
    }

    public abstract void onResultReady(List<UploadListItem> result);

    public abstract void onFail(Exception e);
}
