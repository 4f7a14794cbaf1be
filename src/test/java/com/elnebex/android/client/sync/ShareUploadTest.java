package com.elnebex.android.client.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.activity.UploadFileActivity;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Share to upload: another app shares two files; the user picks Sync/Notes; both are uploaded
 * there, and the done notification opens the latest uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareUploadTest {

    @Test
    public void sharedFilesEndUpInTheChosenFolder() throws Exception {
        StubServer stub = TestHost.stub();
        // the user has photo backup on (no photos yet)
        SyncronizeActivity backup = DeviceContent.openBackupScreen();
        DeviceContent.toggle(backup, DeviceContent.PHOTOS_ROW);

        File notes = DeviceContent.file("shared notes.txt", "shared text".getBytes("UTF-8"));
        File list = DeviceContent.file("list.txt", "a list".getBytes("UTF-8"));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(Uri.fromFile(notes), Uri.fromFile(list))));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
        assertEquals(UploadFileActivity.class.getName(), target.activityInfo.name);
        UploadFileActivity upload = (UploadFileActivity) TestHost.start(share.setClassName(target.activityInfo.packageName, target.activityInfo.name));

        open(upload, "Sync");
        open(upload, "Notes");
        TestHost.idleUntil(() -> upload.findViewById(R.id.selectFolderUploadBtn).isEnabled());
        TestHost.tap(upload, R.id.selectFolderUploadBtn);
        assertTrue(upload.isFinishing());
        DeviceContent.runServicesUntil(() -> stub.fileBytes("testuser", "/Jotta/Sync/Notes/shared notes.txt") != null
                && stub.fileBytes("testuser", "/Jotta/Sync/Notes/list.txt") != null);
        assertArrayEquals("shared text".getBytes("UTF-8"), stub.fileBytes("testuser", "/Jotta/Sync/Notes/shared notes.txt"));

        // time passes: the uploads are done (switching photos on has shown "done" before)
        DeviceContent.runServicesUntil(() -> DeviceContent.notification(2) != null
                && shadowOf(DeviceContent.notification(2).contentIntent).getSavedIntent().hasExtra("FILE_BROWSER_START_PATH"));
        Intent open = shadowOf(DeviceContent.notification(2).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("FILE_BROWSER_START_PATH").startsWith("Jotta/Latest"));
    }

    /** Clicks the folder's row once the list shows it. */
    private static void open(UploadFileActivity upload, String title) throws Exception {
        ListView rows = (ListView) upload.findViewById(android.R.id.list);
        TestHost.idleUntil(() -> position(rows, title) >= 0);
        rows.performItemClick(null, position(rows, title), 0);
        TestHost.idleUntil(() -> position(rows, title) < 0);
    }

    private static int position(ListView rows, String title) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (title.equals(((UploadListItem) rows.getAdapter().getItem(i)).title)) {
                return i;
            }
        }
        return -1;
    }
}
