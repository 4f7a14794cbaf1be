package com.elnebex.android.client.browse;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;

import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

/** What the browse tests share: the home screen after a stored login, and the rows as a user sees them. */
final class BrowseUi {

    static final String USER = "testuser";

    private BrowseUi() {
    }

    /** The launcher with the seeded login; returns once the Sync folder is listed. */
    static Activity home() throws Exception {
        TestHost.stub();
        TestHost.loggedIn(USER, "test1234");
        Activity a = TestHost.follow(TestHost.launch());
        waitFor(a, "hello.txt");
        return a;
    }

    /** Free space on the device's storage, in 4 KB blocks. */
    static void freeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /** The view and all below it. */
    static List<View> all(View v) {
        List<View> views = new ArrayList<>();
        views.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            views.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return views;
    }

    private static View content(Activity a) {
        View frame = a.findViewById(R.id.content_frame);
        return frame != null ? frame : a.findViewById(android.R.id.content);
    }

    /** Titles of the rows shown in the browser (the activity's content, not the drawer). */
    static List<String> titles(Activity a) {
        TestHost.layout(a.getWindow().getDecorView(), 720, 1280);
        List<String> titles = new ArrayList<>();
        for (View v : all(content(a))) {
            if (v.getId() == R.id.row_title && v.isShown()) {
                titles.add(((TextView) v).getText().toString());
            }
        }
        return titles;
    }

    static void waitFor(final Activity a, final String title) throws Exception {
        TestHost.idleUntil(() -> titles(a).contains(title));
    }

    /** The row with this title, once shown. */
    static View row(Activity a, String title) throws Exception {
        waitFor(a, title);
        View v = find(content(a), title);
        while (v.getId() != R.id.row_view) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The shown view with this text, or null. */
    static View find(View root, String text) {
        for (View v : all(root)) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
                return v;
            }
        }
        return null;
    }
}
