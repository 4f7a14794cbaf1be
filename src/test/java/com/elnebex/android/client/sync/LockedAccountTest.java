/*
 * Puts a photo on the device, opens the backup screen, then marks the account locked on the server
 * and lets the photo backup run into that. It then checks the receiver's static lock flag and the
 * upload rule, the latest toast, and which activity was started next.
 */
package com.elnebex.android.client.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.numberslogin.NumberLoginActivity;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A locked account (423 to the upload check): automatic backup off, no more uploads, a toast, and
 * the user is logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class LockedAccountTest {

    @Test
    public void lockedAccountStopsTheBackupAndLogsOut() throws Exception {
        StubServer stub = TestHost.stub();
        DeviceContent.photo(7, "beach.jpg", "a photo".getBytes("UTF-8"));
        SyncronizeActivity screen = DeviceContent.openBackupScreen();
        stub.setLocked("testuser", true);
        DeviceContent.photoBackupStops(screen);
        assertTrue(NetworkStateReceiver.accountIsLocked);
        // `true` asks about a manual upload, which even lifts the mobile-data setting, so a
        // `false` here means the lock overrides every network setting.
        assertFalse(NetworkStateReceiver.isUploadAllowed(true));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_locked_msg), ShadowToast.getTextOfLatestToast());
        // The next started intent must name the login screen, which shows that the user was logged
        // out.
        assertEquals(NumberLoginActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
    }
}
