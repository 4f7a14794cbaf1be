/*
 * Requests the item count for one device and sync type by adding mode=count to the path HttpPath
 * builds for them, and parses the XML reply into a MountPointCountResult. The path is fixed in the
 * constructor and read by run on the worker thread; the result goes to onResultReady and any
 * exception to onFail.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.JottaXmlParser;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.data.MountPointCountResult;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.HttpPath;

import java.io.BufferedInputStream;

import org.apache.http.message.BasicNameValuePair;

public abstract class BetterGetFolderCountTask extends BetterHttpBaseTask<MountPointCountResult, Object>{

    protected JottaXmlParser parser;
    /**
     * Built once per task; each run calls constructURI on it, so the parameters added in the
     * constructor are all the request carries.
     */
    private HttpPath httpPath;

    public BetterGetFolderCountTask(String deviceName, SyncType syncType) {
        super(null);
        parser = new JottaXmlParser();
        // The local variable shadows the field, which is assigned only after the mode parameter is
        // added.
        HttpPath httpPath = HttpPath.buildPath(deviceName, syncType);
        httpPath.addParam(new BasicNameValuePair("mode", "count"));
        this.httpPath=httpPath;
    }


    @Override
    protected void handleResult(MountPointCountResult result) {

        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    @Override
    protected MountPointCountResult run(Object... objects) throws Exception {

        HttpRequest httpRequest = makeGetRequest(httpPath.constructURI().toString());
        BufferedInputStream bufferedInputStream=null;

        try {
            bufferedInputStream = httpRequest.buffer();
            // The parsed document is reduced to a count result by getFileCount; the stream is
            // closed in the finally block either way.
            return parser.getFileCount(parser.parseInputStream(bufferedInputStream));
        } finally {
            if (bufferedInputStream != null) bufferedInputStream.close();
        }
    }


    public abstract void onFail(Exception e);

    public abstract void onResultReady(MountPointCountResult result);
}
