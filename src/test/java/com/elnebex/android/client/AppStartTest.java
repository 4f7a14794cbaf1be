/*
 * One Robolectric test walks the app's start twice. It drains the services the Application started
 * and checks the user agent. It then launches logged out and follows to the number login, stores a
 * login, and launches again to reach MainActivity's drawer. TestHost supplies the stub server, the
 * launching and the following of started activities; HostApplication has set storage and Wi-Fi
 * before onCreate.
 */
package com.elnebex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.elnebex.android.client.browse.FileBrowserContainerFragment;
import com.elnebex.android.client.contentobserver.ContentObserverService;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.numberslogin.FindNumberFragment;
import com.elnebex.android.client.numberslogin.NumberLoginActivity;
import com.elnebex.android.client.sync.SyncQueueNotifierService;
import com.elnebex.android.client.sync.WatchdogService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The app starts from its launcher. The Application's init ran; a logged-out user lands
 * on the login screen, a stored login on MainActivity with its drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsToLoginScreenOrToDrawerWithStoredLogin() throws Exception {
        TestHost.stub();
        Application app = RuntimeEnvironment.getApplication();

        // init() ran in the Application's onCreate
        Set<String> services = new HashSet<String>();
        Intent service;
        // getNextStartedService consumes each recorded intent, so the loop empties the queue. A
        // set is enough, since only membership is checked, and its text serves as the failure
        // message.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            services.add(service.getComponent().getClassName());
        }
        assertTrue(services.toString(), services.contains(SyncQueueNotifierService.class.getName()));
        assertTrue(services.toString(), services.contains(WatchdogService.class.getName()));
        assertTrue(services.toString(), services.contains(ContentObserverService.class.getName()));
        // Expects " JANDROID/<version name>/<version code> (<user_agent_name>)" inside the agent;
        // contains is used because other text comes before it.
        assertTrue(MyApplicationAbstract.USER_AGENT, MyApplicationAbstract.USER_AGENT.contains(" JANDROID/"
                + MyApplicationAbstract.APP_VERSION_NAME + "/" + MyApplicationAbstract.APP_VERSION_CODE
                + " (" + app.getString(R.string.user_agent_name) + ")"));

        // Logged out: the launcher hands over to the number login, which starts at its first step
        Activity launcher = TestHost.launch();
        assertTrue(launcher instanceof MainActivity);
        // follow starts each app activity the launcher asked for and returns the last one,
        // skipping intents for other packages.
        Activity front = TestHost.follow(launcher);
        // MainActivity has to finish itself when it hands over to the login.
        assertTrue(launcher.isFinishing());
        assertTrue(front.getClass().getName(), front instanceof NumberLoginActivity);
        assertTrue(((AppCompatActivity) front).getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof FindNumberFragment);

        // With a stored login the launcher stays, showing its drawer and the Sync folder
        TestHost.loggedIn("testuser", "test1234");
        // The first launch's started intents were consumed above, so this follow sees only what
        // the new launch asks for.
        Activity main = TestHost.follow(TestHost.launch());
        assertTrue(main.getClass().getName(), main instanceof MainActivity);
        assertFalse(main.isFinishing());
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        assertNotNull(drawer);
        assertNotNull(nav.getMenu().findItem(R.id.sync_folder));
        assertEquals("testuser", ((TextView) nav.getHeaderView(0).findViewById(R.id.username)).getText().toString());
        assertTrue(((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof FileBrowserContainerFragment);
    }
}
