package com.elnebex.android.client.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.setting.SettingManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part for the backup tests: the device's content providers (MediaStore, contacts,
 * SMS, MMS) as one small SQLite-backed provider, one table per uri path; starting the services the
 * app asked for, as the system would; and the way to the backup screen with its rows (contacts
 * first, then photos).
 */
public class DeviceContent extends ContentProvider {

    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    private static DeviceContent provider;

    public static void install() {
        if (provider == null) {
            provider = new DeviceContent();
            for (String authority : new String[]{"media", ContactsContract.AUTHORITY, "sms", "mms"}) {
                ShadowContentResolver.registerProviderInternal(authority, provider);
            }
        }
    }

    /** A file on the device's external storage. */
    public static File file(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A photo: a real file and its MediaStore row. */
    public static void photo(int id, String name, byte[] bytes) throws Exception {
        File file = file(name, bytes);
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("_data", file.getAbsolutePath());
        v.put("date_modified", 1490000000L);
        v.put("date_added", 1490000000L);
        v.put("_size", bytes.length);
        resolverInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** A raw contact with one phone number. */
    public static void contact(int id, String name, String number) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("display_name", name);
        v.put("account_type", "com.google");
        v.put("account_name", "me@example.com");
        v.put("deleted", 0);
        resolverInsert(ContactsContract.RawContacts.CONTENT_URI, v);
        v = new ContentValues();
        v.put("raw_contact_id", id);
        v.put("data1", number);
        v.put("data2", 2);
        v.putNull("data3");
        resolverInsert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    private static void resolverInsert(Uri uri, ContentValues v) {
        install();
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v);
    }

    private static final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

    /**
     * Does what the system does with the app's services: destroys those that stopped themselves,
     * and starts each one the app asked for (created first when it is not running).
     */
    public static void runServices() throws Exception {
        for (Iterator<ServiceController<? extends Service>> it = services.iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                it.remove();
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<? extends Service> running = null;
            for (ServiceController<? extends Service> service : services) {
                if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    running = service;
                }
            }
            if (running == null) {
                running = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                services.add(running);
            }
            running.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Runs the main looper and, as the system would, the services the app asks for, until the condition holds. */
    public static void runServicesUntil(Callable<Boolean> condition) throws Exception {
        TestHost.idleUntil(() -> {
            runServices();
            return condition.call();
        });
    }

    public static final int CONTACTS_ROW = 0;
    public static final int PHOTOS_ROW = 1;

    /**
     * On Wi-Fi, with testuser's login stored, from the launcher, drawer → Backup: the screen once
     * its device and mount points are made and its six rows counted.
     */
    public static SyncronizeActivity openBackupScreen() throws Exception {
        install();
        TestHost.loggedIn("testuser", "test1234");
        Activity main = TestHost.follow(TestHost.launch());
        runServices();
        SyncronizeActivity screen = (SyncronizeActivity) TestHost.drawer(main, R.id.backup);
        TestHost.idleUntil(() -> SettingManager.getInstance().isCurrentDeviceInited() && list(screen).getAdapter().getCount() == 6);
        return screen;
    }

    /**
     * Switches photos on, the device holding beach.jpg, after the server changed (the account is
     * full or locked, the password changed on the web): waits until the backup screen closes, then
     * checks that automatic photo backup is off and the photo never reached the server.
     */
    public static void photoBackupStops(SyncronizeActivity screen) throws Exception {
        toggle(screen, PHOTOS_ROW);
        runServicesUntil(screen::isFinishing);
        assertFalse(JottaBackupPreferenceManager.isAutoStore(SyncType.IMAGE));
        assertNull(TestHost.stub().fileBytes("testuser", "/robolectric/Media/Image/beach.jpg"));
    }

    /** The row, laid out as on the screen. */
    public static View row(SyncronizeActivity screen, int row) {
        ListView list = list(screen);
        TestHost.layout(list, 720, 1280);
        return list.getChildAt(row);
    }

    public static String status(SyncronizeActivity screen, int row) {
        return ((TextView) row(screen, row).findViewById(R.id.sync_row_live_status_widget)).getText().toString();
    }

    public static void toggle(SyncronizeActivity screen, int row) {
        row(screen, row).findViewById(R.id.presync_checkbox).performClick();
    }

    private static ListView list(SyncronizeActivity screen) {
        return (ListView) screen.findViewById(R.id.presync_options_list);
    }

    /** The app's notification with this id (1: progress and warnings, 2: done), or null. */
    public static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    public static String notificationTitle(int id) {
        Notification n = notification(id);
        return n == null ? null : "" + n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    private static String table(Uri uri) {
        return (uri.getAuthority() + uri.getPath()).replaceAll("[^A-Za-z0-9]", "_");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            return db.query(table(uri), projection, selection, args, null, null, order);
        } catch (Exception e) {
            // nothing of this kind on the device
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        StringBuilder columns = new StringBuilder();
        for (String key : values.keySet()) {
            columns.append(columns.length() == 0 ? "" : ",").append(key)
                    .append(values.get(key) instanceof Number ? " INTEGER" : " TEXT");
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table(uri) + " (" + columns + ")");
        long id = db.insert(table(uri), null, values);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, "" + id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
