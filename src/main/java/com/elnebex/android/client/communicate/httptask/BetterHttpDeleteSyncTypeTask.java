/*
 * Task that asks the server to delete the folder backing a sync type and then always empties the
 * matching local backup table. The POST is skipped when only the database should be purged.
 * Success or failure is passed on to the abstract onResultReady or onFail.
 */
package com.elnebex.android.client.communicate.httptask;

import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.exception.UpdateDbTaskFailedException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.HttpPath;

import org.apache.http.message.BasicNameValuePair;

public abstract class BetterHttpDeleteSyncTypeTask extends BetterHttpBaseTask<Boolean, Object> {
    private SyncType syncType;
    private HttpPath httpPath;
    private boolean purgeDbOnly = false;

    public BetterHttpDeleteSyncTypeTask(SyncType syncType, Boolean purgeDbOnly) {
        // No task parameter is needed; everything comes from the constructor arguments.
        super(null);
        this.syncType = syncType;

        HttpPath hp = HttpPath.buildPath(syncType);
        // Media sync types use the dlDir flag on the request and other types use dl.
        if (syncType.isMediaType) {
            hp.addParam(new BasicNameValuePair("dlDir", "true"));
        } else {
            hp.addParam(new BasicNameValuePair("dl", "true"));
        }
        this.httpPath = hp;
        this.purgeDbOnly = purgeDbOnly;

    }

    @Override
    protected void handleResult(Boolean result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    @Override
    protected Boolean run(Object... params) throws Exception {
        // With purgeDbOnly, no request is sent and only the local table is cleared.
        if (!this.purgeDbOnly) {
            HttpRequest hr = makePostRequest(httpPath.constructURI().toString());
            // Non-accepted statuses have already thrown inside makePostRequest, so this code is
            // only logged.
            int statusCode = hr.code();
            JottaLog.ee("statusCode>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + statusCode);
        }

        //Must always do this
        boolean isUpdated = DataAccess.getInstance().purgeBackupTable(syncType.dbTableName, syncType.isMediaType ? syncType.getShortName() : null);
        if (isUpdated) {
            return true;
        } else {
            // UpdateDbTaskFailedException is one of the types retry() runs again, so a failed
            // purge repeats the whole run, including the POST.
            throw new UpdateDbTaskFailedException("Could not purge table!");
        }
    }

    public abstract void onResultReady(Boolean result);

    public abstract void onFail(Exception e);

}
