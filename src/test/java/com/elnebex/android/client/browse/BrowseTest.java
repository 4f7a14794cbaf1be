/*
 * Drives the drawer-based browser from a stored login against the stub server. The test checks the
 * first Sync listing and the drawer header, binds a FileBrowserAdapter by hand to check how a
 * row's icon is recycled, then walks the drawer entries and a folder path before pressing Back
 * until the activity finishes. Loads and images arrive on later looper turns. Each step therefore
 * waits through BrowseUi.waitFor or TestHost.idleUntil before asserting, and the order of steps is
 * the order of navigation.
 */
package com.elnebex.android.client.browse;

import static com.elnebex.android.client.browse.BrowseUi.row;
import static com.elnebex.android.client.browse.BrowseUi.titles;
import static com.elnebex.android.client.browse.BrowseUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.UploadListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The drawer's folders list from the server, folders and devices open, Back goes up and out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BrowseTest {

    @Test
    public void drawerFoldersOpenAndBackGoesUpThenLeaves() throws Exception {
        // Seeded before home() launches the app, so the Archive entry opened later through the
        // drawer has a row to wait for.
        TestHost.stub().putFile(BrowseUi.USER, "/Jotta/Archive/old.txt", "old".getBytes());
        final Activity a = BrowseUi.home();
        // titles() reads only the content frame in screen order, so the drawer's own labels never
        // appear in this list.
        assertEquals(Arrays.asList("Notes", "green.png", "hello.txt"), titles(a));
        assertEquals("Sync folder", a.getTitle().toString());
        View header = ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(BrowseUi.USER, ((TextView) header.findViewById(R.id.username)).getText().toString());

        // A row bound to a picture whose thumbnail is still loading, then to a folder as the list
        // scrolls, keeps the folder's icon
        FileItemInfo blue = new FileItemInfo();
        blue.type = UploadListItem.ItemType.PICTURE;
        blue.localPath = "https://jfs.elnebex.com/jfs/testuser/Jotta/Sync/blue.png";
        TestHost.stub().putFile(BrowseUi.USER, "/Jotta/Sync/blue.png", TestHost.stub().fileBytes(BrowseUi.USER, "/Jotta/Sync/green.png"));
        FileBrowserAdapter adapter = new FileBrowserAdapter(a, Arrays.<UploadListItem>asList(blue, new FolderInfo("/testuser/Jotta/Sync/Notes")), null);
        FileBrowserAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(a), 0);
        // Binding position 0 starts the picture's thumbnail load into holder.imageView, and
        // rebinding the same holder to position 1 reuses that view for the folder.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        ImageView loaded = new ImageView(a);
        // Loads the same thumbnail URL into a throwaway view: once that view has a drawable, the
        // holder's earlier load has had its chance to complete too.
        ElneBexApp.getPicasso().load(blue.localPath + "?mode=thumb&ts=IOS2").into(loaded);
        long until = System.currentTimeMillis() + 1000;
        // Waits for both the throwaway drawable and at least one extra second, so any late
        // thumbnail callback on the holder has run before the check.
        TestHost.idleUntil(() -> loaded.getDrawable() != null && System.currentTimeMillis() > until);
        // getCreatedFromResId identifies the drawable by resource, so this fails if the late
        // thumbnail replaced the folder icon.
        assertEquals(R.drawable.item_folder, shadowOf(holder.imageView.getDrawable()).getCreatedFromResId());

        TestHost.drawer(a, R.id.archive);
        waitFor(a, "old.txt");
        assertEquals("Archive", a.getTitle().toString());

        TestHost.drawer(a, R.id.shared_folders);
        // The stub's shared folders listing has no rows, so the test waits for the empty view
        // instead of a title.
        TestHost.idleUntil(() -> a.findViewById(R.id.empty_view).isShown());
        assertEquals("This folder is empty", ((TextView) a.findViewById(R.id.empty_view)).getText().toString());

        TestHost.drawer(a, R.id.devices);
        waitFor(a, "Trash");
        assertTrue(titles(a).containsAll(Arrays.asList("Sync", "Archive", "Shared folders")));
        // the header shows the account's usage of its 5 GB, read with the devices
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Only the suffix is checked, because the used amount depends on what the stub holds; the
        // text is filled in after the devices load.
        TestHost.idleUntil(() -> ((TextView) header.findViewById(R.id.storage)).getText().toString().endsWith("B/5 GB"));
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        row(a, "Sync").performClick();
        waitFor(a, "hello.txt");
        row(a, "Notes").performClick();
        waitFor(a, "todo.txt");
        assertEquals(Arrays.asList("todo.txt"), titles(a));
        assertEquals("Notes", a.getTitle().toString());

        // Back steps up one level at a time: Notes to Sync, then Sync to the devices list.
        a.onBackPressed();
        waitFor(a, "hello.txt");
        assertEquals("Sync", a.getTitle().toString());
        a.onBackPressed();
        waitFor(a, "Trash");
        assertFalse(a.isFinishing());
        // From the devices list, the top level, Back leaves the activity instead of loading
        // another level.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
