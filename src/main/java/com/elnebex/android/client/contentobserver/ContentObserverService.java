/*
 * Keeps one content observer per backed-up data type, and one connectivity receiver, for as long
 * as the service lives. onCreate registers them all. onDestroy unregisters every observer held in
 * the observers list, then the receiver, so that list is what makes cleanup possible. The
 * automatic-backup check happens at change time, so a type whose setting is turned on later needs
 * no new registration.
 */
package com.elnebex.android.client.contentobserver;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.BackupConstants;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.SyncType;

import java.util.ArrayList;
import java.util.List;

/**
 * Started with the application. Watches the providers of the backed up content and tells
 * SyncQueueNotifierService when a type with automatic backup on has changed. It also registers
 * NetworkStateReceiver for connectivity changes while it runs, as newer Android versions no longer
 * deliver them to the manifest receiver.
 */
public class ContentObserverService extends Service {

    private final NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();

    private final List<ContentObserver> observers = new ArrayList<ContentObserver>();

    private class DataTypeObserver extends ContentObserver {

        private final SyncType syncType;

        DataTypeObserver(SyncType syncType) {
            // A null Handler means onChange is called directly on the thread that delivers the
            // notification, not posted to the main looper.
            super(null);
            this.syncType = syncType;
        }

        @Override
        public void onChange(boolean selfChange) {
            JottaLog.d("Content changed: " + syncType);
            // The setting is read on each change, so turning automatic backup on or off takes
            // effect without re-registering.
            if (JottaBackupPreferenceManager.isAutoStore(syncType)) {
                SyncQueueNotifierService.notifyDataTypeChanged(syncType);
            }
        }
    }

    /**
     * Descendants too, since the providers notify the uri of the changed row.
     */
    private void observe(Uri uri, SyncType syncType) {
        ContentObserver observer = new DataTypeObserver(syncType);
        getContentResolver().registerContentObserver(uri, true, observer);
        // Kept so onDestroy can unregister each one.
        observers.add(observer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        observe(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, SyncType.IMAGE);
        observe(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, SyncType.VIDEO);
        observe(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SyncType.AUDIO);
        observe(ContactsContract.RawContacts.CONTENT_URI, SyncType.CONTACTS);
        observe(BackupConstants.SMS_CONTENT_URI, SyncType.SMS);
        observe(BackupConstants.MMS_CONTENT_URI, SyncType.MMS);

        // Registered on the application context, so onDestroy must unregister from that same
        // context.
        MyApplicationAbstract.getAppContext().registerReceiver(networkStateReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // registers everything again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        for (ContentObserver observer : observers) {
            getContentResolver().unregisterContentObserver(observer);
        }
        observers.clear();
        MyApplicationAbstract.getAppContext().unregisterReceiver(networkStateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses any bind.
        return null;
    }
}
