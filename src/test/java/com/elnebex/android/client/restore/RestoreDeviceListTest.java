/*
 * Launches the app logged in and opens Restore from the drawer twice. The first time the account
 * has no Android device, so a dialog's OK closes the list and returns to the main screen. The
 * second time two devices are registered, the list shows them, and picking one opens the restore
 * screen for that device.
 */
package com.elnebex.android.client.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drawer → Restore lists the account's Android devices (not the virtual ones); with none it
 * says so; the picked one opens the restore screen for it.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreDeviceListTest {

    @Test
    public void pickADevice() throws Exception {
        TestHost.stub();
        TestHost.loggedIn("testuser", "test1234");

        // the seeded account has no Android device
        Activity list = TestHost.drawer(TestHost.follow(TestHost.launch()), R.id.restore);
        assertTrue(list instanceof RestoreDeviceListActivity);
        AlertDialog none = (AlertDialog) TestHost.alert(list.getString(R.string.no_device_restore_message));
        none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(list::isFinishing);
        assertEquals(MainActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());

        TestHost.androidDevice("testuser", "test1234", "Galaxy");
        TestHost.androidDevice("testuser", "test1234", "Pixel");
        Activity devices = TestHost.drawer(TestHost.follow(TestHost.launch()), R.id.restore);
        ListView rows = (ListView) devices.findViewById(R.id.android_device_list);
        // Waits for the adapter before reading rows, because until it is set there is nothing to
        // count.
        TestHost.idleUntil(() -> rows.getAdapter() != null);
        assertEquals(2, rows.getAdapter().getCount());
        // The first row is expected to be Galaxy, the device registered first.
        assertEquals("Galaxy", ((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.android_device_name)).getText().toString());

        Activity restore = RestoreSteps.pick(devices, "Pixel");
        assertTrue(restore instanceof RestoreActivity);
        // The picked name reaches the restore screen as an intent extra, and the screen's title is
        // built from it.
        assertEquals("Pixel", restore.getIntent().getStringExtra("com.jotta.client.DEVICE_NAME"));
        assertEquals("Restore - Pixel", restore.getTitle().toString());
    }
}
