/*
 * An end-to-end backup through the app's services on Robolectric. One photo and one contact are
 * seeded into DeviceContent. On the backup screen the device is named robolectric and both rows
 * read 0 of 1. Both rows are switched on, and runServicesUntil plays the system's part of starting
 * services until both read 1 of 1. The stub server then holds the photo's bytes and a contact JSON
 * file under that device, and the local database counts one of each. A second photo inserted
 * afterwards reaches the server without another toggle.
 */
package com.elnebex.android.client.sync;

import static com.elnebex.android.client.sync.DeviceContent.CONTACTS_ROW;
import static com.elnebex.android.client.sync.DeviceContent.PHOTOS_ROW;
import static com.elnebex.android.client.sync.DeviceContent.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.communicate.httptask.LocalFilesCountTask;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The backup screen makes the device (named after the model) and counts the six types; switching
 * photos and contacts on uploads what the device holds, records it and moves the counters; a photo
 * taken later follows by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {

    @Test
    public void photoAndContactEndUpOnTheServerAndCounted() throws Exception {
        StubServer stub = TestHost.stub();
        DeviceContent.photo(7, "beach.jpg", "a tiny photo".getBytes("UTF-8"));
        DeviceContent.contact(12, "Ann Smith", "+4799999999");
        SyncronizeActivity screen = DeviceContent.openBackupScreen();
        assertEquals("robolectric", SettingManager.getInstance().getDeviceName());
        assertEquals("0 of 1 backed up", status(screen, CONTACTS_ROW));
        assertEquals("0 of 1 backed up", status(screen, PHOTOS_ROW));

        DeviceContent.toggle(screen, CONTACTS_ROW);
        DeviceContent.toggle(screen, PHOTOS_ROW);
        // Uploads run in services that Robolectric does not start on its own, so runServicesUntil
        // starts them while waiting for both rows.
        DeviceContent.runServicesUntil(() -> "1 of 1 backed up".equals(status(screen, CONTACTS_ROW))
                && "1 of 1 backed up".equals(status(screen, PHOTOS_ROW)));
        // Server paths begin with the device name, so the photo lands under
        // /robolectric/Media/Image.
        assertArrayEquals("a tiny photo".getBytes("UTF-8"), stub.fileBytes("testuser", "/robolectric/Media/Image/beach.jpg"));
        String contact = new String(stub.fileBytes("testuser", "/robolectric/Contacts/contact_12.json"), "UTF-8");
        assertTrue(contact, contact.contains("Ann Smith") && contact.contains("+4799999999"));
        // One record per type in the local database matches the one item uploaded of each.
        assertEquals(1, LocalFilesCountTask.getLocalDbCountOfType(SyncType.IMAGE));
        assertEquals(1, LocalFilesCountTask.getLocalDbCountOfType(SyncType.CONTACTS));

        // the content observer sees a new photo
        DeviceContent.photo(8, "dog.jpg", "another photo".getBytes("UTF-8"));
        // Only the photo row is awaited, and the count now reads 2 of 2.
        DeviceContent.runServicesUntil(() -> "2 of 2 backed up".equals(status(screen, PHOTOS_ROW)));
        assertArrayEquals("another photo".getBytes("UTF-8"), stub.fileBytes("testuser", "/robolectric/Media/Image/dog.jpg"));
    }
}
