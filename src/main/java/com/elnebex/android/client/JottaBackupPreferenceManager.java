/*
 * Stores per-type backup switches (SMS, MMS, contacts, images, audio, video) as booleans in the
 * app's default shared preferences, reached through one lazily created instance. Keys are the
 * string form of a SyncAction joined to a fixed suffix, and every missing key reads as false. The
 * static helpers map a SyncType onto the BACKUP action's getter or setter. enableAutoStore and
 * disableAutoStore write the switch on a background task, then on the UI thread either notify the
 * sync queue or stop current uploads for that type. The application context must be set before the
 * first call to instance(), since the preferences are fetched when the instance is built.
 */
package com.elnebex.android.client;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;

import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.filebrowser.SdkUtils;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.UploadQueueProducerService;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import java.util.concurrent.TimeUnit;

/**
 * Central way to access preferences for where to store synced content
 * Any SyncType except UPLOAD
 *
 */
public class JottaBackupPreferenceManager {

    /**
     * Suffixes only: the full key is the action's string form followed by one of these, so each
     * SyncAction keeps its own switch for the same content type.
     */
    private static final String AUTO_STORE_SMS = "AUTO_STORE_SMS";
    private static final String AUTO_STORE_MMS = "AUTO_STORE_MMS";
    private static final String AUTO_STORE_CONTACTS = "AUTO_STORE_CONTACTS";
    private static final String AUTO_STORE_IMAGES = "AUTO_STORE_IMAGES";
    private static final String AUTO_STORE_AUDIO = "AUTO_STORE_AUDIO";
    private static final String AUTO_STORE_VIDEO = "AUTO_STORE_VIDEO";

    /**
     * Every type starts switched off until a setter writes true.
     */
    private static final boolean DEFAULT_AUTOSTORE_SMS = false;
    private static final boolean DEFAULT_AUTOSTORE_MMS = false;
    private static final boolean DEFAULT_AUTOSTORE_CONTACTS = false;
    private static final boolean DEFAULT_AUTOSTORE_IMAGES = false;
    private static final boolean DEFAULT_AUTOSTORE_AUDIO = false;
    private static final boolean DEFAULT_AUTOSTORE_VIDEO = false;

    private static JottaBackupPreferenceManager instance = null;
    /**
     * Read once, when the single instance is built; MyApplicationAbstract.getAppContext() must
     * already return a context by then.
     */
    private SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(MyApplicationAbstract.getAppContext());

    public static JottaBackupPreferenceManager instance() {
        if (instance == null) {
            instance = new JottaBackupPreferenceManager();
        }
        return instance;
    }

    private JottaBackupPreferenceManager() {
    }

    public boolean getAutoStoreSms(SyncAction action) {
        // For action BACKUP the key is BACKUP's toString() followed by AUTO_STORE_SMS; if nothing
        // was stored under it, false comes back.
        return prefs.getBoolean(action + AUTO_STORE_SMS, DEFAULT_AUTOSTORE_SMS);
    }

    public void setAutoStoreSms(SyncAction action, boolean doStore) {
        Editor editor = prefs.edit();
        editor.putBoolean(action + AUTO_STORE_SMS, doStore);
        saveEditorValues(editor);

    }

    public boolean getAutoStoreMms(SyncAction action) {
        return prefs.getBoolean(action + AUTO_STORE_MMS, DEFAULT_AUTOSTORE_MMS);
    }

    public void setAutoStoreMms(SyncAction action, boolean doStore) {
        Editor editor = prefs.edit();
        editor.putBoolean(action + AUTO_STORE_MMS, doStore);
        saveEditorValues(editor);

    }

    public boolean getAutoStoreContacts(SyncAction action) {
        return prefs.getBoolean(action + AUTO_STORE_CONTACTS, DEFAULT_AUTOSTORE_CONTACTS);
    }

