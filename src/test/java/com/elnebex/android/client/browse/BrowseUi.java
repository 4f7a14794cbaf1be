package com.elnebex.android.client.browse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the browse tests share: the home screen after a stored login, and the rows as a user sees them. */
final class BrowseUi {

    static final String USER = "testuser";

    private BrowseUi() {
    }

    /** The launcher with the seeded login; returns once the Sync folder is listed. */
    static Activity home() throws Exception {
        TestHost.stub();
        TestHost.device(ConnectivityManager.TYPE_WIFI);
        TestHost.loggedIn(USER, "test1234");
        Activity a = TestHost.follow(TestHost.launch());
        waitFor(a, "hello.txt");
        return a;
    }

    /** Free space on the device's storage, in 4 KB blocks. */
    static void freeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /** Lays the window out, as a frame would. */
    static void layout(Activity a) {
        View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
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
        layout(a);
        List<String> titles = new ArrayList<>();
        for (View v : all(content(a))) {
            if (v.getId() == R.id.row_title && v.isShown()) {
                titles.add(((TextView) v).getText().toString());
            }
        }
        return titles;
    }

    static void waitFor(final Activity a, final String title) throws Exception {
        await(() -> titles(a).contains(title));
    }

    /**
     * TestHost.idleUntil with room for a slow, busy host (up to 2 minutes), letting the device's clock
     * run meanwhile, so delayed messages (Picasso's batches, animations) are delivered.
     */
    static void await(final Callable<Boolean> condition) throws Exception {
        for (int i = 1; ; i++) {
            try {
                TestHost.idleUntil(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    return condition.call();
                });
                return;
            } catch (AssertionError e) {
                if (i == 4) {
                    throw e;
                }
            }
        }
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

    /** The next activity the app asked for, waiting for it. */
    static Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}
