/*
 * Requests the full change log for one device and sync type by adding mode=changelog to the path
 * HttpPath builds for them, and parses the XML reply into file rows for restoring. The path is
 * fixed in the constructor and read by run; the rows go to onResultReady and any failure to
 * onFail.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.JottaXmlParser;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.HttpPath;

import java.io.BufferedInputStream;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class BetterGetFullChangelogTask extends BetterHttpBaseTask<List<AbstractFileItemInfo>, Object> {

    protected JottaXmlParser parser;
    /**
     * Built once per task; run turns it into the request URL on each call.
     */
    private HttpPath httpPath;

    public BetterGetFullChangelogTask(String deviceName, SyncType syncType) {
        super(null);
        parser = new JottaXmlParser();
        HttpPath httpPath = HttpPath.buildPath(deviceName, syncType);
        httpPath.addParam(new BasicNameValuePair("mode", "changelog"));
        this.httpPath = httpPath;
    }


    @Override
    protected List<AbstractFileItemInfo> run(Object... objects) throws Exception {
        HttpRequest httpRequest = makeGetRequest(httpPath.constructURI().toString());
        BufferedInputStream bufferedInputStream = null;

        try {
            bufferedInputStream = httpRequest.buffer();
            List<AbstractFileItemInfo> result = parser.getFileRestoreRows(parser.parseInputStream(bufferedInputStream));
            // A null parse result is turned into an exception, so onResultReady never receives
            // null and the task ends in onFail; an empty list still counts as success.
            if (result == null) throw new Exception("Result is null!");
            return result;
        } finally {
            // The response stream is closed whether parsing succeeds, returns null or throws.
            if (bufferedInputStream != null) bufferedInputStream.close();
        }
    }


    @Override
    protected void handleResult(List<AbstractFileItemInfo> result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }


    public abstract void onFail(Exception e);

    public abstract void onResultReady(List<AbstractFileItemInfo> result);
}
