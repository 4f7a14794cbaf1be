package com.elnebex.android.client.restore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;

import com.elnebex.android.client.R;
import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * A running restore is cancelled with the button and, the next time, by the network going
 * away; each time the service stops, the screen closes and the cancel flag is cleared, so a third
 * restore runs to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreCancelTest {

    @Test
    public void cancelledRestoreStopsAndANewOneRuns() throws Exception {
        StubServer stub = TestHost.stub();
        TestHost.androidDevice("testuser", "test1234", "Galaxy");
        stub.putFile("testuser", "/Galaxy/Contacts/contact_1.json",
                "{\"name\":\"Bo\",\"numbers\":[],\"emails\":[],\"addresses\":[]}".getBytes("UTF-8"));
        stub.putFile("testuser", "/Galaxy/Media/Image/photo.png", RestoreSteps.PHOTO);
        TestHost.loggedIn("testuser", "test1234");

        // the button, right after the restore started
        Activity restore = start(SyncType.CONTACTS, SyncType.IMAGE);
        ServiceController<RestoreService> service = RestoreSteps.runStartedService();
        TestHost.tap(restore, R.id.perform_restore_button);
        cancelled(restore, service);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());

        // the network going away
        restore = start(SyncType.IMAGE);
        service = RestoreSteps.runStartedService();
        TestHost.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        cancelled(restore, service);

        // a new restore runs to its end
        TestHost.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        Activity last = start(SyncType.IMAGE);
        RestoreSteps.runStartedService();
        TestHost.idleUntil(() -> !Configuration.isRestoring() && "1 of 1".equals(RestoreSteps.status(last, SyncType.IMAGE)));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().toString(),
                ShadowMediaScannerConnection.getSavedPaths().stream().anyMatch(p -> p.endsWith("/Galaxy/Media/Image/photo.png")));
    }

    /** Drawer, device, the types ticked, restore confirmed; returns the restore screen. */
    private static Activity start(SyncType... types) throws Exception {
        Activity restore = RestoreSteps.open("Galaxy");
        RestoreSteps.restore(restore, types);
        return restore;
    }

    /** The service stops and the screen closes once CancelRestoreTask is done. */
    private static void cancelled(Activity restore, ServiceController<RestoreService> service) throws Exception {
        TestHost.idleUntil(() -> restore.isFinishing() && shadowOf(service.get()).isStoppedBySelf());
        assertFalse(Configuration.isRestoring());
        assertFalse(Configuration.isCanceledRestore());
        service.destroy();
        // and the system destroys the closed screen
        ReflectionHelpers.callInstanceMethod(restore, "performDestroy");
    }
}
