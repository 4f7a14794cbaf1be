/*
 * Task that checks a username and password against the server's user endpoint and returns the
 * username given in the response. A non-accepted status throws inside makeGetRequest, and a
 * response whose root element is not "user" throws LoginException. The result or the exception is
 * passed to the abstract onResultReady or onFail.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.communicate.JottaXmlParser;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.android.client.utility.HttpPath;

import java.io.BufferedInputStream;

import javax.security.auth.login.LoginException;

import org.w3c.dom.Document;

public abstract class BetterLoginTask extends BetterHttpBaseTask<String, Object> {

    protected HttpPath httpPath;
    protected JottaXmlParser parser = new JottaXmlParser();
    protected String username;
    protected String password;

    public BetterLoginTask(String username, String password) {
        super(null);
        this.username = username;
        this.password = password;
        // Set after super(), so it replaces the default of 3 and allows up to three attempts.
        MAX_DEFAULT_RETRIES = 2;
    }

    @Override
    protected String run(Object... params) throws Exception {
        String url = Configuration.INITIAL_SERVER_PATH + username;
        // The credentials under test are used instead of the stored ones, and auth failures are
        // not flagged globally, so a wrong password only fails this task.
        HttpRequest hr = makeGetRequest(url, username,
                password, true);

        String realUserName = "";
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = hr.buffer();
            Document doc = parser.parseInputStream(bufferedInputStream);
            if (!doc.getDocumentElement().getNodeName().equals("user")) {
                // LoginException is not one of the types retry() handles, so it goes straight to
                // onFail without a retry.
                throw new LoginException();
            }
            realUserName = getRealUsernameFromResult(doc);
        } finally {
            if (bufferedInputStream != null) bufferedInputStream.close();
        }
        return realUserName;
    }

    @Override
    protected void handleResult(String result) {
        onResultReady(result);
    }

    @Override
    protected void handleException() {
        JottaLog.ee("---------------------------- handleException  this.exception>" + exception);
        onFail(exception);
    }

    @Override
    public void execute() {
        executeOnExecutor(JottaAsyncTask.SERIAL_EXECUTOR, parameterT);
    }

    public abstract void onResultReady(String result);

    public abstract void onFail(Exception e);

    private String getRealUsernameFromResult(Document doc) {
        // Takes the text of the first child of the first "username" element; the value returned
        // may differ from the name the user typed.
        return doc.getElementsByTagName("username").item(0).getChildNodes().item(0).getNodeValue();
    }

}
