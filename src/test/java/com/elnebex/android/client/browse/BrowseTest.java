package com.elnebex.android.client.browse;

import static com.elnebex.android.client.browse.BrowseUi.row;
import static com.elnebex.android.client.browse.BrowseUi.titles;
import static com.elnebex.android.client.browse.BrowseUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Job 1: the drawer's folders list from the server, folders and devices open, Back goes up and out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BrowseTest {

    @Test
    public void drawerFoldersOpenAndBackGoesUpThenLeaves() throws Exception {
        TestHost.stub().putFile(BrowseUi.USER, "/Jotta/Archive/old.txt", "old".getBytes());
        final Activity a = BrowseUi.home();
        assertEquals(Arrays.asList("Notes", "green.png", "hello.txt"), titles(a));
        assertEquals("Sync folder", a.getTitle().toString());
        View header = ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(BrowseUi.USER, ((TextView) header.findViewById(R.id.username)).getText().toString());

        TestHost.drawer(a, R.id.archive);
        waitFor(a, "old.txt");
        assertEquals("Archive", a.getTitle().toString());

        TestHost.drawer(a, R.id.shared_folders);
        TestHost.idleUntil(() -> a.findViewById(R.id.empty_view).isShown());
        assertEquals("This folder is empty", ((TextView) a.findViewById(R.id.empty_view)).getText().toString());

        TestHost.drawer(a, R.id.devices);
        waitFor(a, "Trash");
        assertTrue(titles(a).containsAll(Arrays.asList("Sync", "Archive", "Shared folders")));
        row(a, "Sync").performClick();
        waitFor(a, "hello.txt");
        row(a, "Notes").performClick();
        waitFor(a, "todo.txt");
        assertEquals(Arrays.asList("todo.txt"), titles(a));
        assertEquals("Notes", a.getTitle().toString());

        a.onBackPressed();
        waitFor(a, "hello.txt");
        assertEquals("Sync", a.getTitle().toString());
        a.onBackPressed();
        waitFor(a, "Trash");
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
