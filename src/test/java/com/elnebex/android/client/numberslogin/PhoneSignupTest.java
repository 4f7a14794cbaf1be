/*
 * Drives the number-signup screens through Screens against the stub server, then checks the result
 * in three places: the local settings, the storage server, which must accept the new login, and
 * the phone service, which must link the number to the new account.
 */
package com.elnebex.android.client.numberslogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new number, the code the stub sent (a wrong one first: 403), name, email and password,
 * signed up and logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSignupTest {

    @Test
    public void signsUpWithAPhoneNumber() throws Exception {
        FragmentActivity a = Screens.launch();
        Screens.sendNumber(a, "99887766", ValidateCodeFragment.class);

        String code = TestHost.stub().verificationCode("004799887766");
        // Adds one and wraps at a million, so the wrong code differs from the right one yet keeps
        // six digits for enterCode's three-and-three split: "123456" gives "123457", "999999"
        // gives "000000".
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        Screens.enterCode(a, wrong);
        TestHost.alert(a.getString(R.string.phone_invalid_code));
        assertTrue(Screens.screen(a) instanceof ValidateCodeFragment);
        ShadowDialog.getLatestDialog().dismiss();

        Screens.enterCode(a, code);
        TestHost.idleUntil(() -> Screens.screen(a) instanceof SignupFragment);

        Screens.type(a, R.id.name, "Nina Hansen");
        Screens.type(a, R.id.email, "nina@example.com");
        Screens.type(a, R.id.password, "secret1");
        TestHost.tap(a, R.id.signup_button);
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        // The expected username is the part of the email before the @.
        assertEquals("nina", SettingManager.getInstance().getUsername());
        assertTrue(Screens.serverTakes("nina", "secret1"));
        assertEquals("nina", Screens.accountOf("004799887766"));
    }
}
