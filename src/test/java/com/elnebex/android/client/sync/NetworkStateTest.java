/*
 * Checks `NetworkStateReceiver.isUploadAllowed` against the Wi-Fi and mobile settings, the
 * connection type and the full-storage state, for manual and automatic uploads. A second test
 * loses Wi-Fi on the open backup screen, queues contacts and photos, drops photos, and checks that
 * only the contact is uploaded once Wi-Fi returns.
 */
package com.elnebex.android.client.sync;

import static com.elnebex.android.client.sync.DeviceContent.CONTACTS_ROW;
import static com.elnebex.android.client.sync.DeviceContent.PHOTOS_ROW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.contentobserver.NetworkStateReceiver;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The network: which connection may carry uploads, and what losing and getting back the network
 * does on the backup screen (the no-connection dialog; the queue waits, and resumes).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    @Test
    public void wifiAndMobileRule() throws Exception {
        SettingManager settings = SettingManager.getInstance();
        // With the default settings and network, an automatic upload is allowed.
        assertTrue(NetworkStateReceiver.isUploadAllowed(false));
        settings.setAutoBackupWifi(false);
        // a manual upload lifts only the mobile setting
        assertFalse(NetworkStateReceiver.isUploadAllowed(true));

        // Mobile data: an automatic upload is refused while the 3G setting is off, and a manual
        // upload is allowed.
        TestHost.setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        assertFalse(NetworkStateReceiver.isUploadAllowed(false));
        assertTrue(NetworkStateReceiver.isUploadAllowed(true));
        // Turning on the 3G setting lets automatic uploads use mobile data too.
        settings.setAutoBackup3g(true);
        assertTrue(NetworkStateReceiver.isUploadAllowed(false));

        // With no connection at all, not even a manual upload is allowed.
        TestHost.setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        assertFalse(NetworkStateReceiver.isUploadAllowed(true));

        // a full account stops the uploads on Wi-Fi too
        settings.setAutoBackupWifi(true);
        TestHost.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(NetworkStateReceiver.isUploadAllowed(true));
        // The full-storage state wins even on Wi-Fi with every setting on.
        NetworkStateReceiver.setNoMoreStorageState();
        assertFalse(NetworkStateReceiver.isUploadAllowed(true));
    }

    @Test
    public void lostNetworkShowsTheDialogAndItsReturnResumesTheUploads() throws Exception {
        // Set explicitly so that losing Wi-Fi leaves no permitted connection.
        SettingManager.getInstance().setAutoBackupWifi(true);
        SettingManager.getInstance().setAutoBackup3g(false);
        StubServer stub = TestHost.stub();
        DeviceContent.photo(7, "beach.jpg", "a photo".getBytes("UTF-8"));
        DeviceContent.contact(12, "Ann Smith", "+4799999999");
        SyncronizeActivity screen = DeviceContent.openBackupScreen();

        TestHost.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        // The latest dialog after the disconnect must be the no-connection dialog, checked by its
        // text view's string.
        Dialog noNet = ShadowDialog.getLatestDialog();
        assertTrue(noNet.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_net_connection_warning),
                ((TextView) noNet.findViewById(R.id.dialogText)).getText().toString());

        // both wait for the network; photos switched off again drops them
        DeviceContent.toggle(screen, CONTACTS_ROW);
        DeviceContent.toggle(screen, PHOTOS_ROW);
        // Both types are queued while offline: one contact and one photo make 2.
        DeviceContent.runServicesUntil(() -> UploadQueueProducerService.elementsToUpload() == 2);
        DeviceContent.toggle(screen, PHOTOS_ROW);
        // Switching photos off takes the photo out of the queue, leaving the contact.
        TestHost.idleUntil(() -> UploadQueueProducerService.elementsToUpload() == 1);

        TestHost.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // Reconnecting closes the same dialog instance.
        assertFalse(noNet.isShowing());
        DeviceContent.runServicesUntil(() -> "1 of 1 backed up".equals(DeviceContent.status(screen, CONTACTS_ROW)));
        assertTrue(stub.fileBytes("testuser", "/robolectric/Contacts/contact_12.json") != null);
        // The photo dropped before the network came back must never reach the server.
        assertNull(stub.fileBytes("testuser", "/robolectric/Media/Image/beach.jpg"));
    }
}
