/*
 * Base class for background HTTP tasks that send authenticated GET or POST requests and turn
 * non-accepted status codes into typed exceptions. A subclass implements run(), usually with
 * makeGetRequest or makePostRequest, and doInBackground retries some failures by calling itself
 * again. The exception of the last attempt is kept in a field, and onPostExecute uses it to choose
 * between handleException and handleResult. tryCount and __currentRequest are shared between the
 * request helpers, the retry logic and abortAndCancel.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.MyApplicationAbstract;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.exception.AccountLockedException;
import com.elnebex.android.client.exception.AccountOutOfSpaceException;
import com.elnebex.android.client.exception.AuthorizationException;
import com.elnebex.android.client.exception.DownloadedFileSizeMismatchException;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.exception.HttpRetryException;
import com.elnebex.android.client.exception.JottaStatusTypes;
import com.elnebex.android.client.exception.PostProcessResultException;
import com.elnebex.android.client.exception.PreProcessUploadException;
import com.elnebex.android.client.exception.UpdateDbTaskFailedException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.tasks.JottaAsyncTask;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executor;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * ResultT is what run() produces and is passed to handleResult; ParameterT is the single argument
 * that execute() hands to run() as params.
 */
public abstract class BetterHttpBaseTask<ResultT, ParameterT> extends JottaAsyncTask<ParameterT, Object, ResultT> {

    public static final int DEFAULT_TIMEOUT_MS = 60000;
    /**
     * The read timeout in milliseconds, applied to each connection before the request is sent;
     * subclasses may scale it in their constructors.
     */
    public int TIMEOUT_MS = DEFAULT_TIMEOUT_MS;
    public int CON_TIMEOUT_MS = DEFAULT_TIMEOUT_MS;
    /**
     * Only these status codes (200 and 201) count as success; any other code makes the request
     * helpers throw.
     */
    protected Integer[] acceptedCodes = {HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED};
    /**
     * An HttpNetworkException whose status is one of these (404 or 500) is retried; other statuses
     * fail at once.
     */
    protected Integer[] retryCodes = {HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_INTERNAL_ERROR};
    /**
     * Cause messages in this list stop a retry after an HttpRequestException; they are compared
     * against the cause message in lower case.
     */
    protected String[] dontRetryExceptionMessages = {"", ""};
    /**
     * Retries continue while tryCount <= this value, so the default of 3 allows up to four
     * attempts in total.
     */
    protected int MAX_DEFAULT_RETRIES = 3;
    public ParameterT parameterT;

    /**
     * Holds the failure of the latest attempt, or stays null when it succeeded; onPostExecute
     * reads it on the UI thread.
     */
    protected Exception exception = null;
    /**
     * Counts attempts across the recursive doInBackground calls and is never reset, so one task
     * instance has a single retry budget.
     */
    private int tryCount = 0;
    /**
     * The request now in flight, kept so that abortAndCancel can disconnect it; doInBackground
     * clears it after each attempt.
     */
    protected HttpRequest __currentRequest = null;

    protected BetterHttpBaseTask(ParameterT paramT) {
        super();
        parameterT = paramT;
    }

    protected BetterHttpBaseTask(ParameterT paramT, int pri) {
        super(pri);
        parameterT = paramT;
    }

    protected BetterHttpBaseTask(ParameterT paramT, Boolean isBackGroundTask) {
        super(isBackGroundTask);
        parameterT = paramT;
    }

    public ParameterT getParameterT() {
        return parameterT;
    }

    protected HttpRequest makeGetRequest(String url) throws HttpNetworkException {
        // Uses the stored account credentials and reports auth failures to the global state
        // (ingnoreAuthFail is false).
        return makeGetRequest(url, SettingManager.getInstance().getUsername(), SettingManager.getInstance().getPassword());
    }

    protected HttpRequest makeGetRequest(String url, String username, String password) throws HttpNetworkException {
        return makeGetRequest(url, username, password, false);
    }

