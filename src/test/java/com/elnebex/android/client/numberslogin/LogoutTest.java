package com.elnebex.android.client.numberslogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.NavigationView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.activity.FileBrowserListActivity;
import com.elnebex.android.client.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: log out from the drawer and from the legacy screen's menu; the launcher then asks for a login. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logsOutFromTheDrawerAndTheLegacyMenu() throws Exception {
        TestHost.stub();
        TestHost.loggedIn("testuser", "test1234");
        Activity home = TestHost.launch();
        assertTrue(home instanceof MainActivity);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.logout, 0);
        assertLoggedOut(home);

        TestHost.loggedIn("testuser", "test1234");
        Activity legacy = Screens.open(FileBrowserListActivity.class);
        shadowOf(legacy).clickMenuItem(R.id.list_item_menu_logout);
        assertLoggedOut(legacy);
    }

    private static void assertLoggedOut(Activity from) throws Exception {
        assertEquals(NumberLoginActivity.class.getName(), Screens.started());
        assertTrue(from.isFinishing());
        assertTrue(TestHost.follow(TestHost.launch()) instanceof NumberLoginActivity);
    }
}
