/*
 * Robolectric tests of the first-run wizard. The first test logs in through the app with no other
 * phone backed up: the restore option ends up hidden, and Skip finishes the wizard without
 * starting another activity. The second test creates an account on the server over HTTP, adds
 * another Android device to it, and stores the login with the first-start flag set, so launching
 * shows the wizard. Once the background tasks finish, the restore option is visible and leads to
 * the restore list. With the flag set again, Backup leads to the backup screen instead. tasksDone
 * waits on JottaAsyncTask's thread pool.
 */
package com.elnebex.android.client.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.activity.WizardActivity;
import com.elnebex.android.client.restore.RestoreDeviceListActivity;
import com.elnebex.android.client.sync.SyncronizeActivity;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.github.kevinsawicki.http.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;

/** The first-run wizard the launcher shows after a first login. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    @Test
    public void firstLoginShowsTheWizardWithoutRestoreWhenNoPhoneIsBackedUp() throws Exception {
        TestHost.stub();
        Activity wizard = TestHost.logIn("testuser", "test1234");
        assertTrue(wizard.getClass().getName(), wizard instanceof WizardActivity);
        View restore = wizard.findViewById(R.id.restoreDeviceContainer);
        // The restore option's visibility is settled by background work, so the test waits for it
        // rather than reading it once.
        TestHost.idleUntil(() -> restore.getVisibility() == View.GONE);

        // Skip: back to the home screen under it
        TestHost.tap(wizard, R.id.skipWizardButton);
        assertTrue(wizard.isFinishing());
        // No new activity was started, so Skip only closed the wizard over the screen below it.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void wizardOffersRestoreOfAnotherPhoneAndBackup() throws Exception {
        TestHost.stub();
        account("wizuser", "wiz12345");
        TestHost.androidDevice("wizuser", "wiz12345", "OldPhone");
        // A login that set the first start, as LoginManager leaves it
        SettingManager.getInstance().setUserInfo("wizuser", "wiz12345", true);
        SettingManager.getInstance().setFirstStartup(true);

        // The flag and stored login alone make the launcher open the wizard, without going through
        // the login screen.
        Activity wizard = TestHost.follow(TestHost.launch());
        assertTrue(wizard.getClass().getName(), wizard instanceof WizardActivity);
        // The restore option's visibility depends on background tasks, so it is read only after
        // they are done.
        tasksDone();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.restoreDeviceContainer).getVisibility());
        TestHost.tap(wizard, R.id.restoreDeviceButton);
        assertTrue(wizard.isFinishing());
        assertTrue(TestHost.follow(wizard) instanceof RestoreDeviceListActivity);

        // The flag is set again so the second launch begins in the same state as the first.
        SettingManager.getInstance().setFirstStartup(true);
        wizard = TestHost.follow(TestHost.launch());
        TestHost.tap(wizard, R.id.backupDeviceButton);
        assertTrue(wizard.isFinishing());
        assertTrue(TestHost.follow(wizard) instanceof SyncronizeActivity);
    }

    /** Makes a new account, as signing up on the web site does. */
    private static void account(String username, String password) {
        int code = HttpRequest.post("https://jfs.elnebex.com/api2/rest/mobile")
                .form("username", username).form("password", password).form("email", username + "@example.com").code();
        // Only 201 counts as success, and any other status is put into the failure message.
        if (code != 201) {
            throw new AssertionError("account " + username + ": " + code);
        }
    }

    /** Waits until the app's background tasks (JottaAsyncTask) have run and handed back their results. */
    private static void tasksDone() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) JottaAsyncTask.THREAD_POOL_EXECUTOR;
        // The pool must have no running task and an empty queue, since a queued task is not yet
        // counted as active.
        TestHost.idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }
}
