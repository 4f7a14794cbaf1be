/*
 * Writes one SMS and one MMS (its address row and text part included) into the device's providers,
 * then snapshots each row without its ids. It turns both types on in the backup screen and checks
 * the JSON files on the server. It then swaps in empty providers, restores both types through the
 * restore screen after taking the default SMS role, and compares the providers' rows with the
 * snapshots.
 */
package com.elnebex.android.client.sync;

import static com.elnebex.android.client.sync.DeviceContent.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.restore.RestoreSteps;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * An SMS and an MMS with a text part go to the server from the backup screen, and come back into
 * their providers on a phone whose message boxes are empty, through the restore screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Row positions of the SMS and MMS types in the backup screen's list, used for toggling them
     * and reading their status.
     */
    private static final int SMS_ROW = 4;
    private static final int MMS_ROW = 5;

    @Test
    public void smsAndMmsAreBackedUpAndComeBack() throws Exception {
        StubServer stub = TestHost.stub();
        DeviceContent.install();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The SMS date is in milliseconds: with _id 3 it gives the name sms_1490000000000_3.json
        // checked below.
        resolver.insert(Uri.parse("content://sms/inbox"), values("_id", "3", "thread_id", "1", "address", "+4711111111",
                "body", "Hi there", "date", "1490000000000", "type", "1", "read", "1"));
        // The MMS date is in seconds: 1490000001 becomes 1490000001000 in
        // mms_1490000001000_5.json, joined with _id 5.
        resolver.insert(Uri.parse("content://mms/inbox"), values("_id", "5", "thread_id", "1", "date", "1490000001",
                "msg_box", "1", "sub", "Hello", "ct_t", "application/vnd.wap.multipart.related"));
        resolver.insert(Uri.parse("content://mms/5/addr"), values("_id", "1", "msg_id", "5", "address", "+4722222222",
                "type", "137", "charset", "106"));
        // A text/plain part with `_data` null, so the text sits in the row and there is no part
        // file.
        resolver.insert(Uri.parse("content://mms/part"), values("_id", "9", "mid", "5", "seq", "0", "ct", "text/plain",
                "text", "See you", "_data", null));
        // Snapshots taken before the backup are the expected result of the restore.
        String sms = rows("content://sms/inbox");
        String mms = rows("content://mms/inbox") + rows("content://mms/5/addr") + rows("content://mms/part");

        SyncronizeActivity screen = DeviceContent.openBackupScreen();
        DeviceContent.toggle(screen, SMS_ROW);
        DeviceContent.toggle(screen, MMS_ROW);
        // The services run again on each poll until both rows report their single item as backed
        // up.
        TestHost.idleUntil(() -> {
            DeviceContent.runServices();
            return "1 of 1 backed up".equals(status(screen, SMS_ROW)) && "1 of 1 backed up".equals(status(screen, MMS_ROW));
        });
        assertNotNull(stub.fileBytes("testuser", "/robolectric/Sms/sms_1490000000000_3.json"));
        assertNotNull(stub.fileBytes("testuser", "/robolectric/Mms/mms_1490000001000_5.json"));

        // a fresh phone: empty message boxes, no backup switched on
        JottaBackupPreferenceManager.disableAllAutoStoreTypes();
        // One empty provider serves both authorities, so the restore writes into boxes that hold
        // nothing.
        DeviceContent fresh = new DeviceContent();
        ShadowContentResolver.registerProviderInternal("sms", fresh);
        ShadowContentResolver.registerProviderInternal("mms", fresh);
        Activity restore = RestoreSteps.open("robolectric");
        tick(restore, SyncType.SMS);
        // the app asks to be the default SMS app, and the user agrees
        Intent ask = TestHost.nextStarted();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals(restore.getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(restore.getPackageName());
        // Runs after the default SMS package is set, because the restore must find the app holding
        // that role.
        RestoreSteps.restore(restore, SyncType.MMS);
        TestHost.idleUntil(() -> {
            DeviceContent.runServices();
            return restore.getString(R.string.restore_done_message).equals(TestHost.alertMessage());
        });

        assertEquals(sms, rows("content://sms"));
        // The restored MMS gets a new id, so its addr and part rows are read under that id and not
        // under 5.
        String id = firstId("content://mms");
        assertEquals(mms, rows("content://mms") + rows("content://mms/" + id + "/addr") + rows("content://mms/" + id + "/part"));
    }

    /**
     * Ticks the type's checkbox in the restore row, then idles once with a condition that is
     * already true.
     */
    private static void tick(Activity restore, SyncType type) throws Exception {
        RestoreSteps.row(restore, type).findViewById(R.id.restore_row_checkbox).performClick();
        TestHost.idleUntil(() -> true);
    }

    /**
     * Takes key, value pairs in turn. An odd count throws ArrayIndexOutOfBoundsException, and a
     * null value is stored as null.
     */
    private static ContentValues values(String... keysAndValues) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            v.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return v;
    }

    /** The rows, without the ids the provider gives and the part's file. */
    private static String rows(String uri) {
        // A TreeMap per row orders columns by name, so two providers that list columns in a
        // different order still give equal strings.
        List<TreeMap<String, String>> rows = new ArrayList<TreeMap<String, String>>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            assertNotNull(uri, c);
            while (c.moveToNext()) {
                TreeMap<String, String> row = new TreeMap<String, String>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Provider ids, thread and message links and the file path differ after a
                    // restore, so they are left out of the comparison.
                    if (!c.getColumnName(i).matches("_id|thread_id|msg_id|mid|_data")) {
                        row.put(c.getColumnName(i), c.getString(i));
                    }
                }
                rows.add(row);
            }
        }
        // Each URI must hold exactly one row. That keeps the string comparison free of row order.
        assertEquals(uri, 1, rows.size());
        return rows.toString();
    }

    /** The id the provider gave the row (its rowid, the last segment of the uri insert gave back). */
    private static String firstId(String uri) {
        // Asks for the SQLite rowid. It reads the first row only and assumes the query finds one.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), new String[]{"rowid"}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
