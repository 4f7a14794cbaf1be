/*
 * Requests a public share code for one server file. The constructor builds the POST URL from the
 * file's localPath once and stores it in parameterT. run posts to the URL it receives as
 * params[0], parses the reply and returns the trimmed text of the first code element. Success goes
 * to onResultReady, and any exception goes to onFail.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.JottaXmlParser;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.utility.HttpPath;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedInputStream;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;

/**
 * Makes a public link for a file: a POST with mkshare=true on the file's URL. The server answers
 * with &lt;publicLink&gt;&lt;code&gt;CODE&lt;/code&gt;&lt;url&gt;...&lt;/url&gt;&lt;/publicLink&gt;,
 * and the result is the code.
 */
public abstract class MakeShareLinkTask extends BetterHttpBaseTask<String, Object> {

    protected JottaXmlParser parser = new JottaXmlParser();

    public MakeShareLinkTask(AbstractFileItemInfo fileInfo) {
        super(null);
        HttpPath httpPath = new HttpPath(fileInfo.localPath);
        httpPath.addParam(new BasicNameValuePair("mkshare", "true"));
        parameterT = httpPath.constructURI().toString();
    }

    @Override
    protected String run(Object... params) throws Exception {
        String url = (String) params[0];
        HttpRequest hr = makePostRequest(url);
        BufferedInputStream is = null;
        try {
            is = hr.buffer();
            Document doc = parser.parseInputStream(is);
            // The first code element in document order is used; a reply without one makes item(0)
            // null and run throws. The root here is publicLink, so parseInputStream changes no
            // settings.
            return doc.getElementsByTagName("code").item(0).getTextContent().trim();
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    @Override
    protected void handleResult(String result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        onFail(exception);
    }

    public abstract void onResultReady(String publicLinkCode);

    public abstract void onFail(Exception e);
}
