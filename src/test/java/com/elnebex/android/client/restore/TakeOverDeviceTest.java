package com.elnebex.android.client.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncronizeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A phone without a device of its own opens the backup screen; its unused-device dialog
 * (one Android device on the account) and its device-limit dialog (as many as the account allows,
 * 3) both lead to the device list in take-over mode; the picked device comes back to the backup
 * screen, which attaches this phone to it.
 */
@RunWith(RobolectricTestRunner.class)
public class TakeOverDeviceTest {

    @Test
    public void takeOverADevice() throws Exception {
        TestHost.stub();
        TestHost.androidDevice("testuser", "test1234", "Galaxy");
        TestHost.loggedIn("testuser", "test1234");

        Activity list = takeOverFrom(R.string.unused_device_message);
        list.onBackPressed();

        TestHost.androidDevice("testuser", "test1234", "Pixel");
        TestHost.androidDevice("testuser", "test1234", "Moto");
        Activity backup = RestoreSteps.pick(takeOverFrom(R.string.max_devices_message), "Pixel");
        assertTrue(backup instanceof SyncronizeActivity);
        TestHost.idleUntil(() -> SettingManager.getInstance().isCurrentDeviceInited());
        assertEquals("Pixel", SettingManager.getInstance().getDeviceName());
        assertEquals("Backup - Pixel", backup.getTitle().toString());
    }

    /** Drawer → Backup, the dialog with the message, its take-over button; returns the device list. */
    private static Activity takeOverFrom(int message) throws Exception {
        Activity backup = TestHost.drawer(TestHost.follow(TestHost.launch()), R.id.backup);
        AlertDialog dialog = (AlertDialog) TestHost.alert(backup.getString(message));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idleUntil(backup::isFinishing);
        Activity list = TestHost.follow(backup);
        assertTrue(list instanceof RestoreDeviceListActivity);
        assertEquals(list.getString(R.string.max_devices_takeover), list.getTitle().toString());
        return list;
    }
}
