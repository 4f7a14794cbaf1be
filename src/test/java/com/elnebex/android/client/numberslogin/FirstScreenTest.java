/*
 * Starts NumberLoginActivity under different stored number-login settings and checks which
 * fragment it shows first. first() starts a fresh activity for each check. A setting made in one
 * step stays for the next unless it is reset, so the order of the steps matters.
 */
package com.elnebex.android.client.numberslogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * NumberLoginActivity's first screen from the stored number-login state, kept over a rotation; a
 * number the service refuses (400).
 */
@RunWith(RobolectricTestRunner.class)
public class FirstScreenTest {

    @Test
    public void choosesTheFirstScreen() throws Exception {
        TestHost.stub();
        SettingManager s = SettingManager.getInstance();

        FragmentActivity a = TestHost.start(NumberLoginActivity.class);
        assertTrue(Screens.screen(a) instanceof FindNumberFragment);
        // A number the service refuses (400) is marked on its field
        Screens.sendNumber(a, "123", FindNumberFragment.class);
        TestHost.idleUntil(() -> a.getString(R.string.phone_number_invalid).equals(Screens.error(a, R.id.phone_number)));
        // A rotation keeps the screen and what is typed on it
        ActivityController<NumberLoginActivity> c = Robolectric.buildActivity(NumberLoginActivity.class).setup();
        Screens.type(c.get(), R.id.phone_number, "1234");
        c.recreate();
        assertEquals("1234", Screens.text(c.get(), R.id.phone_number));

        s.setNumLoginUsername("testuser");
        assertEquals(LoginFragment.class, first());
        // Clearing the number-login username shows that the previous username alone also leads to
        // the login screen.
        s.setNumLoginUsername("");
        s.setPreviousUsername("testuser");
        assertEquals(LoginFragment.class, first());
        s.setNumLoginNumber("004799887744");
        // A stored number with a pending verification id, not yet verified, opens code validation.
        // Marking it verified then opens sign-up.
        s.setNumLoginVerificationId("pending");
        assertEquals(ValidateCodeFragment.class, first());
        s.setNumLoginNumberIsVerified(true);
        assertEquals(SignupFragment.class, first());
    }

    /**
     * Each call starts a new activity, so it reads the settings as they stand at that moment.
     */
    private static Class<? extends Fragment> first() {
        return Screens.screen(TestHost.start(NumberLoginActivity.class)).getClass();
    }
}
