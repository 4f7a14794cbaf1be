package com.elnebex.android.client.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.restore.RestoreDeviceListActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The backup screen of a phone with no device yet, when the account has another Android device:
 * at the device limit it offers upgrade or take over; below it, a new device or take over.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLimitTest {

    @Test
    public void limitAndUnusedDeviceDialogs() throws Exception {
        StubServer stub = TestHost.stub();
        TestHost.device(ConnectivityManager.TYPE_WIFI);
        assertEquals(201, DeviceContent.webPost("/Old%20phone", "type=android&cid=old"));
        stub.setLimits("testuser", -1, 1);
        TestHost.loggedIn("testuser", "test1234");
        MainActivity main = (MainActivity) TestHost.follow(TestHost.launch());

        DeviceContent.drawerToBackup(main);
        AlertDialog limit = dialog(R.string.max_devices_message);
        limit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idleUntil(() -> true);
        Intent takeOver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RestoreDeviceListActivity.class.getName(), takeOver.getComponent().getClassName());
        assertTrue(takeOver.getBooleanExtra("TAKEOVER", false));

        stub.setLimits("testuser", -1, 3);
        SyncronizeActivity screen = DeviceContent.drawerToBackup(main);
        dialog(R.string.unused_device_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> SettingManager.getInstance().isCurrentDeviceInited() && DeviceContent.row(screen, 5) != null);
        assertEquals("robolectric", SettingManager.getInstance().getDeviceName());
    }

    private static AlertDialog dialog(int message) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(message);
        TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
