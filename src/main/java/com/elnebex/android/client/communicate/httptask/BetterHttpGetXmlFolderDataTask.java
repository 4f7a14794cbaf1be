/*
 * Task that fetches the XML listing of a remote folder and parses it into a list of
 * UploadListItem. The folder path is passed in as the task parameter; some paths carry their own
 * query string, which is split off and appended again after the URI is built. The parsed list then
 * goes through filterResult, which subclasses may override, before the base class hands it on.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.JottaXmlParser;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.HttpPath;

import java.io.BufferedInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;

public abstract class BetterHttpGetXmlFolderDataTask extends BetterHttpBaseTask<List<UploadListItem>, Object> {

    /**
     * Each task has its own parser instance.
     */
    protected JottaXmlParser parser = new JottaXmlParser();

    protected BetterHttpGetXmlFolderDataTask(String paramT) {
        super(paramT);
    }

    protected BetterHttpGetXmlFolderDataTask(String paramT, int pri) {
        super(paramT, pri);
    }

    @Override
    protected List<UploadListItem> run(Object... params) throws Exception {
        List<UploadListItem> result = null;
        String param = "";
        // params[0] is the String given to the constructor, since execute() passes parameterT.
        String path = (String) params[0];

        String username = SettingManager.getInstance().getUsername();

        /*
        If param contains "Latest?sort" i.e the PhotoView in Shared Online mode or Jotta/trash link, split
        the old URL in path and param
        */
        if (path.contains("Latest?sort") || path.contains("Jotta/Trash?") || path.contains(username + "?")) {
            String[] splitted = path.split("\\?");
            path = splitted[0];
            param = "?" + splitted[1];
        }

        // Checked after the split, so a trash link with a query string is still detected; the flag
        // changes how parseXmlData reads the document.
        boolean isTrashLink = path.contains("Jotta/Trash");

        HttpPath httpPath = new HttpPath(path);
        // Make final url adding the params..
        String url = httpPath.constructURI().toString() + param;
        JottaLog.d("URL: " + url);

        HttpRequest hr = makeGetRequest(url);

        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = hr.buffer();
            Document doc = parser.parseInputStream(bufferedInputStream);
            result = parser.parseXmlData(doc, isTrashLink);
            result = filterResult(result);
            if (result == null) {
                return null;
            }
        } finally {
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
        }
        return result;
    }

    /**
     * override if needed
     */
    public List<UploadListItem> filterResult(List<UploadListItem> resultT) {
        // Sorting applies only when the first item is a DeviceInfo; an empty list is returned
        // unchanged.
        if (resultT.size() > 0) {
            UploadListItem up = resultT.get(0);
            //Sort new devices
            if (up instanceof DeviceInfo) {
                Collections.sort(resultT, new Comparator<UploadListItem>() {
                    @Override
                    public int compare(UploadListItem o1, UploadListItem o2) {
                        int val = o1.sortOrder;
                        int val2 = o2.sortOrder;
                        // Orders by sortOrder ascending, so orders 3, 1, 2 give 1, 2, 3; items
                        // with equal values keep their relative order because Collections.sort is
                        // stable.
                        return val > val2 ? 1 : val == val2 ? 0 : -1;
                    }
                });
            }
        }
        return resultT;
    }
}
