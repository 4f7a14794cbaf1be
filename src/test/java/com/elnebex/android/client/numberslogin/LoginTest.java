/*
 * Walks from the first screen to the login fragment and submits it several times: with empty and
 * malformed fields, with a wrong password, then with the right one. Field checks run before any
 * request, so those steps see errors on the fields and no dialog. Only the correct password starts
 * MainActivity and stores the credentials and support link. After that, a launcher start opens the
 * home screen directly.
 */
package com.elnebex.android.client.numberslogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A first start, "I already have an account", username and password, MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logsInWithUsernameAndPassword() throws Exception {
        FragmentActivity a = Screens.launch();
        assertTrue(Screens.screen(a) instanceof FindNumberFragment);
        TestHost.tap(a, R.id.go_to_login);
        assertTrue(Screens.screen(a) instanceof LoginFragment);

        // Empty or malformed fields are marked on the field and nothing is sent
        TestHost.tap(a, R.id.submit_password);
        // An empty username is reported with the same invalid_email message as a malformed
        // address.
        assertEquals(a.getString(R.string.invalid_email), Screens.error(a, R.id.usernameField));
        Screens.type(a, R.id.usernameField, "testuser@example");
        TestHost.tap(a, R.id.submit_password);
        assertEquals(a.getString(R.string.invalid_email), Screens.error(a, R.id.usernameField));
        Screens.type(a, R.id.usernameField, "testuser");
        // A bare username passes the field check, so the empty password is the next field to be
        // marked.
        TestHost.tap(a, R.id.submit_password);
        assertEquals(a.getString(R.string.invalid_password), Screens.error(a, R.id.passwordField));
        // No dialog means none of these three taps sent a request.
        assertNull(ShadowDialog.getLatestDialog());

        // A wrong password shows the error and stays
        Screens.type(a, R.id.passwordField, "wrong1");
        TestHost.tap(a, R.id.submit_password);
        // The wrong password is refused by the server, so the test waits for the alert across the
        // request's round trip.
        TestHost.idleUntil(() -> TestHost.alertMessage() != null);
        assertEquals("401 Unauthorized", TestHost.alertMessage());
        assertFalse(a.isFinishing());
        // A refused login stores no username.
        assertEquals("", SettingManager.getInstance().getUsername());
        ShadowDialog.getLatestDialog().dismiss();

        Screens.type(a, R.id.passwordField, "test1234");
        TestHost.tap(a, R.id.submit_password);
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
        SettingManager s = SettingManager.getInstance();
        assertEquals("testuser", s.getUsername());
        assertEquals("test1234", s.getPassword());
        assertEquals("testuser", s.getPreviousUsername());
        // The login stores a support link, and it is an https one.
        assertTrue(s.getSupportLink().startsWith("https://"));
        // The launcher now opens the home screen
        Activity home = TestHost.launch();
        assertTrue(home instanceof MainActivity);
        assertFalse(home.isFinishing());
    }
}
