/*
 * Puts one photo on the device, opens the backup screen, and only then lowers the user's storage
 * limits on the server, so the photo's upload meets a full account. It then checks the queue
 * count, which screen follows the backup screen, that screen's alert dialog, and the title of
 * notification 1. The broadcast check is set before the limits change.
 */
package com.elnebex.android.client.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A full account (507 to the upload): automatic backup off, the queue emptied, the backup screen
 * gives way to the home screen with the no-space dialog, and a warning notification follows.
 */
@RunWith(RobolectricTestRunner.class)
public class FullAccountTest {

    @Test
    public void fullAccountStopsTheBackupAndTellsTheUser() throws Exception {
        StubServer stub = TestHost.stub();
        DeviceContent.photo(7, "beach.jpg", "a photo".getBytes("UTF-8"));
        SyncronizeActivity screen = DeviceContent.openBackupScreen();
        TestHost.assertOwnBroadcastsOnly("NO_MORE_SPACE_KILL_ACTIVITY", "ACTION_SYNCRONIZE_FILE_EVENT", "SYNCRONIZE_SYNC_DONE");
        stub.setLimits("testuser", 1, 3);
        DeviceContent.photoBackupStops(screen);
        // Nothing may stay queued once the backup has stopped.
        assertEquals(0, UploadQueueProducerService.elementsToUpload());

        // `follow` gives the activity the backup screen handed over to. That must be the home
        // screen, and the dialog checked below is the latest one it shows.
        assertTrue(TestHost.follow(screen) instanceof MainActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String full = RuntimeEnvironment.getApplication().getString(R.string.account_insufficient_storage_title);
        assertTrue(dialog.isShowing());
        assertEquals(full, shadowOf(dialog).getTitle().toString());
        // Polled rather than asserted at once, because the notification comes after the dialog. It
        // carries the same title string as the dialog.
        TestHost.idleUntil(() -> full.equals(DeviceContent.notificationTitle(1)));
    }
}
