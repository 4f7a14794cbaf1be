/*
 * Task that fetches a user's website links from the REST info service and parses them into a
 * WebSiteLinks object. The request uses the given credentials and does not flag auth failures
 * globally. An empty parse result is turned into an exception, so onResultReady is only called
 * with a non-null value.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.data.WebSiteLinks;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.android.client.utility.HttpPath;

import java.io.BufferedInputStream;

public abstract class GetUserPreferencesTask extends BetterHttpBaseTask<WebSiteLinks, Object> {

    protected HttpPath httpPath;
    protected JottaXmlParser parser = new JottaXmlParser();
    protected String username;
    protected String password;

    public GetUserPreferencesTask( String username, String password) {
        super(null);
        this.username = username;
        this.password = password;
        // Set after super(), so up to three attempts are made for failures that retry() handles.
        MAX_DEFAULT_RETRIES = 2;
    }

    @Override
    protected WebSiteLinks run(Object... params) throws Exception {
        String url = Configuration.HTTPS_WWW_ELNEBEX_COM_REST_INFO + Configuration.LINKS_BY_USERNAME + username + "?APIKEY=YOUR_API_KEY";
        // Passing true means a 401 throws AuthorizationException without setting the app-wide auth
        // error state.
        HttpRequest hr = makeGetRequest(url, username, password, true);
        WebSiteLinks result;
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = hr.buffer();
            result = parser.parseWebSiteLinksResponseXml(parser.parseInputStream(bufferedInputStream));
            // A plain Exception matches none of the types in retry(), so an empty response goes to
            // onFail without a retry.
            if (result == null) throw new Exception("No result!");
        } finally {
            if (bufferedInputStream != null) bufferedInputStream.close();
        }
        return result;
    }

    @Override
    protected void handleResult(WebSiteLinks result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    @Override
    public void execute() {
        // parameterT is null here because the constructor passes null; run() ignores params.
        executeOnExecutor(JottaAsyncTask.SERIAL_EXECUTOR, parameterT);
    }

    public abstract void onResultReady(WebSiteLinks result);

    public abstract void onFail(Exception e);

}