    public void setAutoStoreContacts(SyncAction action, boolean doStore) {
        Editor editor = prefs.edit();
        editor.putBoolean(action + AUTO_STORE_CONTACTS, doStore);
        saveEditorValues(editor);

    }

    public boolean getAutoStoreImages(SyncAction action) {
        return prefs.getBoolean(action + AUTO_STORE_IMAGES, DEFAULT_AUTOSTORE_IMAGES);
    }

    public void setAutoStoreImages(SyncAction action, boolean doStore) {
        Editor editor = prefs.edit();
        editor.putBoolean(action + AUTO_STORE_IMAGES, doStore);
        saveEditorValues(editor);

    }

    public boolean getAutoStoreAudio(SyncAction action) {
        return prefs.getBoolean(action + AUTO_STORE_AUDIO, DEFAULT_AUTOSTORE_AUDIO);
    }

    public void setAutoStoreAudio(SyncAction action, boolean doStore) {
        Editor editor = prefs.edit();
        editor.putBoolean(action + AUTO_STORE_AUDIO, doStore);
        saveEditorValues(editor);
    }

    public boolean getAutoStoreVideo(SyncAction action) {
        return prefs.getBoolean(action + AUTO_STORE_VIDEO, DEFAULT_AUTOSTORE_VIDEO);
    }

    public void setAutoStoreVideo(SyncAction action, boolean doStore) {
        Editor editor = prefs.edit();
        editor.putBoolean(action + AUTO_STORE_VIDEO, doStore);
        saveEditorValues(editor);

    }

