package com.elnebex.android.client.data;

/**
 * A folder or mount point. url is its path "/<user>/...", urlParameters the query the listing is
 * asked with (for example the sort order of Latest), or null.
 */
public class FolderInfo extends UploadListItem {

    public String urlParameters;

    public FolderInfo(String url) {
        this.url = url;
        this.type = ItemType.FOLDER;
    }

    public FolderInfo(String url, String urlParameters) {
        this(url);
        this.urlParameters = urlParameters;
    }
}
