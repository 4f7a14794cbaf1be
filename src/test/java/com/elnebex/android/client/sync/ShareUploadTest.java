/*
 * Builds a multi-file share intent from a local file and a content URI served by a small provider,
 * lets the package manager resolve it, and runs the resolved activity through a recreate. The user
 * taps into Sync and then Notes and uploads. The test then polls the services until both files are
 * on the server and notification 2 carries the browse path. A second test shares intents that hold
 * no file stream.
 */
package com.elnebex.android.client.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.activity.UploadFileActivity;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Share to upload: another app shares two files, one by its path and one by a content URI; the
 * user turns the phone, picks Sync/Notes; both are uploaded there, and the done notification opens
 * the latest uploads. A share without files closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareUploadTest {

    /**
     * Photo backup is switched on first. Because of that the share's done notification is only
     * accepted once it has the browse extra, since a "done" from the photos may come first.
     */
    @Test
    public void sharedFilesEndUpInTheChosenFolder() throws Exception {
        StubServer stub = TestHost.stub();
        // the user has photo backup on (no photos yet)
        SyncronizeActivity backup = DeviceContent.openBackupScreen();
        DeviceContent.toggle(backup, DeviceContent.PHOTOS_ROW);

        // Shared by path through a file URI. The upload keeps its file name, "shared notes.txt".
        File notes = DeviceContent.file("shared notes.txt", "shared text".getBytes("UTF-8"));
        Uri document = Uri.parse("content://shared.files/document/7");
        // Registers the provider under the URI's authority. Its display name, list.txt, becomes
        // the uploaded file's name.
        Robolectric.buildContentProvider(SharedFiles.class).create("shared.files");
        // its bytes (Robolectric's ParcelFileDescriptor can't be closed on this JVM)
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(document,
                () -> new ByteArrayInputStream("a list".getBytes(StandardCharsets.UTF_8)));
        // Two streams in one ACTION_SEND_MULTIPLE: the file URI and the content URI.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(Uri.fromFile(notes), document)));
        // Resolving through the package manager checks that the manifest routes this share to
        // UploadFileActivity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
        assertEquals(UploadFileActivity.class.getName(), target.activityInfo.name);
        // The resolved class is set on the intent, so the activity is built from the same intent
        // the system would deliver.
        ActivityController<UploadFileActivity> chooser = Robolectric.buildActivity(UploadFileActivity.class,
                share.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup();
        // turned while choosing: still one folder list
        UploadFileActivity upload = chooser.recreate().get();
        TestHost.idleUntil(() -> true);
        // After the recreate, exactly one folder-list fragment may exist, not one per creation.
        assertEquals(1, listFragments(upload));

        // Sync must be opened before Notes, because each click goes one level deeper.
        open(upload, "Sync");
        open(upload, "Notes");
        TestHost.idleUntil(() -> upload.findViewById(R.id.selectFolderUploadBtn).isEnabled());
        TestHost.tap(upload, R.id.selectFolderUploadBtn);
        // The upload button hands the files off and closes the chooser at once, before any upload
        // has happened.
        assertTrue(upload.isFinishing());
        DeviceContent.runServicesUntil(() -> stub.fileBytes("testuser", "/Jotta/Sync/Notes/shared notes.txt") != null
                && stub.fileBytes("testuser", "/Jotta/Sync/Notes/list.txt") != null);
        assertArrayEquals("shared text".getBytes("UTF-8"), stub.fileBytes("testuser", "/Jotta/Sync/Notes/shared notes.txt"));
        assertArrayEquals("a list".getBytes("UTF-8"), stub.fileBytes("testuser", "/Jotta/Sync/Notes/list.txt"));

        // time passes: the uploads are done (switching photos on has shown "done" before)
        DeviceContent.runServicesUntil(() -> DeviceContent.notification(2) != null
                && shadowOf(DeviceContent.notification(2).contentIntent).getSavedIntent().hasExtra("FILE_BROWSER_START_PATH"));
        Intent open = shadowOf(DeviceContent.notification(2).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The path has no leading slash, unlike the server paths used with fileBytes.
        assertTrue(open.getStringExtra("FILE_BROWSER_START_PATH").startsWith("Jotta/Latest"));
    }

    /**
     * One share carries only text and the other carries no stream, so neither holds a file and the
     * activity must finish at start.
     */
    @Test
    public void aShareWithoutFilesCloses() throws Exception {
        TestHost.stub();
        TestHost.loggedIn("testuser", "test1234");
        assertTrue(TestHost.start(new Intent(RuntimeEnvironment.getApplication(), UploadFileActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a note")).isFinishing());
        assertTrue(TestHost.start(new Intent(RuntimeEnvironment.getApplication(), UploadFileActivity.class)
                .setAction(Intent.ACTION_SEND_MULTIPLE).setType("image/*")).isFinishing());
    }

    /**
     * Counts only the folder-list fragments among all attached fragments.
     */
    private static int listFragments(UploadFileActivity upload) {
        int count = 0;
        for (Fragment f : upload.getSupportFragmentManager().getFragments()) {
            count += f instanceof UploadFileActivity.JottaFileBrowserListFragment ? 1 : 0;
        }
        return count;
    }

    /** Another app's files, shared as content URIs as a gallery or documents app does: document 7 is list.txt. */
    public static class SharedFiles extends DeviceContent {
        /**
         * Ignores the URI, projection and selection, and always returns one row with just a
         * display name.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{"list.txt"});
            return c;
        }
    }

    /** Clicks the folder's row once the list shows it. */
    private static void open(UploadFileActivity upload, String title) throws Exception {
        ListView rows = (ListView) upload.findViewById(android.R.id.list);
        // Waits until the list shows the folder, clicks its row, then waits until it is gone. Its
        // absence shows the list moved into that folder.
        TestHost.idleUntil(() -> position(rows, title) >= 0);
        rows.performItemClick(null, position(rows, title), 0);
        TestHost.idleUntil(() -> position(rows, title) < 0);
    }

    /**
     * A linear scan that gives -1 when no item has that title. It casts every adapter item to
     * UploadListItem.
     */
    private static int position(ListView rows, String title) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (title.equals(((UploadListItem) rows.getAdapter().getItem(i)).title)) {
                return i;
            }
        }
        return -1;
    }
}
