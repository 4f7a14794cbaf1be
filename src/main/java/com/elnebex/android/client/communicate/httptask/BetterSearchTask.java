/*
 * Task that runs a server-side search under a folder path and parses the XML result into a list of
 * UploadListItem. The query, page size, offset and sort order go into the URI in the constructor,
 * and run() sends them as one GET request. The parsed list goes through filterResult, which
 * subclasses may override, before onResultReady or onFail is called.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.JottaXmlParser;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.HttpPath;

import java.io.BufferedInputStream;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;

public abstract class BetterSearchTask extends BetterHttpBaseTask<List<UploadListItem>, Object> {


    /**
     * Sent as the max parameter, which limits each search to one page starting at offset 0.
     */
    public static final int MAX_SEARCH_ITEMS = 50;
    protected JottaXmlParser parser = new JottaXmlParser();
    private HttpPath httpPath;

    public BetterSearchTask(String path, String query, String sortColumn) {
        super(null);
        if (sortColumn == null) {
            // A missing sort column falls back to sorting by name.
            sortColumn = "name";
        }

        HttpPath hp = new HttpPath(path);
        hp.addParam(new BasicNameValuePair("search", query));
        hp.addParam(new BasicNameValuePair("max", String.valueOf(MAX_SEARCH_ITEMS)));
        hp.addParam(new BasicNameValuePair("first", String.valueOf(0)));
        hp.addParam(new BasicNameValuePair("sort", sortColumn));
        // The asc flag is added only for name sorting; other columns are sent without it.
        if(sortColumn.equals("name")) {
            hp.addParam(new BasicNameValuePair("asc", "true"));
        }
        httpPath = hp;
    }

    @Override
    protected void handleResult(List<UploadListItem> result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    @Override
    protected List<UploadListItem> run(Object... params) throws Exception {
        List<UploadListItem> result = null;
        HttpRequest hr = makeGetRequest(httpPath.constructURI().toString());
        BufferedInputStream bufferedInputStream=null;
        try {
            bufferedInputStream = hr.buffer();
            // Logs only the stream object, not the response content.
            JottaLog.e("bufferedInputStream--------->"+bufferedInputStream);
            Document doc = parser.parseInputStream(bufferedInputStream);
            result = parser.parseXmlData(doc);
            result = filterResult(result);
            if (result == null) {
                return null;
            }
        } finally {
            if (bufferedInputStream!=null) bufferedInputStream.close();
        }
        return result;
    }

    /**
     * override if needed
     */
    public List<UploadListItem> filterResult(List<UploadListItem> resultT) {

        return resultT;
    }


    public abstract void onResultReady(List<UploadListItem> result);

    public abstract void onFail(Exception e);
}