    /**
     * The setters all persist through here, so a written value is visible to later reads from the
     * same preferences object straight away, even when the write to disk is still pending.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void saveEditorValues(Editor edtor) {
        // apply() writes to disk in the background and returns at once; older platforms fall back
        // to the blocking commit().
        if (SdkUtils.hasGingerbread()) {
            edtor.apply(); /*NOPMD alwaysCommit*/
        } else { /*NOPMD ifStmtsMustUseBraces*/
            edtor.commit(); /*NOPMD alwaysCommit*/
        }
    }

    /**
     * Needs a Context that can show a dialog, because the wifi-only warning below is built on it
     * rather than on the application context.
     */
    public static void enableAutoStore(final SyncType syncType, final Context context) {

        JottaAsyncTask<Void, Void, Void> performAction =
                new JottaAsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        try {
                            // The switch is written off the UI thread; the half-second sleep gives
                            // the preference change time to settle before onPostExecute notifies
                            // listeners.
                            setAutoStore(syncType, true);
                            // Sleeping to let prefs be updated
                            TimeUnit.MILLISECONDS.sleep(500);
                        } catch (InterruptedException e1) {
                            JottaLog.ex(e1);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        //Always execute this to get status going
                        SyncQueueNotifierService.notifyDataTypeChanged(syncType);
                        // The warning appears only when uploads are blocked now, the user allows
                        // wifi-only uploads, and it has not been shown before; after it is shown
                        // the flag below stops it from appearing again.
                        if (!NetworkStateReceiver.isUploadAllowed()
                            && NetworkStateReceiver.onlyWifiUploadIsAllowed()
                                && !SettingManager
                                  .getInstance()
                                  .hasShownNo3GSyncDialog()) {
                            final AlertDialog alertDialog =
                                    new AlertDialog.Builder(context)
                                    .create();
                            alertDialog.setTitle(StringUtil
                                    .getString(R.string.cant_sync_no_3g_only_wifi_title));

                            alertDialog.setMessage(StringUtil
                                    .getString(R.string.cant_sync_no_3g_only_wifi));

                            alertDialog.setButton(StringUtil
                                    .getString(R.string.ok_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            alertDialog.cancel();
                                        }
                                    });

                            alertDialog.setCancelable(true);
                            Utility.showDialogSafe(alertDialog);
                            // Set after the dialog is handed to showDialogSafe, so the warning is
                            // shown at most once per stored setting.
                            SettingManager.getInstance().setHasShownNo3GSyncDialog(true);
                        }
                    }
                };

        // A single null Void is passed so execute() gets one vararg element instead of a generic
        // array creation.
        @SuppressWarnings("unchecked")
        Void v = null;
        performAction.execute(v);

    }

    /**
     * Mirrors enableAutoStore but needs no Context, since no dialog is shown; after the switch is
     * cleared it removes and stops that type's current uploads.
     */
    public static void disableAutoStore(final SyncType syncType) {

        JottaAsyncTask<Void, Void, Void> performAction =
                new JottaAsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        try {
                            setAutoStore(syncType, false);
                            // Sleeping to let prefs be updated
                            TimeUnit.MILLISECONDS.sleep(500);
                        } catch (InterruptedException e1) {
                            JottaLog.ex(e1);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        //Always execute this to get status going
                        UploadQueueProducerService.removeAndStopCurrentUploads(syncType);
                    }
                };

        @SuppressWarnings("unchecked")
        Void v = null;
        performAction.execute(v);
    }

    /**
     * Only six types are mapped, all under SyncAction.BACKUP; any other type, such as UPLOADS,
     * falls through and nothing is written.
     */
    public static void setAutoStore(SyncType sType, boolean doSync) {
        if (sType.equals(SyncType.SMS)) {
            instance().setAutoStoreSms(SyncAction.BACKUP, doSync);
        } else if (sType.equals(SyncType.MMS)) {
            instance().setAutoStoreMms(SyncAction.BACKUP, doSync);
        } else if (sType.equals(SyncType.CONTACTS)) {
            instance().setAutoStoreContacts(SyncAction.BACKUP, doSync);
        } else if (sType.equals(SyncType.IMAGE)) {
            instance().setAutoStoreImages(SyncAction.BACKUP, doSync);
        } else if (sType.equals(SyncType.AUDIO)) {
            instance().setAutoStoreAudio(SyncAction.BACKUP, doSync);
        } else if (sType.equals(SyncType.VIDEO)) {
            instance().setAutoStoreVideo(SyncAction.BACKUP, doSync);
        }

    }

    /**
     * Writes each of the six backup switches in turn; every setter call saves on its own rather
     * than in one batch.
     */
    public static void disableAllAutoStoreTypes() {
        setAutoStore(SyncType.AUDIO, false);
        setAutoStore(SyncType.VIDEO, false);
        setAutoStore(SyncType.IMAGE, false);
        setAutoStore(SyncType.MMS, false);
        setAutoStore(SyncType.SMS, false);
        setAutoStore(SyncType.CONTACTS, false);
    }

    /**
     * UPLOADS has no stored switch and always counts as enabled; any type outside the seven
     * handled here reads as false.
     */
    public static boolean isAutoStore(SyncType sType) {
        if (sType.equals(SyncType.SMS)) {
            return instance().getAutoStoreSms(SyncAction.BACKUP);
        } else if (sType.equals(SyncType.MMS)) {
            return instance().getAutoStoreMms(SyncAction.BACKUP);
        } else if (sType.equals(SyncType.CONTACTS)) {
            return instance().getAutoStoreContacts(SyncAction.BACKUP);
        } else if (sType.equals(SyncType.IMAGE)) {
            return instance().getAutoStoreImages(SyncAction.BACKUP);
        } else if (sType.equals(SyncType.AUDIO)) {
            return instance().getAutoStoreAudio(SyncAction.BACKUP);
        } else if (sType.equals(SyncType.VIDEO)) {
            return instance().getAutoStoreVideo(SyncAction.BACKUP);

        } else if (sType.equals(SyncType.UPLOADS)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns at the first enabled type in ALL_SELECTABLE; if that list includes UPLOADS this is
     * always true, because isAutoStore reports UPLOADS as enabled.
     */
    public static boolean hasAnySyncEnabled() {
        for (SyncType sType : SyncType.ALL_SELECTABLE) {
            if (isAutoStore(sType)) {
                return true;
            }
        }
        return false;
    }
}
