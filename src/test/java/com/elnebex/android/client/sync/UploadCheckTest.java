package com.elnebex.android.client.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.backup.media.data.MediaFileItemInfo;
import com.elnebex.android.client.communicate.httptask.BetterCheckForFileAndUploadTask;
import com.elnebex.android.client.communicate.httptask.BetterCreateUpdateDeviceTask;
import com.elnebex.android.client.communicate.httptask.LocalFilesCountTask;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.stub.StubServer;
import com.github.kevinsawicki.http.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The upload of one item: the server's check answers 404 (upload; the upload's 400 makes the mount
 * point and retries), 200 with the file (only recorded), 200 with the file in the trash (restored)
 * or 303 with the same content elsewhere (copied on the server). Each ends recorded in the local
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadCheckTest {

    @Test
    public void checkDecidesHowTheFileGetsThere() throws Exception {
        StubServer stub = TestHost.stub();
        TestHost.loggedIn("testuser", "test1234");
        // a device without mount points
        AtomicReference<Object> device = new AtomicReference<Object>();
        new BetterCreateUpdateDeviceTask("Tablet") {
            public void onResultReady(DeviceInfo result) {
                device.set(result);
            }

            public void onFail(Exception e) {
                device.set(e);
            }
        }.execute();
        TestHost.idleUntil(() -> device.get() != null);
        assertTrue(device.get() instanceof DeviceInfo);

        byte[] bytes = "photo to check".getBytes("UTF-8");
        File a = DeviceContent.file("a.jpg", bytes);
        // 404, then the upload's 400: the Media mount point is made and it all runs again
        assertNull(upload(photo("1", a)));
        assertArrayEquals(bytes, stub.fileBytes("testuser", "/Tablet/Media/Image/a.jpg"));
        assertEquals(1, LocalFilesCountTask.getLocalDbCountOfType(SyncType.IMAGE));

        // 200 with the file: already there
        assertNull(upload(photo("2", a)));
        assertEquals(2, LocalFilesCountTask.getLocalDbCountOfType(SyncType.IMAGE));

        // 200 with the file in the trash: restored
        assertEquals(200, HttpRequest.post("https://jfs.elnebex.com/jfs/testuser/Tablet/Media/Image/a.jpg?dl=true")
                .basic("testuser", "test1234").code());
        assertTrue(stub.isInTrash("testuser", "/Tablet/Media/Image/a.jpg"));
        assertNull(upload(photo("3", a)));
        assertFalse(stub.isInTrash("testuser", "/Tablet/Media/Image/a.jpg"));
        assertEquals(3, LocalFilesCountTask.getLocalDbCountOfType(SyncType.IMAGE));

        // 303: the same content is in the Sync folder, the server copies it
        byte[] hello = Files.readAllBytes(new File("stubs/seed/Sync/hello.txt").toPath());
        assertNull(upload(photo("4", DeviceContent.file("b.jpg", hello))));
        assertArrayEquals(hello, stub.fileBytes("testuser", "/Tablet/Media/Image/b.jpg"));
        assertEquals(4, LocalFilesCountTask.getLocalDbCountOfType(SyncType.IMAGE));
    }

    private static MediaFileItemInfo photo(String id, File file) {
        MediaFileItemInfo item = new MediaFileItemInfo();
        item.id = id;
        item.localPath = file.getAbsolutePath();
        item.fileSize = file.length();
        item.syncType = SyncType.IMAGE;
        return item;
    }

    /** Runs the app's upload task for the item; the failure, or null when it is done. */
    private static Exception upload(MediaFileItemInfo item) throws Exception {
        AtomicReference<Object> done = new AtomicReference<Object>();
        new BetterCheckForFileAndUploadTask(item) {
            protected void onFileIsUploaded() {
                done.set("done");
            }

            protected void onResultFail(Exception e) {
                done.set(e);
            }
        }.execute();
        TestHost.idleUntil(() -> done.get() != null);
        return done.get() instanceof Exception ? (Exception) done.get() : null;
    }
}
