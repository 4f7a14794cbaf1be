/*
 * Runs the older list-based FileBrowserListActivity on its own, without the launcher, against the
 * stub server. start() seeds the login and waits for the devices list. tap, actions and searchView
 * drive its ListView, the AlertDialog a long press raises, and its SearchView. Pictures open
 * ImageDetailActivity, which the tests start themselves from the captured intent. The trash
 * confirmations reuse FileActionsTest.confirm and the photos menu reuses PhotosTest's check, so
 * both browsers are held to the same wording and results.
 */
package com.elnebex.android.client.browse;

import static com.elnebex.android.client.browse.BrowseUi.titles;
import static com.elnebex.android.client.browse.BrowseUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.activity.FileBrowserListActivity;
import com.elnebex.android.client.activity.PhotosActivity;
import com.elnebex.android.client.filebrowser.ImageDetailActivity;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The legacy FileBrowserListActivity, started on its own, with its list, search, dialog and menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LegacyBrowserTest {

    /** Started directly with the seeded login; returns once it lists the account's devices. */
    static Activity start() throws Exception {
        TestHost.stub();
        TestHost.loggedIn(BrowseUi.USER, "test1234");
        // Started directly, so no launcher redirect is followed, unlike BrowseUi.home.
        Activity a = TestHost.start(FileBrowserListActivity.class);
        waitFor(a, "Trash");
        return a;
    }

    static void tap(Activity a, String title) throws Exception {
        View row = BrowseUi.row(a, title);
        // In this activity a row's parent is taken to be the ListView itself, so the row's
        // position can be asked of the list.
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // Goes through performItemClick with the row's adapter position and id, so the list's
        // item-click handling runs as for a touch.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Long-presses the row; returns the labels of the action dialog. */
    static List<String> actions(Activity a, String title) throws Exception {
        BrowseUi.row(a, title).performLongClick();
        // The long press opens an AlertDialog whose list adapter holds the actions; each item's
        // toString is its label, in dialog order.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            labels.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        return labels;
    }

    static SearchView searchView(Activity a) throws Exception {
        // A one-element array lets the lambda store the result, since a lambda may only capture
        // effectively final locals.
        final SearchView[] found = new SearchView[1];
        TestHost.idleUntil(() -> {
            for (View v : BrowseUi.all(a.getWindow().getDecorView())) {
                // Polls because the search view may not be in the window yet; when several exist,
                // the last one in tree order wins.
                found[0] = v instanceof SearchView ? (SearchView) v : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void listOpensFoldersPicturesAndLongPressActions() throws Exception {
        StubServer stub = TestHost.stub();
        Activity a = start();
        assertTrue(titles(a).containsAll(Arrays.asList("Sync", "Archive", "Latest", "Shared folders")));
        tap(a, "Sync");
        waitFor(a, "hello.txt");
        assertEquals("Sync", a.getTitle().toString());
        tap(a, "Notes");
        waitFor(a, "todo.txt");
        // Back from a folder reloads its parent, here Sync.
        a.onBackPressed();
        waitFor(a, "hello.txt");

        // A picture opens the legacy pager at that picture
        tap(a, "green.png");
        Intent next = TestHost.nextStarted();
        assertEquals(ImageDetailActivity.class.getName(), next.getComponent().getClassName());
        // Starting the captured intent stands in for the system starting the activity.
        Activity detail = TestHost.start(next);
        assertEquals("green.png", detail.getTitle().toString());
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // The pager opens with one page, the tapped picture.
        assertEquals(1, pager.getAdapter().getCount());
        final ImageView image = (ImageView) detail.findViewById(R.id.imageView);
        // Waits until the image's drawable is no longer of a class named AsyncDrawable, meaning
        // the picture itself has been set.
        TestHost.idleUntil(() -> !image.getDrawable().getClass().getSimpleName().equals("AsyncDrawable"));

        // Long press: the action dialog of a file and of a folder
        assertEquals(Arrays.asList("Open", "Download", "Share link", "Delete"), actions(a, "hello.txt"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(Arrays.asList("Delete"), actions(a, "Notes"));
        // Item 0 of a folder's dialog is its only action, Delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        FileActionsTest.confirm("Move to trash?");
        // Here the folder path itself is checked in the trash, not a file inside it.
        TestHost.idleUntil(() -> stub.isInTrash(BrowseUi.USER, "/Jotta/Sync/Notes"));
        TestHost.idleUntil(() -> !titles(a).contains("Notes"));

        // In the trash, "Delete permanently" asks so and deletes the folder for good
        a.onBackPressed();
        tap(a, "Trash");
        assertEquals(Arrays.asList("Restore", "Delete permanently"), actions(a, "Notes"));
        // Item 1 of the trash dialog is Delete permanently.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        FileActionsTest.confirm("Delete permanently?");
        // The file inside the folder is gone from the stub, so the whole folder was deleted for
        // good.
        TestHost.idleUntil(() -> stub.fileBytes(BrowseUi.USER, "/Jotta/Sync/Notes/todo.txt") == null);
        TestHost.idleUntil(() -> !titles(a).contains("Notes"));
    }

    private static PagerAdapter pages(Activity gallery) {
        return ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter();
    }

    @Test
    public void aGalleryOpensAtItsPictureAndKeepsToItsFolder() throws Exception {
        StubServer stub = TestHost.stub();
        // anim.gif gets the bytes of green.png, so the folder has a second picture.
        stub.putFile(BrowseUi.USER, "/Jotta/Sync/anim.gif", stub.fileBytes(BrowseUi.USER, "/Jotta/Sync/green.png"));
        Activity a = start();
        tap(a, "Sync");
        waitFor(a, "anim.gif");
        // a slow network: folder loads wait until it answers
        CountDownLatch network = TestHost.holdRequests();

        // A GIF, left out of the browser's pictures of the folder, opens at itself
        tap(a, "anim.gif");
        // The gif gallery starts while the folder load is held, so it opens with only its own
        // picture.
        Activity gif = TestHost.start(TestHost.nextStarted());
        assertEquals("anim.gif", gif.getTitle().toString());
        // closed before its folder came; the next gallery keeps its own pictures
        gif.finish();
        tap(a, "green.png");
        Activity green = TestHost.start(TestHost.nextStarted());
        network.countDown();
        // Once the held loads are released, the finished gif gallery still fills to two pages,
        // while the green.png gallery keeps its single page.
        TestHost.idleUntil(() -> pages(gif).getCount() == 2);
        assertEquals(1, pages(green).getCount());
        assertEquals("green.png", green.getTitle().toString());
    }

    @Test
    public void searchOfThreeOrMoreCharactersAndClosingIt() throws Exception {
        Activity a = start();
        tap(a, "Sync");
        waitFor(a, "hello.txt");

        // Opening and closing the search before any search stays in the folder
        SearchView search = searchView(a);
        search.setIconified(false);
        // Closing before any query has been submitted leaves the folder listing and its title as
        // they were.
        search.setIconified(true);
        assertEquals("Sync", a.getTitle().toString());

        search.setIconified(false);
        Dialog before = ShadowDialog.getLatestDialog();
        search.setQuery("he", true);
        // A two-character query starts no search, so the latest dialog is still the one from
        // before.
        assertSame(before, ShadowDialog.getLatestDialog());
        search.setQuery("hello", true);
        TestHost.idleUntil(() -> titles(a).equals(Arrays.asList("hello.txt")));
        // a second search replaces the results in the same level
        search.setQuery("green", true);
        TestHost.idleUntil(() -> titles(a).equals(Arrays.asList("green.png")));

        // Closing the search view leaves the results for the folder it started from, and Back works
        search.setQuery("", false);
        search.setIconified(true);
        waitFor(a, "hello.txt");
        assertEquals("Sync", a.getTitle().toString());
        a.onBackPressed();
        // Back from Sync reaches the devices list, showing no extra search level was left on the
        // stack.
        waitFor(a, "Archive");
    }

    @Test
    public void optionsMenuPhotosOpensPhotosPage() throws Exception {
        Activity a = start();
        shadowOf(a).clickMenuItem(R.id.list_item_menu_photos);
        Intent next = TestHost.nextStarted();
        assertEquals(PhotosActivity.class.getName(), next.getComponent().getClassName());
        Activity photos = TestHost.start(next);
        PhotosTest.assertPhotosPageOpened();
        // PhotosActivity finishes itself once it has started the browser.
        assertTrue(photos.isFinishing());
    }
}
