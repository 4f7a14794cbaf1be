/*
 * Fills the four sign-up fields and taps create through fill, then reads the alert each attempt
 * raises via TestHost.alert, dismissing it before the next try. The attempts run in order:
 * mismatched passwords, a taken username, the stub set unavailable, then a good account whose
 * confirmation leads to MainActivity. The stub's unavailable flag carries over between steps, so
 * it is reset before the successful attempt.
 */
package com.elnebex.android.client.numberslogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.activity.CreateAccountActivity;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The legacy sign-up screen, started directly, creates the account on the server and logs in;
 * a service that is down, at the creation or at the login after it, is told.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

    @Test
    public void createsTheAccount() throws Exception {
        TestHost.stub();
        Activity a = TestHost.start(CreateAccountActivity.class);

        fill(a, "legacy1", "legacy1@example.com", "secret12", "secret13");
        // The mismatch message is matched with a leading newline, exactly as the alert shows it.
        TestHost.alert("\n" + a.getString(R.string.invalid_password_not_same)).dismiss();

        // testuser already exists in the stub, so creation is refused even though the passwords
        // match.
        fill(a, "testuser", "legacy1@example.com", "secret12", "secret12");
        TestHost.alert("Could not create new account, username or email is unavailable!"
                + " Try another email and/or username.").dismiss();

        // The service is down (503): the failure is told too
        TestHost.stub().setUnavailable(true);
        fill(a, "legacy1", "legacy1@example.com", "secret12", "secret12");
        TestHost.alert(ERROR).dismiss();
        TestHost.stub().setUnavailable(false);

        fill(a, "legacy1", "legacy1@example.com", "secret12", "secret12");
        AlertDialog done = (AlertDialog) TestHost.alert(a.getString(R.string.user_created));
        // The server accepting legacy1 with secret12 shows the account was created before the
        // dialog is confirmed.
        assertTrue(Screens.serverTakes("legacy1", "secret12"));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        assertEquals("legacy1", SettingManager.getInstance().getUsername());

        // A second account on this phone, confirmed; the service goes down before the login
        // fetches its links: the progress closes, the failure is told and the screen stays
        Activity b = TestHost.start(CreateAccountActivity.class);
        fill(b, "legacy2", "legacy2@example.com", "secret12", "secret12");
        AlertDialog created = (AlertDialog) TestHost.alert(b.getString(R.string.user_created));
        // Taking the service down after creation but before confirming makes the failure land on
        // the login that follows, not on the creation.
        TestHost.stub().setUnavailable(true);
        created.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This phone last logged in as legacy1, so the question about switching accounts names
        // legacy1.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) TestHost.alert(
                b.getString(R.string.login_newuser_message, "legacy1"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.alert(b.getString(R.string.phone_error_try_again));
        // No progress dialog may still be showing once the failure alert is up.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
        assertFalse(b.isFinishing());
        // No activity was started, so the failed login did not go on to MainActivity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static final String ERROR =
            "An error occurred during account creation, please goto http://www.cloudstorage.example/support";

    /**
     * again is the repeated password. The tap sends all four fields, and the caller reads the
     * outcome from the alert that follows.
     */
    private static void fill(Activity a, String username, String email, String password, String again)
            throws Exception {
        Screens.type(a, R.id.create_user_username, username);
        Screens.type(a, R.id.create_user_email, email);
        Screens.type(a, R.id.create_user_pass, password);
        Screens.type(a, R.id.create_user_pass2, again);
        TestHost.tap(a, R.id.create_user_button);
    }
}
