/*
 * Keeps static state for the app's sync-related status bar notices, posting only while the user's
 * show-notification setting is on. NOTIFICATION_ID carries the ongoing sync notice, upload
 * progress and warnings, and NOTIFICATION_DONE carries the completion notice. setSyncNotification
 * posts an ongoing notice when the sync type changes, and for uploads it registers a receiver that
 * rewrites that notice with percent progress from broadcasts. cancelNotification unregisters the
 * receiver, resets the current type and clears every notice. The file shares currentSyncingType
 * and currentUploadingNotification across calls, and reads and writes static timing and type
 * fields on SyncronizeService2.
 */
package com.elnebex.android.client.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v7.app.NotificationCompat;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.restore.RestoreActivity;
import com.elnebex.android.client.restore.RestoreDeviceListActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.sync.SyncronizeActivity;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.utility.LoginManager;
import com.elnebex.android.client.utility.StringUtil;

public class SyncNotificationManager {

    private static final int NOTIFICATION_ID = 1;
    private static final int NOTIFICATION_DONE = NOTIFICATION_ID + 1;
    /**
     * Resolved once from the application context when the class loads, so that context must
     * already be available the first time any method here runs.
     */
    private static final NotificationManager nManager = (NotificationManager) MyApplicationAbstract.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Used to ignore repeat calls for a type that is already shown; cancelNotification resets it
     * to UNKNOWN so that the next setSyncNotification call posts again.
     */
    private static SyncType currentSyncingType = SyncType.UNKNOWN;
    private static Notification currentUploadingNotification;

    public static void setSyncNotification(SyncType type, AbstractFileItemInfo syncingItem) {
        // Both the setting and a change of type are required. A second UPLOADS call in a row does
        // nothing, so the text keeps the filename from the first call until progress broadcasts
        // replace it. While the setting is off, currentSyncingType is not updated at all.
        if (SettingManager.getInstance().showNotification() && type != currentSyncingType) {
            currentSyncingType = type;
            nManager.cancel(NOTIFICATION_ID);
            nManager.cancel(NOTIFICATION_DONE);
            if (SyncType.UPLOADS.equals(type)) {
                // Stores the upload start as elapsed realtime in the service's shared field;
                // notifySynchingDone later sets that field to 1 after an upload sync.
                SyncronizeService2._lastSingleFileUpload = SystemClock.elapsedRealtime();
                try {
                    // Unregistering first keeps the receiver from being registered twice. Android
                    // throws IllegalArgumentException when it was not registered, and that is
                    // caught and only logged.
                    MyApplicationAbstract.getAppContext().unregisterReceiver(onByteUploadedBroadcastReceiver);
                } catch (Exception e) {
                    JottaLog.ex(e);
                }
                try {
                    // Only broadcasts with this action from senders holding the app's broadcast
                    // permission reach the progress receiver.
                    MyApplicationAbstract.getAppContext().registerReceiver(onByteUploadedBroadcastReceiver, new IntentFilter("DATA_UPLOADED_SIGNAL"), MyApplicationAbstract.APP_BROADCAST_PERMISSION, null);
                } catch (Exception e) {
                    JottaLog.ex(e);
                }
                String currentUploadingFilename = type.getLocalizedName();
                // With an item, the name is the text after the last "/", so "/sdcard/DCIM/a.jpg"
                // gives "a.jpg". A path with no slash gives lastIndexOf -1, so the whole path is
                // kept. Without an item, the localized type name is used.
                if (syncingItem != null) {
                    currentUploadingFilename = syncingItem.localPath.substring(syncingItem.localPath.lastIndexOf("/") + 1);
                }

                Intent intent = new Intent(MyApplicationAbstract.getAppContext(), MainActivity.class);
                // Tapping opens MainActivity with a file browser start-path extra.
                intent.putExtra("FILE_BROWSER_START_PATH", "Jotta/Latest?sort=updated&asc=false&first=0&max=25&web=true");
                PendingIntent contentIntent = PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification n = createNotifcation(R.string.synching_started_title, StringUtil.getString(R.string.uploading_file_notification) + " " + currentUploadingFilename, R.drawable.status_up, contentIntent);

                // Flags are assigned rather than OR'd, which replaces any flags the builder set
                // and makes the notice ongoing so it cannot be swiped away.
                n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
                nManager.notify(NOTIFICATION_ID, n);
                // Holds the latest upload notice; the receiver overwrites it on each progress
                // broadcast.
                currentUploadingNotification = n;
            } else {
                // Non-upload sync types open SyncronizeActivity when tapped.
                Intent intent = new Intent(MyApplicationAbstract.getAppContext(), SyncronizeActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification n = createNotifcation(R.string.app_name, StringUtil.getString(R.string.syncing_notification) + " " + type.getLocalizedName(), R.drawable.status_up, contentIntent);
                n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
                nManager.notify(NOTIFICATION_ID, n);
            }
        }
    }

    /**
     * Expects messages of the form "path;uploaded;total". It returns silently on a null message,
     * fewer than three parts, non-numeric counts, a total of zero or less, or a negative uploaded
     * count. For "/x/a.jpg;512;2048" the filename becomes "a.jpg" and progress is (100*512)/2048 =
     * 25, so the text reads "25% of a.jpg".
     */
    private static final BroadcastReceiver onByteUploadedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("DATA_UPLOADED_SIGNAL".equals(intent.getAction())) {
                String txt = intent.getStringExtra("DATA_UPLOADED_SIGNAL_MSG");

                JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------->" + txt);
                if (txt == null) {
                    return;
                }
                String[] tab = txt.split(";");
                if (tab.length < 3) {
                    return;
                }
                String filename = tab[0];
                long uploaded;
                long total;
                try {
                    uploaded = Long.parseLong(tab[1].trim());
                    total = Long.parseLong(tab[2].trim());
                } catch (NumberFormatException e) {
                    JottaLog.ex(e);
                    return;
                }
                if (total <= 0 || uploaded < 0) {
                    return;
                }
                filename = filename.substring(filename.lastIndexOf("/") + 1);

                JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------filename->" + filename);
                JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------uploadedBytes->" + uploaded);
                JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------totalBytes->" + total);

                if (SettingManager.getInstance().showNotification()) {
                    // Multiplying before dividing in long arithmetic keeps integer precision;
                    // uploaded greater than total gives a value above 100.
                    int progress = (int) ((100 * uploaded) / total);
                    JottaLog.eee("onByteUploadedBroadcastReceiver Msg----------------progress->" + progress);
                    Intent activityIntent = new Intent(MyApplicationAbstract.getAppContext(), MainActivity.class);
                    activityIntent.putExtra("FILE_BROWSER_START_PATH", "Jotta/Latest?sort=updated&asc=false&first=0&max=25&web=true");
                    // A new notice is built for each broadcast and posted under the same id, so it
                    // replaces the previous one in place.
                    currentUploadingNotification = createNotifcation(R.string.uploading_file_notification, String.format("%d%% of %s", progress, filename), R.drawable.status_up,
                            PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    // Ongoing, as the notice it replaces, so the running upload can't be swiped away.
                    currentUploadingNotification.flags |= Notification.FLAG_ONGOING_EVENT;
                    nManager.notify(NOTIFICATION_ID, currentUploadingNotification);
                }
            }
        }
    };

