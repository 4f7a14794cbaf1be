package com.elnebex.android.client.filebrowser;

import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.SharedFolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.StringUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Navigation stack of folder entries. initPath puts the home path at index 0, and the last element
 * is the current folder.
 */
public class BrowserHistoryStack extends ArrayList<UploadListItem> {

    protected boolean saveLastPath;

    /**
     * Initializes a new path with home path of the current user
     * @param saveLastPath use true if you with to save the stack to SettingManager
     */
    public BrowserHistoryStack(boolean saveLastPath) {
        this.saveLastPath = saveLastPath;
        initPath();
    }

    /**
     * Initializes start path from the startUrl parameter
     * @param startUrl path to go to initially
     * @param saveLastPath use true if you with to save the stack to SettingManager
     */
    public BrowserHistoryStack(String startUrl, boolean saveLastPath) {
        this.saveLastPath = saveLastPath;
        // initPath must run first so that a top entry exists when initFromInputPath strips the
        // current URL.
        initPath();
        initFromInputPath(startUrl);
    }

    public void initFromInputPath(String startUrl) {
        if (startUrl != null && !StringUtil.isEmpty(startUrl)) {
            String currentUrl = getCurrentFolderUrl();
            // The current URL is removed literally, with Pattern.quote, and each non-empty
            // remaining segment is pushed. With home "/user", the input "/user/Photos/2020" pushes
            // "/user/Photos" and then "/user/Photos/2020".
            String[] splitted = startUrl.replaceFirst(Pattern.quote(currentUrl), "").split("/");
            for (String s : splitted) {
                if (!StringUtil.isEmpty(s)) {
                    appendFolderToStack(s);
                }
            }
        }
    }

    public String getInitPath() {
        String username = SettingManager.getInstance().getUsername();
        return "/" + username;
    }

    /**
     * Adds the home path to the stack.
     */
    public void initPath() {
        addUrl(getInitPath());
        if (saveLastPath) {
            SettingManager.getInstance().setLatestBrowsePath(getCurrentFolderUrl());
        }
    }

    public void resetPath() {
        clear();
        initPath();
    }

    private void addUrl(String url) {
        // The URL is split on '?': the path becomes url and the following part becomes
        // urlParameters.
        if (url.contains("?")) {
            String[] splOnQ = url.split("\\?");
            add(new FolderInfo(splOnQ[0], splOnQ[1]));
        } else {
            add(new FolderInfo(url));
        }
    }

    /**
     * Appends a new folder to the stack
     * 
     * @param newFolderPath
     * @return complete new url path
     */
    public String appendFolderToStack(String newFolderPath) {
        // Built from the bare path of the top entry, so its query parameters are not carried into
        // the child URL.
        String newUrl = getForwardOneUrl(newFolderPath);
        addUrl(newUrl);
        if (saveLastPath) {
            SettingManager.getInstance().setLatestBrowsePath(newUrl);
        }
        return newUrl;
    }

    /**
     * Appends a new folder to the stack
     * 
     * @param newFolderPath
     * @return complete new url path
     */
    public String appendFolderToStack(String newFolderPath, boolean saveLastPath) {
        String newUrl = getForwardOneUrl(newFolderPath);
        addUrl(newUrl);
        if (saveLastPath) {
            SettingManager.getInstance().setLatestBrowsePath(newUrl);
        }
        return newUrl;
    }

    /**
     * Checks if {@code UploadListItem} is a virtual folder
     * @param item
     * @return true if virtual folder
     */
    public boolean isVirtualPath(UploadListItem item) {
        return item instanceof DeviceInfo && ((DeviceInfo) item).typeOfDevice.isVirtual;
    }

    public String goForwardOnePath(UploadListItem selectedItem) {
        if (isVirtualPath(selectedItem)) {
            return appendFolderToStack("Jotta/" + selectedItem.realPath);
        } else if (selectedItem instanceof SharedFolderInfo) {
            SharedFolderInfo sharedFolderInfo = (SharedFolderInfo) selectedItem;
            JottaLog.w("WOP WOP>" + sharedFolderInfo);
            // Shared folders with a real path are addressed by uuid, and the others by title.
            if(sharedFolderInfo.sharedFolderRealPath != null){
                return appendFolderToStack(sharedFolderInfo.uuid);
            }else {
                return appendFolderToStack(sharedFolderInfo.title);
            }
        } else {
            return appendFolderToStack(selectedItem.title);
        }

    }

    /**
     * Returns the folderpath  on top of the stack with the newFolderPath as a child.
     * 
     * @param newFolderPath child of the top stack path. Should not contain '/' at the start.
     * @return new complete folder path
     */
    public String getForwardOneUrl(String newFolderPath) {
        // For example, top "/user/Photos?sort=x" plus "2020" gives "/user/Photos/2020".
        return getCurrentFolderUrl(true) + "/" + newFolderPath;
    }

