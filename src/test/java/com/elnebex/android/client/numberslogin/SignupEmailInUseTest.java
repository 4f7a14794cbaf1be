/*
 * Runs the number signup as far as the signup form, submits an email the stub already holds, and
 * follows the offered login instead of creating an account. The login screen arrives with that
 * email filled in. After logging in with the same password, the verified number must come to name
 * that account.
 */
package com.elnebex.android.client.numberslogin;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing up with an email in use (409) offers its login; after it the verified number is the account's. */
@RunWith(RobolectricTestRunner.class)
public class SignupEmailInUseTest {

    @Test
    public void logsInInsteadAndClaimsTheNumber() throws Exception {
        FragmentActivity a = Screens.launch();
        Screens.sendNumber(a, "99887755", ValidateCodeFragment.class);
        Screens.enterCode(a, TestHost.stub().verificationCode("004799887755"));
        TestHost.idleUntil(() -> Screens.screen(a) instanceof SignupFragment);

        Screens.type(a, R.id.name, "Test User");
        Screens.type(a, R.id.email, "testuser@example.com");
        Screens.type(a, R.id.password, "test1234");
        TestHost.tap(a, R.id.signup_button);
        // The offer's text includes the email that was already in use, and its positive button
        // leads to the login screen.
        AlertDialog offer = (AlertDialog) TestHost.alert(
                a.getString(R.string.phone_signup_login, "testuser@example.com"));
        assertEquals(a.getString(R.string.phone_email_in_use), Screens.error(a, R.id.email));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> Screens.screen(a) instanceof LoginFragment);
        assertEquals("testuser@example.com", Screens.text(a, R.id.usernameField));

        Screens.type(a, R.id.passwordField, "test1234");
        TestHost.tap(a, R.id.submit_password);
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        assertEquals("testuser", SettingManager.getInstance().getUsername());
        // Polled rather than asserted once: the phone service has to report the account for the
        // verified number within TestHost's wait.
        TestHost.idleUntil(() -> "testuser".equals(Screens.accountOf("004799887755")));
    }
}
