/*
 * Fetches the device list XML from the path HttpPath.buildPath() gives, parses it into
 * UploadListItem objects and passes them through filterResult to onResultReady; any exception
 * thrown while requesting or parsing reaches onFail.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.JottaXmlParser;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.utility.HttpPath;

import java.io.BufferedInputStream;
import java.util.List;

public abstract class BetterGetDevicesTask extends BetterHttpBaseTask<List<UploadListItem>, Object> {

    protected JottaXmlParser parser;

    public BetterGetDevicesTask() {
        super(null);
        parser  = new JottaXmlParser();
    }


    @Override
    protected List<UploadListItem> run(Object... params) throws Exception {
        // The path is built anew on every run rather than once in the constructor.
        HttpPath httpPath = HttpPath.buildPath();
        HttpRequest httpRequest = makeGetRequest(httpPath.constructURI().toString());

        BufferedInputStream bufferedInputStream = null;
        try {
            // The response stream is closed in the finally block whether parsing succeeds or
            // throws.
            bufferedInputStream = httpRequest.buffer();
            List<UploadListItem> unfilteredResult = parser.parseXmlData(parser.parseInputStream(bufferedInputStream));
            return filterResult(unfilteredResult);


        } finally {
            if (bufferedInputStream != null) bufferedInputStream.close();
        }
    }

    @Override
    protected void handleResult(List<UploadListItem> result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }


    /**
     * Returns the parsed list unchanged; subclasses can override it to narrow the result, as the
     * Android-only variant of this request does.
     */
    public List<UploadListItem> filterResult(List<UploadListItem> unfilteredResult){
        return unfilteredResult;
    }



    public abstract void onFail(Exception e);

    public abstract void onResultReady(List<UploadListItem> result);
}
