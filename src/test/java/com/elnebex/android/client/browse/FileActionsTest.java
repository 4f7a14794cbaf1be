/*
 * Exercises the long-press action bar of the new browser against the stub server, checking both
 * the stub's storage and the shown rows after each action. The helpers are meant to be used in
 * sequence: longPress or action opens the bar and picks an item, confirm answers the dialog that
 * the item raises, and toast waits for the resulting message. LegacyBrowserTest reuses confirm.
 * Every wait idles the looper through TestHost.idleUntil, since animations, dialogs and reloads
 * complete on later turns.
 */
package com.elnebex.android.client.browse;

import static com.elnebex.android.client.browse.BrowseUi.row;
import static com.elnebex.android.client.browse.BrowseUi.titles;
import static com.elnebex.android.client.browse.BrowseUi.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

/** The long-press actions of files, folders and trashed items; each reloads the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FileActionsTest {

    /** Long-presses the row; returns once the action bar has faded in. */
    static void longPress(Activity a, String title) throws Exception {
        row(a, title).performLongClick();
        View bar = a.findViewById(R.id.action_mode_bar);
        // Full alpha is required as well as visibility, because the bar is already shown while it
        // is still fading in.
        TestHost.idleUntil(() -> bar.isShown() && bar.getAlpha() == 1f);
        // Lays the window out again so the newly added bar items are measured before find walks
        // them.
        TestHost.layout(a.getWindow().getDecorView(), 720, 1280);
    }

    /** Long-presses the row and picks the action from the action bar; false when the bar lacks it. */
    static boolean action(Activity a, String title, String action) throws Exception {
        longPress(a, title);
        // Searches the whole decor view rather than the content frame, since the action bar lies
        // outside it; find gives null when no shown view carries the label.
        View item = BrowseUi.find(a.getWindow().getDecorView(), action);
        if (item != null) {
            item.performClick();
        }
        return item != null;
    }

    /** Answers OK to the delete dialog, after checking its title. */
    static void confirm(String title) throws Exception {
        // The dialog appears on a later turn after the click, so this polls for the most recent
        // dialog to be showing.
        TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title first makes sure OK is pressed on the expected confirmation and not
        // on some other dialog.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void toast(String text) throws Exception {
        // Before any toast the latest text is null, which fails the equals and keeps the wait
        // going.
        TestHost.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void fileDownloadShareLinkAndDeleteToTrash() throws Exception {
        StubServer stub = TestHost.stub();
        // 1000 blocks of 4 KB, about 4,096,000 bytes, is enough free space for the download to
        // start without the low-space question.
        BrowseUi.freeBlocks(1000);
        Activity a = BrowseUi.home();

        assertTrue(action(a, "hello.txt", "Download"));
        TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("The file was downloaded to"));
        // The dialog names the same local path that OpenFileTest.local builds, and the bytes there
        // must match the stub's copy.
        assertEquals("The file was downloaded to " + OpenFileTest.local("hello.txt").getAbsolutePath(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertArrayEquals(stub.fileBytes(BrowseUi.USER, "/Jotta/Sync/hello.txt"),
                java.nio.file.Files.readAllBytes(OpenFileTest.local("hello.txt").toPath()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        assertTrue(action(a, "hello.txt", "Share link"));
        // The share link comes wrapped in a chooser whose EXTRA_INTENT holds the ACTION_SEND with
        // the link as text.
        Intent chooser = TestHost.nextStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.matches("https://www\\.elnebex\\.com/p/\\w+"));
        // Fetching the link from the stub proves it serves the file's own bytes.
        try (InputStream in = new URL(link).openStream()) {
            assertArrayEquals(stub.fileBytes(BrowseUi.USER, "/Jotta/Sync/hello.txt"), in.readAllBytes());
        }

        assertTrue(action(a, "hello.txt", "Delete"));
        confirm("Move to trash?");
        toast("File was moved to the trash");
        assertTrue(stub.isInTrash(BrowseUi.USER, "/Jotta/Sync/hello.txt"));
        // The list reloads after the move, so the row disappears while the other files stay.
        TestHost.idleUntil(() -> !titles(a).contains("hello.txt"));
        assertTrue(titles(a).contains("green.png"));
    }

    @Test
    public void folderDeleteThenRestoreAndDeleteForGoodInTrash() throws Exception {
        StubServer stub = TestHost.stub();
        // A second file is seeded so the trash later holds both a folder and a file, each with its
        // own set of actions.
        stub.putFile(BrowseUi.USER, "/Jotta/Sync/gone.txt", "gone".getBytes());
        Activity a = BrowseUi.home();

        // A folder offers delete only
        longPress(a, "Notes");
        // A folder's bar has neither Download nor Share link, only Delete.
        assertNull(BrowseUi.find(a.getWindow().getDecorView(), "Download"));
        assertNull(BrowseUi.find(a.getWindow().getDecorView(), "Share link"));
        BrowseUi.find(a.getWindow().getDecorView(), "Delete").performClick();
        confirm("Move to trash?");
        toast("Folder was moved to the trash");
        // Checks a file inside the folder, so the move must have taken the folder's contents with
        // it.
        assertTrue(stub.isInTrash(BrowseUi.USER, "/Jotta/Sync/Notes/todo.txt"));
        TestHost.idleUntil(() -> !titles(a).contains("Notes"));
        assertTrue(action(a, "gone.txt", "Delete"));
        confirm("Move to trash?");
        TestHost.idleUntil(() -> !titles(a).contains("gone.txt"));

        TestHost.drawer(a, R.id.trash);
        waitFor(a, "Notes");
        waitFor(a, "gone.txt");
        // A trashed item has no Download; action has still long-pressed the row, and the next call
        // presses it again.
        assertFalse(action(a, "Notes", "Download"));
        assertTrue(action(a, "Notes", "Restore"));
        toast("The folder was restored");
        assertFalse(stub.isInTrash(BrowseUi.USER, "/Jotta/Sync/Notes/todo.txt"));
        TestHost.idleUntil(() -> !titles(a).contains("Notes"));

        assertTrue(action(a, "gone.txt", "Delete permanently"));
        confirm("Delete permanently?");
        toast("File was deleted permanently");
        // After a permanent delete the stub no longer holds the file at all, which fileBytes
        // reports as null.
        assertNull(stub.fileBytes(BrowseUi.USER, "/Jotta/Sync/gone.txt"));
        TestHost.idleUntil(() -> !titles(a).contains("gone.txt"));
    }
}
