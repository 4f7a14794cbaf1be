package com.elnebex.android.client.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.activity.WizardActivity;
import com.elnebex.android.client.restore.RestoreDeviceListActivity;
import com.elnebex.android.client.sync.SyncronizeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 8, job 2: the first-run wizard the launcher shows after a first login. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    @Test
    public void firstLoginShowsTheWizardWithoutRestoreWhenNoPhoneIsBackedUp() throws Exception {
        TestHost.stub();
        TestHost.device(ConnectivityManager.TYPE_WIFI);
        Activity wizard = Steps.logIn("testuser", "test1234");
        assertTrue(wizard.getClass().getName(), wizard instanceof WizardActivity);
        View restore = wizard.findViewById(R.id.restoreDeviceContainer);
        TestHost.idleUntil(() -> restore.getVisibility() == View.GONE);

        // Skip: back to the home screen under it
        Steps.tap(wizard, R.id.skipWizardButton);
        assertTrue(wizard.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void wizardOffersRestoreOfAnotherPhoneAndBackup() throws Exception {
        TestHost.stub();
        TestHost.device(ConnectivityManager.TYPE_WIFI);
        Steps.account("wizuser", "wiz12345");
        Steps.otherPhone("wizuser", "wiz12345", "OldPhone");
        // A login that set the first start, as LoginManager leaves it
        SettingManager.getInstance().setUserInfo("wizuser", "wiz12345", true);
        SettingManager.getInstance().setFirstStartup(true);

        Activity wizard = TestHost.follow(TestHost.launch());
        assertTrue(wizard.getClass().getName(), wizard instanceof WizardActivity);
        Steps.tasksDone();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.restoreDeviceContainer).getVisibility());
        Steps.tap(wizard, R.id.restoreDeviceButton);
        assertTrue(wizard.isFinishing());
        assertTrue(TestHost.follow(wizard) instanceof RestoreDeviceListActivity);

        SettingManager.getInstance().setFirstStartup(true);
        wizard = TestHost.follow(TestHost.launch());
        Steps.tap(wizard, R.id.backupDeviceButton);
        assertTrue(wizard.isFinishing());
        assertTrue(TestHost.follow(wizard) instanceof SyncronizeActivity);
    }
}
