package com.elnebex.android.client.main;

import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.setting.SettingManager;

/**
 * Server paths of the folders the drawer opens, in the "/<username>/..." form that
 * BetterGetFolderTask3 takes. The username is read on every call, so the paths follow a change of
 * account.
 */
public class ServerPath {

    public static String userHome() {
        return "/" + SettingManager.getInstance().getUsername();
    }

    public static String syncFolder() {
        return userHome() + "/" + Configuration.JOTTA_DEVICE + "/" + Configuration.SYNC_FOLDER;
    }

    public static String archive() {
        return userHome() + Configuration.JOTTA_ARCHIVE_PATH;
    }

    public static String sharedFolders() {
        return userHome() + "/" + Configuration.JOTTA_DEVICE + "/" + Configuration.SHARED_FOLDERS;
    }

    /**
     * Keeps the "Jotta/Trash?" query of Configuration.TRASH, which the folder task splits off and
     * uses to mark the items as trashed.
     */
    public static String trash() {
        return userHome() + "/" + Configuration.JOTTA_DEVICE + "/" + Configuration.TRASH;
    }
}
