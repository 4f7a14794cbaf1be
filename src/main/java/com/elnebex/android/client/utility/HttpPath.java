package com.elnebex.android.client.utility;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.SingleFileUploadFileItemInfo;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;

import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A storage server URL: https://jfs.elnebex.com/jfs/<user>/<device>/<mount point>/... with
 * encoded path segments, plus query parameters.
 */
public class HttpPath {

    // Full encoded URL without the query
    private String path;
    private List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

    /**
     * Takes either a full URL ("https://...", already encoded, used as it is) or a raw server path
     * "/<user>/..." whose segments are not encoded yet.
     */
    public HttpPath(String pathOrUrl) {
        if (pathOrUrl.startsWith("https://") || pathOrUrl.startsWith("http://")) {
            path = pathOrUrl;
        } else {
            StringBuilder sb = new StringBuilder(Configuration.INITIAL_SERVER_PATH2);
            for (String segment : pathOrUrl.split("/")) {
                if (segment.length() > 0) {
                    sb.append("/").append(Utility.urlEncode(segment));
                }
            }
            path = sb.toString();
        }
    }

    /**
     * The account root, /<user>.
     */
    public static HttpPath buildPath() {
        return new HttpPath("/" + SettingManager.getInstance().getUsername());
    }

    public static HttpPath buildPath(String deviceName) {
        return new HttpPath("/" + SettingManager.getInstance().getUsername() + "/" + deviceName);
    }

    public static HttpPath buildPath(String deviceName, String mountPoint) {
        return new HttpPath("/" + SettingManager.getInstance().getUsername() + "/" + deviceName + "/" + mountPoint);
    }

    /**
     * Folder of a backup type on a device: Media/<Type> for media types (all in the Media mount
     * point), <Type> for the others, as Utility.getLocalPath lays out restored files.
     */
    public static HttpPath buildPath(String deviceName, SyncType syncType) {
        return buildPath(deviceName, typeFolder(syncType));
    }

    /**
     * Folder of a backup type on this device.
     */
    public static HttpPath buildPath(SyncType syncType) {
        return buildPath(SettingManager.getInstance().getDeviceName(), syncType);
    }

    /**
     * Where an item is uploaded: into the folder picked for a single file upload, otherwise into
     * the folder of its backup type on this device. The file name is the item's title, or the last
     * part of its device path.
     */
    public static HttpPath buildPath(AbstractFileItemInfo item) {
        String name = item.title != null ? item.title : new File(item.localPath).getName();
        if (item instanceof SingleFileUploadFileItemInfo) {
            return new HttpPath(((SingleFileUploadFileItemInfo) item).getUploadBasePath() + "/" + name);
        }
        return buildPath(SettingManager.getInstance().getDeviceName(), typeFolder(item.syncType) + "/" + name);
    }

    private static String typeFolder(SyncType syncType) {
        if (syncType == SyncType.CAMERA_UPLOADS) {
            return SyncType.SyncTypeConstants.MEDIA_FOLDER_ROOT_SERVER + "/" + SyncType.SyncTypeConstants.CAMERA_UPLOADS_FOLDER_SERVER;
        }
        if (syncType.isMediaType) {
            return SyncType.SyncTypeConstants.MEDIA_FOLDER_ROOT_SERVER + "/" + syncType.getShortCapitalizedName();
        }
        return syncType.getShortCapitalizedName();
    }

    public HttpPath addParam(BasicNameValuePair param) {
        params.add(param);
        return this;
    }

    /**
     * The URL without the query; new HttpPath(getPath()) gives the same URL.
     */
    public String getPath() {
        return path;
    }

    public URI constructURI() {
        StringBuilder sb = new StringBuilder(path);
        String separator = "?";
        for (BasicNameValuePair param : params) {
            sb.append(separator).append(encode(param.getName())).append("=").append(encode(param.getValue()));
            separator = "&";
        }
        return URI.create(sb.toString());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