    /**
     * The connection is set up and the status read here, so a returned request has already passed
     * the status check and its body can be read at once.
     */
    protected HttpRequest makeGetRequest(String urlParam, String username, String password, boolean ingnoreAuthFail) throws HttpNetworkException {
        if (MyApplicationAbstract.IS_RUNNING_ROBOELECTRIC_TEST) {
            if (MyApplicationAbstract.TEST_AUTH_TOKEN == null) {
                __currentRequest = HttpRequest.get(urlParam).basic(username, password);
            } else {
                // Under Robolectric with a test token set, no basic auth header is added.
                __currentRequest = HttpRequest.get(urlParam);
            }
        } else {
            __currentRequest = HttpRequest.get(urlParam).basic(username, password);
        }
        __currentRequest.userAgent(MyApplicationAbstract.USER_AGENT);
        __currentRequest.accept("application/xml");

        // Timeouts and caching must be set on the connection before code() is called, because
        // code() is what sends the request.
        HttpURLConnection httpURLConnection = __currentRequest.getConnection();
        httpURLConnection.setConnectTimeout(CON_TIMEOUT_MS);
        httpURLConnection.setReadTimeout(TIMEOUT_MS);
        httpURLConnection.setUseCaches(false);

        int statusCode = __currentRequest.code();
        // The query string is left out of the log, it may carry keys
        JottaLog.w("GET REQ   --->URL:"+urlParam.split("\\?")[0]);
        JottaLog.w("GET Status code:" + statusCode);
        JottaLog.e("::::::::::::::::::::::::::::::::: statusCode:" + statusCode);
        // Any status outside acceptedCodes ends in an exception, so callers never get a request
        // with an error status.
        if (!(new HashSet<>(Arrays.asList(acceptedCodes))).contains(statusCode)) {
            if (statusCode == JottaStatusTypes.SC_LOCKED.getStatusCode()) {
                NetworkStateReceiver.setAccountLocked();
                throw new AccountLockedException();
            } else if (statusCode == JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode()) {
                //the account is out of space
                throw new AccountOutOfSpaceException();
            } else if (statusCode == JottaStatusTypes.INSUFFICIENT_STORAGE.getStatusCode()) {
                throw new AccountOutOfSpaceException();
            } else if (statusCode == JottaStatusTypes.UNAUTHORIZED.getStatusCode()) {
                // Login-type callers pass true, so a wrong password throws AuthorizationException
                // without flagging the app-wide auth error state.
                if (!ingnoreAuthFail) {
                    NetworkStateReceiver.setAuthErrorState();
                }
                throw new AuthorizationException();
            } else {
                // Any other status goes into an HttpNetworkException, which retry() checks against
                // retryCodes.
                throw new HttpNetworkException(urlParam, statusCode);
            }
        }
        return __currentRequest;
    }

    protected HttpRequest makePostRequest(String url) throws HttpNetworkException {
        return makePostRequest(url, SettingManager.getInstance().getUsername(), SettingManager.getInstance().getPassword());
    }

    /**
     * Unlike the GET helper, this sets no user agent or Accept header and always flags auth
     * failures globally.
     */
    protected HttpRequest makePostRequest(String urlParam, String username, String password) throws HttpNetworkException {
        __currentRequest = HttpRequest.post(urlParam).basic(username, password);

        HttpURLConnection httpURLConnection = __currentRequest.getConnection();
        httpURLConnection.setConnectTimeout(CON_TIMEOUT_MS);
        httpURLConnection.setReadTimeout(TIMEOUT_MS);
        httpURLConnection.setUseCaches(false);

        // If code() throws, the exception is only logged and statusCode stays -1; -1 is not
        // accepted, so an HttpNetworkException with -1 is thrown, and since -1 is not in
        // retryCodes it is not retried.
        int statusCode = -1;
        try {
            statusCode = __currentRequest.code();
        } catch (HttpRequest.HttpRequestException hre) {
            JottaLog.ex(hre);
        }
        JottaLog.e("::::::::::::::::::::::::::::::::: statusCode:" + statusCode);

        if (!(new HashSet<>(Arrays.asList(acceptedCodes))).contains(statusCode)) {
            if (statusCode == JottaStatusTypes.SC_LOCKED.getStatusCode()) {
                NetworkStateReceiver.setAccountLocked();
                throw new AccountLockedException();
            } else if (statusCode == JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode()) {
                //the account is out of space
                throw new AccountOutOfSpaceException();
            } else if (statusCode == JottaStatusTypes.INSUFFICIENT_STORAGE.getStatusCode()) {
                throw new AccountOutOfSpaceException();
            } else if (statusCode == JottaStatusTypes.UNAUTHORIZED.getStatusCode()) {
                NetworkStateReceiver.setAuthErrorState();
                throw new AuthorizationException();
            } else {
                throw new HttpNetworkException(urlParam, statusCode);
            }
        }
        return __currentRequest;
    }

