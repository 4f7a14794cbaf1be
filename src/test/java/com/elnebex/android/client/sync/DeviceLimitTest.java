/*
 * Checks the dialogs on the backup screen when the account already has another Android device.
 * With the stub's limit set to 1, the limit dialog's negative button starts the restore list in
 * takeover mode. After the limit is raised to 3, the same drawer entry shows the unused-device
 * dialog. Its positive button makes this phone a new device named robolectric, and the backup rows
 * appear.
 */
package com.elnebex.android.client.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.restore.RestoreDeviceListActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The backup screen of a phone with no device yet, when the account has another Android device:
 * at the device limit it offers upgrade or take over; below it, a new device or take over.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLimitTest {

    @Test
    public void limitAndUnusedDeviceDialogs() throws Exception {
        StubServer stub = TestHost.stub();
        TestHost.androidDevice("testuser", "test1234", "OldPhone");
        stub.setLimits("testuser", -1, 1);
        TestHost.loggedIn("testuser", "test1234");
        Activity main = TestHost.follow(TestHost.launch());

        TestHost.drawer(main, R.id.backup);
        AlertDialog limit = (AlertDialog) TestHost.alert(main.getString(R.string.max_devices_message));
        // The negative button of the limit dialog is the take-over choice, shown by the TAKEOVER
        // extra being true.
        limit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent takeOver = TestHost.nextStarted();
        assertEquals(RestoreDeviceListActivity.class.getName(), takeOver.getComponent().getClassName());
        assertTrue(takeOver.getBooleanExtra("TAKEOVER", false));

        // The drawer is opened again so the screen rereads the raised limit.
        stub.setLimits("testuser", -1, 3);
        SyncronizeActivity screen = (SyncronizeActivity) TestHost.drawer(main, R.id.backup);
        AlertDialog unused = (AlertDialog) TestHost.alert(main.getString(R.string.unused_device_message));
        unused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the device exists and the sixth row (index 5) has been laid out.
        TestHost.idleUntil(() -> SettingManager.getInstance().isCurrentDeviceInited() && DeviceContent.row(screen, 5) != null);
        assertEquals("robolectric", SettingManager.getInstance().getDeviceName());
    }
}
