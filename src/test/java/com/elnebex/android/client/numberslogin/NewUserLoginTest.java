/*
 * Sets up an earlier session for olduser, with auto-login off, then logs in as testuser and
 * answers the question about switching accounts. Cancelling must leave olduser's username and
 * session id untouched. Confirming starts MainActivity, clears the old session id, client id,
 * device name and image auto-backup, and marks a first startup again. The same question text
 * serves both taps, since it names olduser.
 */
package com.elnebex.android.client.numberslogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging in with another account than the last one asks first and clears the old one's state. */
@RunWith(RobolectricTestRunner.class)
public class NewUserLoginTest {

    @Test
    public void asksAndClearsTheOldAccount() throws Exception {
        // An earlier session: olduser logged in, set up backups on this device, logged out
        TestHost.stub();
        SettingManager s = SettingManager.getInstance();
        TestHost.loggedIn("olduser", "oldpass");
        // Recording olduser as the last user is what makes a login under another name ask first.
        s.updateLastUserLoggedIn();
        s.setSID("old-sid");
        s.setCID("old-cid");
        s.setDeviceName("Old phone");
        JottaBackupPreferenceManager.setAutoStore(SyncType.IMAGE, true);
        // With auto-login off, the launch below shows the login fragment rather than the home
        // screen.
        s.setAutoLogin(false);

        FragmentActivity a = Screens.launch();
        assertTrue(Screens.screen(a) instanceof LoginFragment);
        Screens.type(a, R.id.usernameField, "testuser");
        Screens.type(a, R.id.passwordField, "test1234");
        String question = a.getString(R.string.login_newuser_message, "olduser");

        // Cancel leaves everything as it was
        TestHost.tap(a, R.id.submit_password);
        AlertDialog ask = (AlertDialog) TestHost.alert(question);
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waiting until the dialog closes lets the cancel finish before the settings are read.
        TestHost.idleUntil(() -> !ask.isShowing());
        assertEquals("olduser", s.getUsername());
        assertEquals("old-sid", s.getSID());

        TestHost.tap(a, R.id.submit_password);
        AlertDialog again = (AlertDialog) TestHost.alert(question);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        assertEquals("testuser", s.getUsername());
        assertEquals("testuser", s.getPreviousUsername());
        assertNull(s.getSID());
        assertNull(s.getCID());
        assertNull(s.getDeviceName());
        assertFalse(JottaBackupPreferenceManager.isAutoStore(SyncType.IMAGE));
        // The first-startup flag is set again, as for an account new to this device.
        assertTrue(s.isFirstStartup());
    }
}
