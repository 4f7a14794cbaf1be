/*
 * Checks what a tap on a file row does in the new browser: it downloads the file under external
 * storage, then opens a chooser around an ACTION_VIEW of that local path. local maps a Sync file
 * name to that path and is reused by FileActionsTest. assertOpened reads the next intent captured
 * by TestHost. The second test covers both cases around the download: a local copy opens without
 * fetching, and no free space raises a question that must be accepted before the download.
 */
package com.elnebex.android.client.browse;

import static com.elnebex.android.client.browse.BrowseUi.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.elnebex.android.client.TestHost;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** A tap on a file downloads it to its local place and opens it with another app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OpenFileTest {

    static File local(String name) {
        // The path is the account name followed by the cloud path, under an app folder on external
        // storage.
        return new File(Environment.getExternalStorageDirectory(), "Elnebex/testuser/Jotta/Sync/" + name);
    }

    /** The chooser the app opened: a view of the local copy. */
    static void assertOpened(String name, String mimeType) throws Exception {
        Intent chooser = TestHost.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the path of the data URI is compared, so any scheme or authority the app puts
        // around it is accepted.
        assertEquals(local(name).getAbsolutePath(), view.getData().getPath());
        assertEquals(mimeType, view.getType());
    }

    @Test
    public void tapDownloadsThenOpens() throws Exception {
        StubServer stub = TestHost.stub();
        // 1000 blocks of 4 KB is enough space for the file, so no space question comes before the
        // download.
        BrowseUi.freeBlocks(1000);
        Activity a = BrowseUi.home();
        row(a, "hello.txt").performClick();
        assertOpened("hello.txt", "text/plain");
        assertArrayEquals(stub.fileBytes(BrowseUi.USER, "/Jotta/Sync/hello.txt"), Files.readAllBytes(local("hello.txt").toPath()));
    }

    @Test
    public void localCopyOpensAtOnceAndTooLargeAsksFirst() throws Exception {
        StubServer stub = TestHost.stub();
        // The local copy's bytes differ from the cloud's, so any download would show in the file's
        // contents.
        byte[] other = "kept by the phone".getBytes();
        stub.putFile(BrowseUi.USER, "/Jotta/Sync/kept.txt", "kept on the cloud".getBytes());
        stub.putFile(BrowseUi.USER, "/Jotta/Sync/big.txt", "big".getBytes());
        local("kept.txt").getParentFile().mkdirs();
        Files.write(local("kept.txt").toPath(), other);
        // No free space: a download would ask first
        BrowseUi.freeBlocks(0);
        Activity a = BrowseUi.home();

        row(a, "kept.txt").performClick();
        assertOpened("kept.txt", "text/plain");
        // Even with no free space there is no dialog, because a local copy skips the download
        // entirely.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The file still holds the phone's bytes, proving the cloud version was not fetched.
        assertArrayEquals(other, Files.readAllBytes(local("kept.txt").toPath()));

        row(a, "big.txt").performClick();
        TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There is not enough free space on this device for this file.",
                org.robolectric.Shadows.shadowOf(ask).getTitle().toString());
        // Nothing is written until the user accepts the question.
        assertTrue(!local("big.txt").exists());
        // Accepting downloads anyway, then the file opens as in the first test.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpened("big.txt", "text/plain");
        assertArrayEquals("big".getBytes(), Files.readAllBytes(local("big.txt").toPath()));
    }
}
