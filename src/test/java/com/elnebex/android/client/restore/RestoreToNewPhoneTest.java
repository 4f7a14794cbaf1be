/*
 * Seeds the stub with a device's backup (two photo files with the same bytes, a contact file
 * written by BackupUtil and one SMS), opens that device's restore screen, ticks images and
 * contacts, and runs the RestoreService intent the screen sends. The checks then follow each
 * result: files on disk handed to the media scanner, contact operations sent to the provider, no
 * SMS inserts, updated row counts and a completion notification. A second test races
 * createLocalFile from eight threads on paths that share new folders.
 */
package com.elnebex.android.client.restore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.backup.BackupUtil;
import com.elnebex.android.client.backup.contacts.data.AddressData;
import com.elnebex.android.client.backup.contacts.data.Contact;
import com.elnebex.android.client.backup.contacts.data.EmailData;
import com.elnebex.android.client.backup.contacts.data.PhoneNumber;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Two photos and a contact that another phone backed up come back onto this phone, which has
 * an empty MediaStore and contacts provider (a JVM of its own). The backup left them on the server
 * in its format (the contact written by BackupUtil); an SMS is there too but not ticked.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreToNewPhoneTest {

    @Test
    public void photosAndContactComeBack() throws Exception {
        StubServer stub = TestHost.stub();
        TestHost.androidDevice("testuser", "test1234", "Galaxy");
        stub.putFile("testuser", "/Galaxy/Media/Image/photo.png", RestoreSteps.PHOTO);
        stub.putFile("testuser", "/Galaxy/Media/Image/photo2.png", RestoreSteps.PHOTO);
        stub.putFile("testuser", "/Galaxy/Contacts/contact_7.json", contactFile());
        stub.putFile("testuser", "/Galaxy/Sms/sms_1_1.json", "{\"values\":{\"address\":\"+47\",\"body\":\"Hi\",\"type\":\"1\"}}".getBytes("UTF-8"));
        TestHost.loggedIn("testuser", "test1234");

        // open returns only after RestoreCounterHolder reports every count loaded, so the statuses
        // below can be read at once.
        final Activity restore = RestoreSteps.open("Galaxy");
        assertTrue(restore instanceof RestoreActivity);
        // the number of files the server holds for each type
        assertEquals("0 of 2", RestoreSteps.status(restore, SyncType.IMAGE));
        assertEquals("0 of 1", RestoreSteps.status(restore, SyncType.CONTACTS));
        assertEquals("0 of 1", RestoreSteps.status(restore, SyncType.SMS));
        assertEquals("0 of 0", RestoreSteps.status(restore, SyncType.VIDEO));
        // A type with nothing on the server has no checkbox to tick.
        assertEquals(View.INVISIBLE, RestoreSteps.row(restore, SyncType.VIDEO).findViewById(R.id.restore_row_checkbox).getVisibility());
        // Nothing is ticked yet, so the restore button starts disabled, and restore() waits for it
        // to become enabled after ticking.
        assertFalse(restore.findViewById(R.id.perform_restore_button).isEnabled());
        RestoreSteps.restore(restore, SyncType.IMAGE, SyncType.CONTACTS);

        // runStartedService skips other started services until it reaches the RestoreService
        // intent, then creates the service and starts it with that intent.
        Intent service = RestoreSteps.runStartedService().getIntent();
        assertEquals("Galaxy", service.getStringExtra("com.jotta.client.DEVICE_NAME"));
        // The ticked types arrive as one comma-terminated string, with CONTACTS before IMAGE
        // although they were ticked in the other order.
        assertEquals("CONTACTS,IMAGE,", service.getStringExtra("SYNCTYPES_TO_RESTORE_LIST"));
        // The done message must be shown, and the restoring flag cleared, before the results are
        // checked.
        TestHost.alert(restore.getString(R.string.restore_done_message));
        assertFalse(Configuration.isRestoring());

        // both photos are back in the same new local folder and handed to the media scanner
        List<String> scanned = new ArrayList<String>(ShadowMediaScannerConnection.getSavedPaths());
        // Sorted so that photo.png comes before photo2.png, whatever order the scanner got them
        // in.
        Collections.sort(scanned);
        assertEquals(2, scanned.size());
        assertTrue(scanned.get(0), scanned.get(0).endsWith("/Galaxy/Media/Image/photo.png"));
        assertTrue(scanned.get(1), scanned.get(1).endsWith("/Galaxy/Media/Image/photo2.png"));
        // Only the first file's bytes are compared, since both were seeded with the same bytes.
        assertArrayEquals(RestoreSteps.PHOTO, Files.readAllBytes(new File(scanned.get(0)).toPath()));
        // the contact went into the contacts provider with its name and number
        List<ContentProviderOperation> ops = shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY);
        String batch = ops.toString();
        // The batch must begin on RawContacts, and the name and number are searched for in the
        // batch's text form.
        assertTrue(batch, ops.get(0).getUri().equals(ContactsContract.RawContacts.CONTENT_URI));
        assertTrue(batch, batch.contains("Ann Smith") && batch.contains("+4712345678"));
        // the SMS was not ticked
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().isEmpty());

        // the rows moved, and the notification says it is done
        assertEquals("2 of 2", RestoreSteps.status(restore, SyncType.IMAGE));
        assertEquals("1 of 1", RestoreSteps.status(restore, SyncType.CONTACTS));
        // The SMS row still shows its server count, with none restored.
        assertEquals("0 of 1", RestoreSteps.status(restore, SyncType.SMS));
        NotificationManager nm = (NotificationManager) restore.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean doneNotice = false;
        // Any notification titled with the done string sets the flag, and the OR keeps it true
        // once found.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            doneNotice |= restore.getString(R.string.synching_complete_title).equals(shadowOf(n).getContentTitle().toString());
        }
        assertTrue(doneNotice);
    }

    /** Downloads run on a pool: several that make the same new folders at once each get their file. */
    @Test
    public void parallelDownloadsIntoOneNewFolderEachGetTheirFile() throws Exception {
        // Eight threads and a barrier of eight, so all eight createLocalFile calls in a round
        // start together.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (int round = 0; round < 20; round++) {
            final CyclicBarrier together = new CyclicBarrier(8);
            List<Future<File>> files = new ArrayList<Future<File>>();
            for (int i = 0; i < 8; i++) {
                // Each round uses a fresh Round folder, so every round creates the same new
                // folders concurrently instead of finding them already made.
                final String path = Configuration.INITIAL_SERVER_PATH + "testuser/Galaxy/Round" + round + "/Image/" + i + ".png";
                files.add(pool.submit(() -> {
                    together.await();
                    return DataAccess.getInstance().createLocalFile(path);
                }));
            }
            for (Future<File> file : files) {
                // get() rethrows any exception from createLocalFile, so a failed create fails the
                // test just as a missing file does.
                assertTrue(file.get().isFile());
            }
        }
        pool.shutdown();
    }

    /** A contact as the backup writes it. */
    private static byte[] contactFile() throws Exception {
        PhoneNumber number = new PhoneNumber();
        number.setPhoneNumber("+4712345678");
        number.setType(2);
        // A temp file is used because writeContactFile writes to a File, and its bytes become the
        // stub's contact file.
        File file = File.createTempFile("contact", ".json");
        BackupUtil.writeContactFile(new Contact("Ann Smith", "com.google", "ann@example.com",
                new ArrayList<AddressData>(), Arrays.asList(number), new ArrayList<EmailData>()), file);
        return Files.readAllBytes(file.toPath());
    }
}
