/*
 * Fetches the device list XML from the path HttpPath.buildPath() gives, parses it into
 * UploadListItem objects, keeps only Android devices and passes the list to onResultReady, or any
 * thrown exception to onFail.
 */
package com.elnebex.android.client.communicate.httptask;

import com.elnebex.android.client.communicate.JottaXmlParser;
import com.github.kevinsawicki.http.HttpRequest;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.utility.HttpPath;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class BetterGetAndroidDevicesTask extends BetterHttpBaseTask<List<UploadListItem>, Object> {

    protected JottaXmlParser parser;

    /**
     * The path built here is discarded; run builds its own on each call.
     */
    public BetterGetAndroidDevicesTask() {
        super(null);
        parser  = new JottaXmlParser();
        HttpPath.buildPath();
    }


    @Override
    protected List<UploadListItem> run(Object... params) throws Exception {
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
     * Every item is cast to DeviceInfo, so any other UploadListItem type throws
     * ClassCastException, and a null typeOfDevice throws NullPointerException. Order is kept and
     * an empty input gives an empty list.
     */
    public List<UploadListItem> filterResult(List<UploadListItem> unfilteredResult){

        List<UploadListItem> uploadListItems = new ArrayList<UploadListItem>();
        for(UploadListItem uli:unfilteredResult){
            DeviceInfo di = (DeviceInfo)uli;
            if(di.typeOfDevice.equals(DeviceInfo.TypeOfDevice.ANDROID)) {
                uploadListItems.add(di);
            }
        }


        return uploadListItems;
    }


    public abstract void onFail(Exception e);

    public abstract void onResultReady(List<UploadListItem> result);
}
