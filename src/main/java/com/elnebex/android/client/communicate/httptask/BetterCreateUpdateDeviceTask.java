/*
 * Registers or updates this device by POSTing type=android and a cid to the device's path, with
 * basic auth from stored credentials. On an accepted status it parses the XML reply into a
 * DeviceInfo. It then stores the returned sid and the device name in SettingManager and clears the
 * device-initialised flag when the name changed. Rejected statuses map to exceptions, and lock and
 * auth failures also set NetworkStateReceiver states.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.JottaXmlParser;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.exception.AccountLockedException;
import com.elnebex.android.client.exception.AccountOutOfSpaceException;
import com.elnebex.android.client.exception.AuthorizationException;
import com.elnebex.android.client.exception.HttpNetworkException;
import com.elnebex.android.client.exception.JottaStatusTypes;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.DeviceUtils;
import com.elnebex.android.client.utility.HttpPath;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.w3c.dom.Document;

public abstract class BetterCreateUpdateDeviceTask extends BetterHttpPostTask<DeviceInfo> {

    protected JottaXmlParser parser;
    private final String deviceName;
    /**
     * Built once from the device name; it is used both for the request URL and in the error
     * report.
     */
    private HttpPath httpPath;

    public BetterCreateUpdateDeviceTask(String deviceName) {
        super();
        this.deviceName = deviceName;
        parser = new JottaXmlParser();
        this.httpPath = HttpPath.buildPath(deviceName);
        // Both timeouts are tripled from the base-class values.
        TIMEOUT_MS *= 3;
        CON_TIMEOUT_MS *= 3;
    }

    /**
     * The cid identifies this installation, and type marks the client platform.
     */
    protected Map<String, String> getPostParams() {
        Map<String, String> stringMap = new HashMap<String, String>();
        stringMap.put("type", "android");
        stringMap.put("cid", DeviceUtils.getCID());
        return stringMap;
    }


    @Override
    protected DeviceInfo run(Object... params) throws Exception {

        HttpRequest httpRequest = HttpRequest.post(httpPath.constructURI().toString()).basic(SettingManager.getInstance().getUsername(), SettingManager.getInstance().getPassword());
        __currentRequest = httpRequest;
        HttpURLConnection con = httpRequest.getConnection();

        con.setConnectTimeout(CON_TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        con.setUseCaches(false);
        con.setDoOutput(true);
        con.addRequestProperty("Content-Type", DEFAULT_POST_CONTENT_TYPE);
        con.setDoInput(true);

        DataOutputStream wr = null;
        wr = new DataOutputStream(con.getOutputStream());
        wr.write(getPostBody());
        wr.close();

        // -1 is a sentinel. If code() throws HttpRequestException, the error is logged and -1
        // falls through to HttpNetworkException, unless -1 is in acceptedCodes.
        int statusCode = -1;
        try{
            statusCode = httpRequest.code();
        }catch (HttpRequest.HttpRequestException e){
            JottaLog.ex(e);
        }

        HashSet<Integer> acceptedCodeSet = new HashSet<Integer>(Arrays.asList(acceptedCodes));
        // An accepted code does nothing here; execution continues to the parsing below.
        if(acceptedCodeSet.contains(statusCode)){

        } else {
            if (statusCode == JottaStatusTypes.SC_LOCKED.getStatusCode()) {
                NetworkStateReceiver.setAccountLocked();
                throw new AccountLockedException();
            }

            if (statusCode == JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode()) {
                throw new AccountOutOfSpaceException();
            }

            if(statusCode == JottaStatusTypes.INSUFFICIENT_STORAGE.getStatusCode()){
                throw new AccountOutOfSpaceException();
            }
            if (statusCode == JottaStatusTypes.UNAUTHORIZED.getStatusCode()) {
                NetworkStateReceiver.setAuthErrorState();
                throw new AuthorizationException();
            }

            throw new HttpNetworkException(httpPath.constructURI().toString(), statusCode);
        }

        // The document's first child is read as the device node.
        Document doc = parser.parseInputStream(httpRequest.buffer());
        DeviceInfo device = parser.getInfoFromDeviceNode(doc.getFirstChild());

        // The server-issued sid replaces any stored value.
        SettingManager.getInstance().setSID(device.sid);

        // The old name is read before being overwritten so the two can be compared.
        String preDeviceName = SettingManager.getInstance().getDeviceName();
        SettingManager.getInstance().setDeviceName(deviceName);

        // equals(null) is false, so both a first stored name and a rename reset the initialised
        // flag.
        if (!deviceName.equals(preDeviceName)) {
            SettingManager.getInstance().setCurrentDeviceInited(false);
        }

        return device;
    }
}
