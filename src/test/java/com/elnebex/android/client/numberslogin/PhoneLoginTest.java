package com.elnebex.android.client.numberslogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.activity.UploadFileActivity;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/**
 * A known number on the first screen leads to the login, which goes on with the number's
 * account. Then the paths LoginFragment takes for a bare number (from a share started while logged
 * out), an unknown number and input that is neither a number, an email nor a username.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    @Test
    public void logsInWithAPhoneNumber() throws Exception {
        Locale.setDefault(new Locale("nb", "NO"));
        FragmentActivity a = Screens.launch();
        assertTrue(Screens.screen(a) instanceof FindNumberFragment);
        Screens.type(a, R.id.phone_number, "12345678");
        TestHost.tap(a, R.id.phone_number_send);
        TestHost.idleUntil(() -> Screens.screen(a) instanceof LoginFragment);
        assertEquals("+4712345678", Screens.text(a, R.id.usernameField));
        Screens.type(a, R.id.passwordField, "test1234");
        TestHost.tap(a, R.id.submit_password);
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        assertEquals("testuser", SettingManager.getInstance().getUsername());

        // A share started while logged out: a bare number gets the own country code and is looked
        // up ("12345678" is no username); after the login the share screen gets its file back
        SettingManager.getInstance().setUsername("");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClassName(RuntimeEnvironment.getApplication(), UploadFileActivity.class.getName())
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/note.txt"));
        FragmentActivity shareLogin = (FragmentActivity) TestHost.follow(TestHost.start(share));
        submit(shareLogin, "12345678");
        Intent back = TestHost.nextStarted();
        assertEquals(UploadFileActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("/sdcard/note.txt", back.getStringExtra("TEMP_UPLOAD_FILE_LIST"));
        assertEquals("testuser", SettingManager.getInstance().getUsername());

        // An unknown number is tried as typed; the field then shows its "+" form
        FragmentActivity b = submit("99999999");
        TestHost.idleUntil(() -> TestHost.alertMessage() != null);
        assertEquals("+4799999999", Screens.text(b, R.id.usernameField));
        ShadowDialog.getLatestDialog().dismiss();

        FragmentActivity c = submit("a!");
        assertEquals(c.getString(R.string.invalid_username), Screens.error(c, R.id.usernameField));
        assertFalse(c.isFinishing());
    }

    private static FragmentActivity submit(String user) throws Exception {
        return submit(TestHost.start(NumberLoginActivity.class), user);
    }

    private static FragmentActivity submit(FragmentActivity a, String user) throws Exception {
        Screens.type(a, R.id.usernameField, user);
        Screens.type(a, R.id.passwordField, "test1234");
        TestHost.tap(a, R.id.submit_password);
        return a;
    }
}