    /**
     * Goes back one step in the stack, if possible
     */
    public void goBackOne() {
        // The home entry is never removed here. At home this call does nothing.
        if (size() > 1) {
            String backOneUrl = get(size() - 2).url;
            // The bare "<home>/Jotta" level is never landed on when going back. Both the top entry
            // and that level are popped together.
            if (pathUrlIsVirtual(backOneUrl)) {
                remove(size() - 1);
                remove(size() - 1);
            } else {
                remove(size() - 1);
            }
            if (saveLastPath) {
                SettingManager.getInstance().setLatestBrowsePath(getCurrentFolderUrl());
            }
        }
    }

    /**
     * Checks if the stack contains only one element, our path home path.
     * @return true if the path is set to the home path
     */
    public boolean isAtHome() {
        return size() == 1;
    }

    /**
     * Compares the input parameter and the virtual path
     * @param path
     * @return true if the input parameter is the virtual path
     */
    public boolean pathUrlIsVirtual(String path) {
        String comp = getInitPath() + "/Jotta";
        comp = comp.toLowerCase();
        // Case is ignored, so "/User/JOTTA" matches home "/user".
        return path.toLowerCase().equalsIgnoreCase(comp);
    }

    /**
     * Returns the path URL where clicking the back button would take you
     * @return the parent path URL
     */
    public String getParentUrl() {
        String url;
        if (size() > 1) {
            url = get(size() - 2).url;
            // The parent of the virtual root is reported as home, matching goBackOne skipping that
            // level.
            if (url.equalsIgnoreCase(getInitPath() + "/Jotta")) {
                url = getInitPath();
            } else if (url.equalsIgnoreCase(getInitPath() + "/Jotta/Trash")) {
                // substring(5) leaves "?sort=deleted&max=50&web=true", so "/user/Jotta/Trash"
                // becomes "/user/Jotta/Trash?sort=deleted&max=50&web=true". Latest uses
                // substring(6) in the same way.
                url = url + "Trash?sort=deleted&max=50&web=true".substring(5);
            } else if (url.equalsIgnoreCase(getInitPath() + "/Jotta/Latest")) {
                url = url + "Latest?sort=updated&asc=false&first=0&max=25&web=true".substring(6);
            }
        } else {
            // At home the parent is the home path itself.
            url = get(0).url;
        }
        return url;
    }

    /**
     * Will return the current path on top of the stack
     */
    public String getCurrentFolderUrl() {
        return getCurrentFolderUrl(false);
    }

    /**
     * Returns the current folderpath on top of the stack.
     * 
     * @param isForward false to include the url parameters of the top folder, true for the bare path
     * @return complete folder path
     */
    public String getCurrentFolderUrl(boolean isForward) {
        // Only FolderInfo entries carry parameters. Other item types return their bare url either
        // way.
        if (!isForward) {
            UploadListItem f = get(size() - 1);
            if (f != null && f instanceof FolderInfo) {
                FolderInfo fi = (FolderInfo) f;
                if (fi.urlParameters != null) {
                    return fi.url + "?" + fi.urlParameters;
                }
            }
        }
        return get(size() - 1).url;
    }

    /**
     * Will try and get the forward url from the parameter item
     * @param selectedItem
     * @return When the item is a SharedFolderInfo and have sharedFolderRealPath set, appends the uuid to the current path.<br/>
     *         When the item is a SharedFolderInfo and have sharedFolderRealPath NOT set, appends the title to the current path.<br/>
     *         When the item is a isVirtualPath, appends "Jotta/" and the item's realPath to the current path.<br/>
     *         Otherwise appends the item's title to the current path and returns.
     */
    public String getForwardUrlFromItem(UploadListItem selectedItem) {
        // Same choice of child name as goForwardOnePath but without pushing, so both must be
        // changed together.
        String forwardOneUrl;
        if (isVirtualPath(selectedItem)) {
            forwardOneUrl = getForwardOneUrl("Jotta/" + selectedItem.realPath);
        } else if (selectedItem instanceof SharedFolderInfo) {
            SharedFolderInfo sharedFolderInfo = (SharedFolderInfo) selectedItem;
            JottaLog.w("WOP WOP getForwardUrlFromItem>" + sharedFolderInfo);
            if(sharedFolderInfo.sharedFolderRealPath != null){
                forwardOneUrl = getForwardOneUrl(sharedFolderInfo.uuid);
            }else {
                forwardOneUrl = getForwardOneUrl(sharedFolderInfo.title);
            }
        } else {
            forwardOneUrl = getForwardOneUrl(selectedItem.title);
        }
        return forwardOneUrl;
    }

    /**
     * Brings you as far back as possible
     */
    public void goHome() {
        // resetPath also stores the home path in settings when saveLastPath is set.
        if (!isAtHome()) {
            resetPath();
        }
    }

}