    @Override
    protected ResultT doInBackground(ParameterT... params) {

        ResultT resultT = null;
        try {
            // Cleared before each attempt so that an earlier failure does not survive a retry that
            // succeeds.
            exception = null;
            tryCount++;
            resultT = run(params);
        } catch (Exception e) {
            JottaLog.ex(e);
            exception = e;
        } finally {
            // The request is dropped after every attempt, whether it succeeded or not.
            __currentRequest = null;
        }
        // On success exception is null and retry() returns resultT unchanged.
        return retry(resultT, params);
    }

    /**
     * Retries recurse through doInBackground, which increments tryCount, so the depth is bounded
     * by MAX_DEFAULT_RETRIES. With the default of 3, failures at tryCount 1, 2 and 3 each start
     * another attempt, and a failure at tryCount 4 is returned.
     */
    private ResultT retry(ResultT resultT, ParameterT... params) {
        if (exception != null && tryCount <= MAX_DEFAULT_RETRIES) {
            if (exception instanceof HttpNetworkException) {
                HttpNetworkException httpNetworkException = (HttpNetworkException) exception;
                //CAN RETRY?
                if ((new HashSet<>(Arrays.asList(retryCodes))).contains(httpNetworkException.getErrorStatusCode())) {
                    resultT = doInBackground(params);
                }
            } else if (exception instanceof HttpRequest.HttpRequestException) {
                HttpRequest.HttpRequestException httpRequestException = (HttpRequest.HttpRequestException) exception;
                Exception cause = httpRequestException.getCause();
                // An HttpRequestException without a cause is not retried.
                if (cause != null) {
                    // A read timeout inside HttpRequestException is not retried; abortAndCancel is
                    // called instead, and any exception it throws is logged and ignored.
                    if (cause instanceof SocketTimeoutException) {
                        try {
                            abortAndCancel();
                        } catch (Exception e) {
                            JottaLog.e("Ignoring cancel exception... ", e);
                        }
                    } else {
                        // A null cause message is turned into "NULL" so toLowerCase() can be
                        // called; it is then compared as "null".
                        String exceptionDetails = cause.getMessage() == null ? "NULL" : cause.getMessage();
                        if (!(new HashSet<>(Arrays.asList(dontRetryExceptionMessages))).contains(exceptionDetails.toLowerCase())) {
                            resultT = doInBackground(params);
                        }
                    }
                }
            } else if (exception instanceof SocketTimeoutException || exception instanceof ConnectTimeoutException) {
                resultT = doInBackground(params);
            } else if (exception instanceof DownloadedFileSizeMismatchException) {
                // A size mismatch gets exactly one more attempt: tryCount becomes
                // MAX_DEFAULT_RETRIES, the next doInBackground raises it past the limit, and if
                // that attempt fails too, nothing is retried.
                tryCount = MAX_DEFAULT_RETRIES;
                resultT = doInBackground(params);
            } else if (exception instanceof UpdateDbTaskFailedException) {
                resultT = doInBackground(params);
            } else if (exception instanceof HttpRetryException) {
                resultT = doInBackground(params);
            } else if (exception instanceof PostProcessResultException) {
                JottaLog.e("Processing error:" + exception.getMessage(), exception);
            } else if (exception instanceof PreProcessUploadException) {
                JottaLog.e("Processing error:" + exception.getMessage(), exception);
            }
        }
        return resultT;
    }

    @Override
    protected void onPostExecute(ResultT result) {
        // After retries, exception reflects only the final attempt.
        if (exception != null) {
            handleException();
        } else {
            handleResult(result);
        }
    }

    public void execute() {
        // The task's stored parameter becomes params[0] in run(), and tasks started this way run
        // one at a time on the shared serial executor.
        executeOnExecutor(JottaAsyncTask.SERIAL_EXECUTOR, parameterT);
    }

    public void executeTestExecutor(Executor executor) {
        executeOnExecutor(executor, parameterT);
    }

    public boolean isRunning() {
        return getStatus().equals(Status.RUNNING);
    }

    /**
     * Does nothing when no request is in flight or it has no connection; only in that case is the
     * task also cancelled.
     */
    public void abortAndCancel() {
        if (__currentRequest != null) {
            if (__currentRequest.getConnection() != null) {
                try {
                    __currentRequest.getConnection().disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cancel(true);
            }
        }
    }

    /**
     * Runs on the background thread; any exception thrown here is stored and goes through retry().
     */
    protected abstract ResultT run(ParameterT... params) throws Exception;

    protected abstract void handleResult(ResultT result);

    protected abstract void handleException();

}
