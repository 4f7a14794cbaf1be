/*
 * Logs out from two places and checks each time, through assertLoggedOut, that the number login
 * screen is in front, that the screen left is finishing, and that a fresh launcher start also ends
 * there. The login is stored again between the two logouts because the first one leaves the app
 * logged out.
 */
package com.elnebex.android.client.numberslogin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.activity.FileBrowserListActivity;
import com.elnebex.android.client.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log out from the drawer and from the legacy screen's menu; the launcher then asks for a login. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logsOutFromTheDrawerAndTheLegacyMenu() throws Exception {
        TestHost.stub();
        TestHost.loggedIn("testuser", "test1234");
        Activity home = TestHost.launch();
        assertTrue(home instanceof MainActivity);
        assertLoggedOut(home, TestHost.drawer(home, R.id.logout));

        TestHost.loggedIn("testuser", "test1234");
        Activity legacy = TestHost.start(FileBrowserListActivity.class);
        TestHost.assertOwnBroadcastsOnly("AUTH_ERROR_KILL_ACTIVITY", "NETWORK_CONNECTION_CHANGE_EVENT");
        shadowOf(legacy).clickMenuItem(R.id.list_item_menu_logout);
        // follow gives the activity the menu click started, which the checks expect to be the
        // login screen.
        assertLoggedOut(legacy, TestHost.follow(legacy));
    }

    private static void assertLoggedOut(Activity from, Activity front) {
        assertTrue(front instanceof NumberLoginActivity);
        assertTrue(from.isFinishing());
        // The launcher start is followed to the activity it leads to, which must again be the
        // login screen.
        assertTrue(TestHost.follow(TestHost.launch()) instanceof NumberLoginActivity);
    }
}
