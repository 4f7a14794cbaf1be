package com.elnebex.android.client.setting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.design.widget.NavigationView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.github.kevinsawicki.http.HttpRequest;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;

/** What a user does on the screens of issue 8's jobs, and the server-side setup they need. */
final class Steps {

    private Steps() {
    }

    /**
     * Logs in from the launcher, logged out, through the login step of the number login; returns
     * the screen in front afterwards (the wizard after a first login).
     */
    static Activity logIn(String username, String password) throws Exception {
        Activity login = TestHost.follow(TestHost.launch());
        tap(login, R.id.go_to_login);
        TestHost.idleUntil(() -> login.findViewById(R.id.usernameField) != null);
        ((TextView) login.findViewById(R.id.usernameField)).setText(username);
        ((TextView) login.findViewById(R.id.passwordField)).setText(password);
        tap(login, R.id.submit_password);
        TestHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return TestHost.follow(login);
    }

    /**
     * Taps a button and lets the main looper run, as the next tap would find it (ButterKnife's
     * click listeners ignore taps until their re-enable post has run).
     */
    static void tap(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        TestHost.idleUntil(() -> true);
    }

    /** Waits until the app's background tasks (JottaAsyncTask) have run and handed back their results. */
    static void tasksDone() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) JottaAsyncTask.THREAD_POOL_EXECUTOR;
        TestHost.idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** Picks a drawer item of MainActivity; returns the screen in front. */
    static Activity drawer(Activity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        return TestHost.follow(main);
    }

    /** Taps the preference row with this key in the list of the preference screen. */
    static void click(PreferenceActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** The next browser page the app opened (ACTION_VIEW), or null; other started screens are skipped. */
    static String nextPageOpened() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                return next.getDataString();
            }
        }
        return null;
    }

    /** Registers an Android device on the account, as another phone of the user did. */
    static void otherPhone(String username, String password, String deviceName) {
        int code = HttpRequest.post("https://jfs.elnebex.com/jfs/" + username + "/" + deviceName)
                .basic(username, password).form("type", "android").form("cid", deviceName).code();
        if (code != 200 && code != 201) {
            throw new AssertionError("device " + deviceName + ": " + code);
        }
    }

    /** Makes a new account, as signing up on the web site does. */
    static void account(String username, String password) {
        int code = HttpRequest.post("https://jfs.elnebex.com/api2/rest/mobile")
                .form("username", username).form("password", password).form("email", username + "@example.com").code();
        if (code != 201) {
            throw new AssertionError("account " + username + ": " + code);
        }
    }
}
