package com.elnebex.android.client.sync;

import static org.junit.Assert.assertEquals;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.numberslogin.NumberLoginActivity;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Refused credentials (401 to the upload check; the password was changed on the web): automatic
 * backup off, the queue emptied, the login screen, and a notification asking to log in again.
 */
@RunWith(RobolectricTestRunner.class)
public class RefusedLoginTest {

    @Test
    public void refusedLoginStopsTheBackupAndAsksToLogIn() throws Exception {
        StubServer stub = TestHost.stub();
        DeviceContent.photo(7, "beach.jpg", "a photo".getBytes("UTF-8"));
        SyncronizeActivity screen = DeviceContent.openBackupScreen();
        stub.setPassword("testuser", "changed on the web");
        DeviceContent.photoBackupStops(screen);
        assertEquals(0, UploadQueueProducerService.elementsToUpload());
        assertEquals(NumberLoginActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        String title = RuntimeEnvironment.getApplication().getString(R.string.account_auth_error_title);
        TestHost.idleUntil(() -> title.equals(DeviceContent.notificationTitle(1)));
    }
}
