/*
 * Follows the two ways to the upgrade page in one test. With three other Android devices on the
 * account, the backup screen reached from the first-login wizard shows the device-limit dialog,
 * and its positive button opens the upgrade page with the username and a token. Fetching that URL
 * from the stub shows the token signs the page in. After the stored password is changed, the
 * no-more-space dialog, triggered through a launch-intent extra, opens the bare page with no
 * query. dialogTitled waits for the right dialog, because both dialogs appear only after
 * asynchronous work.
 */
package com.elnebex.android.client.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.sync.SyncronizeActivity;
import com.github.kevinsawicki.http.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The upgrade page, from the device-limit and the no-more-space dialogs. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void upgradeOpensTheAccountsPageSignedInWithAToken() throws Exception {
        TestHost.stub();
        // The account's three devices (its limit) are other phones
        TestHost.androidDevice("testuser", "test1234", "PhoneA");
        TestHost.androidDevice("testuser", "test1234", "PhoneB");
        TestHost.androidDevice("testuser", "test1234", "PhoneC");

        // First login, wizard → Back up: the backup screen finds the device limit reached
        Activity wizard = TestHost.logIn("testuser", "test1234");
        TestHost.tap(wizard, R.id.backupDeviceButton);
        Activity backup = TestHost.follow(wizard);
        assertTrue(backup instanceof SyncronizeActivity);
        AlertDialog limit = dialogTitled(R.string.max_devices_title);
        limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String page = TestHost.nextStarted().getDataString();
        // The page URL is passed as the assertion message, so a failure shows what was opened.
        assertTrue(page, page.startsWith("https://www.elnebex.com/upgrade?username=testuser&token="));
        // The token signs the page in
        HttpRequest get = HttpRequest.get(page);
        assertEquals(200, get.code());
        assertTrue(get.body().contains("Signed in as testuser"));

        // No more space, and no token to be had (the stored password no longer holds): the bare page
        SettingManager.getInstance().setPassword("changed");
        Intent home = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher intent carries the extra whose key and value are both
        // SHOW_NO_MORE_SPACE_DIALOG.
        TestHost.start(home.putExtra("SHOW_NO_MORE_SPACE_DIALOG", "SHOW_NO_MORE_SPACE_DIALOG"));
        AlertDialog full = dialogTitled(R.string.account_insufficient_storage_title);
        full.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without a token the link is the plain upgrade URL, with no username or token query.
        assertEquals("https://www.elnebex.com/upgrade", TestHost.nextStarted().getDataString());
    }

    /**
     * Waits until the latest alert dialog is showing and its title equals the given string
     * resource, then returns it. String.valueOf turns a missing title into "null", which never
     * matches a real title.
     */
    private static AlertDialog dialogTitled(int title) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(title);
        TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
