/*
 * Asks the server how many files it holds for one sync type under a device. The constructor builds
 * the request path from the device name and task type, with mode=count. run does the GET, parses
 * the XML reply and pulls out the file-count result. handleResult and handleException pass the
 * outcome to onResultReady or onFail, which subclasses must supply.
 */
package com.elnebex.android.client.restore;

import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.communicate.httptask.BetterHttpBaseTask;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.data.MountPointCountResult;
import com.elnebex.android.client.sync.SyncTaskInfo;
import com.elnebex.android.client.utility.HttpPath;

import java.io.BufferedInputStream;

import org.apache.http.message.BasicNameValuePair;

public abstract class ServerFolderCountTask extends BetterHttpBaseTask<MountPointCountResult, Object> {

    protected SyncTaskInfo task;
    private HttpPath httpPath;
    protected JottaXmlParser parser = new JottaXmlParser();

    public ServerFolderCountTask(String deviceName, SyncTaskInfo syncTaskInfo) {
        super(null);
        this.task = syncTaskInfo;

        HttpPath httpPath = HttpPath.buildPath(deviceName, task.type);
        httpPath.addParam(new BasicNameValuePair("mode", "count"));

        this.httpPath = httpPath;

    }

    public abstract void onResultReady(MountPointCountResult result);

    public abstract void onFail(Exception ex);

    @Override
    protected void handleResult(MountPointCountResult result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        // Forwards the exception field inherited from the base task.
        onFail(exception);
    }

    @Override
    protected MountPointCountResult run(Object... params) throws Exception {
        HttpRequest httpRequest = makeGetRequest(httpPath.constructURI().toString());

        BufferedInputStream bufferedInputStream = null;
        // The finally block closes the buffered stream even when parsing throws; the exception
        // still leaves run.
        try {
            bufferedInputStream = httpRequest.buffer();
            return parser.getFileCount(
                    parser.parseInputStream(bufferedInputStream));

        } finally {
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
        }
    }

}
