/*
 * Creates a new account by POSTing form fields built from the constructor's username, email and
 * password, plus a country code and API key from string resources, to a fixed REST endpoint. run
 * sends the request with basic auth from stored credentials and writes getPostBody. It returns
 * "OK" for an accepted status and otherwise throws an exception chosen by the status code.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.R;
import com.elnebex.android.client.account.Account;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.exception.AccountLockedException;
import com.elnebex.android.client.exception.AccountOutOfSpaceException;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.exception.JottaStatusTypes;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.StringUtil;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class BetterCreateAccountTask extends BetterHttpPostTask<String> {

    /**
     * Holds only the constructor values; getPostParams is its only reader.
     */
    private Account account;

    protected BetterCreateAccountTask(String username, String email, String password) {
        super();
        Account account = new Account();
        account.setUsername(username);
        account.setEmail(email);
        account.setPassword(password);
        this.account = account;
        // Both timeouts are tripled from the base values; for example, a 10000 ms default becomes
        // 30000 ms.
        TIMEOUT_MS *= 3;
        CON_TIMEOUT_MS *= 3;
    }


    @Override
    protected Map<String, String> getPostParams() {
        Map<String, String> stringMap = new HashMap<String, String>();
        stringMap.put("username", account.getUsername());
        stringMap.put("password", account.getPassword());
        stringMap.put("email", account.getEmail());
        stringMap.put("countryCode", StringUtil.getString(R.string.country_code));
        stringMap.put("APIKEY", StringUtil.getString(R.string.api_code));
        return stringMap;
    }




    @Override
    //new Task to create new backup account
    protected String run(Object... params) throws Exception {

        String username = SettingManager.getInstance().getUsername();
        String password = SettingManager.getInstance().getPassword();

        // Basic auth uses the credentials stored in SettingManager, not the new account's.
        // __currentRequest exposes the in-flight request through the shared base field.
        HttpRequest httpRequest = HttpRequest.post("https://jfs.elnebex.com/api2/rest/mobile").basic(username, password);
        __currentRequest = httpRequest;
        HttpURLConnection con = httpRequest.getConnection();

        con.setConnectTimeout(CON_TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        con.setUseCaches(false);
        con.setDoOutput(true);
        // This content type matches the URL-encoded form body written below.
        con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        con.setDoInput(true);

        DataOutputStream wr = null;
        // The body must be written before code(), which completes the request and reads the
        // status.
        wr = new DataOutputStream(con.getOutputStream());
        wr.write(getPostBody());
        wr.close();


        int statusCode = httpRequest.code();

        JottaLog.w("Statuscode:" + statusCode);
        HashSet<Integer> acceptedCodeSet = new HashSet<Integer>(Arrays.asList(acceptedCodes));
        // Lock sets the account-locked state before throwing; both storage-full codes only throw.
        // Any other failure reports the endpoint URL and status.
        if(acceptedCodeSet.contains(statusCode)){
            return "OK";
        }else{
            if(statusCode == JottaStatusTypes.SC_LOCKED.getStatusCode()){
                NetworkStateReceiver.setAccountLocked();
                throw new AccountLockedException();
            }

            if(statusCode == JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode()){
                throw new AccountOutOfSpaceException();
            }

            if(statusCode == JottaStatusTypes.INSUFFICIENT_STORAGE.getStatusCode()){
                throw new AccountOutOfSpaceException();
            }

            throw new HttpNetworkException("https://jfs.elnebex.com/api2/rest/mobile", statusCode);
        }
    }

}