    /**
     * Builds the restore notice but does not post it; it returns null when the setting is off, so
     * callers must handle null. Both ids are cleared first, and the result carries the
     * foreground-service flag.
     */
    public static Notification getRestoreNotification(SyncType type) {
        Notification n = null;
        if (SettingManager.getInstance().showNotification()) {
            nManager.cancel(NOTIFICATION_ID);
            nManager.cancel(NOTIFICATION_DONE);
            Intent intent = new Intent(MyApplicationAbstract.getAppContext(), RestoreDeviceListActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            n = createNotifcation(R.string.app_name, StringUtil.getString(R.string.restoring_notification) + " " + type.getLocalizedName(), R.drawable.status_down, contentIntent);
            n.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        }
        return n;
    }

    /**
     * cancelNotification runs first even when the setting is off, so the receiver is dropped and
     * the type reset in every case. A restore opens RestoreActivity. Other actions open
     * MainActivity with the start path if the service's last sync type was UPLOADS, and
     * SyncronizeActivity otherwise.
     */
    public static void notifySynchingDone(SyncAction action) {
        cancelNotification();
        if (SettingManager.getInstance().showNotification()) {
            Intent intent;
            final Notification n;
            if (action.equals(SyncAction.RESTORE)) {
                intent = new Intent(MyApplicationAbstract.getAppContext(), RestoreActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("SYNC_ACTION", action);
                // Using the current time as the action makes each intent differ by intent
                // equality, so together with FLAG_CANCEL_CURRENT an older pending intent is not
                // reused.
                intent.setAction(Long.toString(System.currentTimeMillis()));
                n = createNotifcation(R.string.synching_complete_title, R.string.synching_complete_text, R.drawable.status_ok,
                        PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
                n.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
            } else {
                SyncType lastSyncTypePerformed = SyncronizeService2._lastSyncTypePerformed;
                JottaLog.eee("lastSyncTypePerformed------------------>" + lastSyncTypePerformed);

                if (lastSyncTypePerformed != null && lastSyncTypePerformed.equals(SyncType.UPLOADS)) {
                    // Resets the service's upload timestamp field to 1 once an upload sync
                    // completes.
                    SyncronizeService2._lastSingleFileUpload = 1;
                    intent = new Intent(MyApplicationAbstract.getAppContext(), MainActivity.class);
                    intent.putExtra("SYNC_ACTION", action);
                    intent.putExtra("FILE_BROWSER_START_PATH", "Jotta/Latest?sort=updated&asc=false&first=0&max=25&web=true");
                } else {
                    intent = new Intent(MyApplicationAbstract.getAppContext(), SyncronizeActivity.class);
                    intent.putExtra("SYNC_ACTION", action);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("SYNC_ACTION", action);
                intent.setAction(Long.toString(System.currentTimeMillis()));
                n = createNotifcation(R.string.synching_complete_title, R.string.synching_complete_text, R.drawable.status_ok,
                        PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), PendingIntent.FLAG_CANCEL_CURRENT, intent, PendingIntent.FLAG_CANCEL_CURRENT));
                n.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
            }
            nManager.cancel(NOTIFICATION_ID);
            // Completion goes under the separate DONE id and cancels itself when tapped.
            nManager.notify(NOTIFICATION_DONE, n);
        }
    }


    /**
     * Clears both ids and the upload receiver, then posts an auto-cancelling warning under the
     * main id that opens MainActivity when tapped.
     */
    public static void notifyNoMoreSpace() {
        nManager.cancel(NOTIFICATION_ID);
        nManager.cancel(NOTIFICATION_DONE);
        cancelNotification();
        if (SettingManager.getInstance().showNotification()) {
            Intent intent = new Intent(MyApplicationAbstract.getAppContext(), MainActivity.class);
            final Notification n = createNotifcation(R.string.account_insufficient_storage_title, R.string.account_insufficient_storage_text, R.drawable.status_warn,
                    PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            nManager.notify(NOTIFICATION_ID, n);
        }
    }

    /**
     * Notify the user that the authentication failed.
     */
    public static void notifyAuthError() {
        JottaLog.e("notifyAuthError()!!!");
        nManager.cancel(NOTIFICATION_ID);
        nManager.cancel(NOTIFICATION_DONE);
        cancelNotification();
        if (SettingManager.getInstance().showNotification()) {
            // The tap target is the login intent from LoginManager, so tapping leads the user to
            // sign in again.
            final Intent intent = LoginManager.getLoginIntent();
            final Notification n = createNotifcation(R.string.account_auth_error_title, R.string.account_auth_error_text, R.drawable.status_warn,
                    PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

            n.flags |= Notification.FLAG_AUTO_CANCEL;
            nManager.notify(NOTIFICATION_ID, n);
        }
    }

    public static void notifyAccountLocked() {
        nManager.cancel(NOTIFICATION_ID);
        nManager.cancel(NOTIFICATION_DONE);
        cancelNotification();
        if (SettingManager.getInstance().showNotification()) {
            final Intent intent = new Intent(MyApplicationAbstract.getAppContext(), MainActivity.class);
            final Notification n = createNotifcation(R.string.account_locked_title, R.string.account_locked_text, R.drawable.status_warn,
                    PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

            n.flags |= Notification.FLAG_AUTO_CANCEL;
            nManager.notify(NOTIFICATION_ID, n);
        }
    }

    public static void notifySynchingAborted(boolean isRestore) {
        // The whole method is skipped while NetworkStateReceiver.hasNoMoreStorage is set, so a
        // no-space warning from notifyNoMoreSpace is not replaced by an aborted notice.
        if (!NetworkStateReceiver.hasNoMoreStorage) {
            nManager.cancel(NOTIFICATION_ID);
            nManager.cancel(NOTIFICATION_DONE);
            if (SettingManager.getInstance().showNotification()) {
                cancelNotification();
                // A restore abort opens MainActivity when tapped, and any other abort opens
                // SyncronizeActivity.
                final Intent intent = new Intent(MyApplicationAbstract.getAppContext(), isRestore ? MainActivity.class : SyncronizeActivity.class);
                final Notification n = createNotifcation(R.string.synching_aborted_title, R.string.synching_aborted_text, R.drawable.status_warn,
                        PendingIntent.getActivity(MyApplicationAbstract.getAppContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

                n.flags |= Notification.FLAG_AUTO_CANCEL;
                nManager.notify(NOTIFICATION_ID, n);
            }
        }
    }

    /**
     * Unregistering throws when the receiver is not registered, which is caught and logged.
     * cancelAll removes both ids and any other notice this app has posted, and resetting the type
     * lets the next setSyncNotification post again.
     */
    public static void cancelNotification() {
        JottaLog.e("cancelNotification()!!!");
        try {
            MyApplicationAbstract.getAppContext().unregisterReceiver(onByteUploadedBroadcastReceiver);
        } catch (Exception e) {
            JottaLog.ex(e);
        }
        currentSyncingType = SyncType.UNKNOWN;
        nManager.cancelAll();
    }

    private static Notification createNotifcation(int titleId, int descriptionId, int iconId, PendingIntent contentIntent) {
        return createNotifcation(titleId, StringUtil.getString(descriptionId), iconId, contentIntent);
    }

    /**
     * Every notice is built the same way, with its title, text, small icon, tap intent and a
     * timestamp of now, before the caller sets its flags.
     */
    private static Notification createNotifcation(int titleId, String description, int iconId, PendingIntent contentIntent) {

        return new NotificationCompat.Builder(MyApplicationAbstract.getAppContext())
                .setContentTitle(StringUtil.getString(titleId))
                .setContentText(description)
                .setSmallIcon(iconId)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .build();
    }
}
