package com.elnebex.android.client.sync;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.tasks.JottaAsyncTask;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;

/**
 * The backup screen makes the device, and the network is gone before its mount points are made:
 * the setup dialog closes, the error shows, and confirming it closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

    @Test
    public void mountPointFailureIsShown() throws Exception {
        StubServer stub = TestHost.stub();
        TestHost.loggedIn("testuser", "test1234");
        Activity main = TestHost.follow(TestHost.launch());
        // the app's requests, one after another, wait while the screen opens
        CountDownLatch opened = TestHost.holdRequests();
        SyncronizeActivity screen = (SyncronizeActivity) TestHost.drawer(main, R.id.backup);
        opened.countDown();
        // one main-thread step at a time, until the device's request is on its way
        String title = screen.getString(R.string.initDeviceDialogTitle);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && title.equals("" + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()))) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        Dialog setup = ShadowDialog.getLatestDialog();
        // the network goes after that request, before the mount points'
        JottaAsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                stub.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        String failed = String.format(screen.getString(R.string.could_not_create_device_message), "");
        TestHost.idleUntil(() -> TestHost.alertMessage() != null && TestHost.alertMessage().startsWith(failed));
        assertFalse(setup.isShowing());
        assertFalse(SettingManager.getInstance().isCurrentDeviceInited());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(screen::isFinishing);
    }
}
