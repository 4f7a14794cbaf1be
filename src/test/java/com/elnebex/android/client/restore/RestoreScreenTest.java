package com.elnebex.android.client.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elnebex.android.client.TestHost;
import com.elnebex.android.client.numberslogin.NumberLoginActivity;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The restore screen of a device: it counts that device's files, after a device it could not count
 * or a screen left before its counts came too, and follows a new intent to another device; it goes
 * to the login screen when it comes back and a login is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreScreenTest {

    @Test
    public void countsItsDevice() throws Exception {
        StubServer stub = TestHost.stub();
        TestHost.androidDevice("testuser", "test1234", "Galaxy");
        TestHost.androidDevice("testuser", "test1234", "Pixel");
        stub.putFile("testuser", "/Pixel/Media/Image/photo.png", RestoreSteps.PHOTO);
        TestHost.loggedIn("testuser", "test1234");

        // a device the server no longer has: no count comes, the loading still ends
        ActivityController<RestoreActivity> gone = screen("Gone").setup();
        TestHost.idleUntil(RestoreCounterHolder::allTasksLoaded);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                "ACTION_ALL_RESTORE_TASKS_LOADED_KEY".equals(i.getStringExtra("ACTION_RESTORE_TASK_LOADED_EVENT_TASKLIST_KEY"))));
        gone.pause().stop().destroy();

        // a screen left before all its counts came
        ActivityController<RestoreActivity> left = screen("Galaxy").create().start().postCreate(null).resume();
        while (RestoreCounterHolder.__loadedCountTasks.isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        left.pause().stop().destroy();

        // opened again, then a new intent names another device (the system pauses the screen for it)
        ActivityController<RestoreActivity> screen = screen("Galaxy").setup();
        TestHost.idleUntil(RestoreCounterHolder::allTasksLoaded);
        assertEquals("0 of 0", RestoreSteps.status(screen.get(), SyncType.IMAGE));
        screen.pause().newIntent(new Intent().putExtra("com.jotta.client.DEVICE_NAME", "Pixel")).resume();
        TestHost.idleUntil(() -> RestoreCounterHolder.allTasksLoaded()
                && "0 of 1".equals(RestoreSteps.status(screen.get(), SyncType.IMAGE)));
        assertEquals("Restore - Pixel", screen.get().getTitle().toString());
        RestoreSteps.restore(screen.get(), SyncType.IMAGE);
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(RestoreService.class.getName()));
        assertEquals("Pixel", service.getStringExtra("com.jotta.client.DEVICE_NAME"));
    }

    @Test
    public void comesBackToALogin() throws Exception {
        TestHost.stub();
        TestHost.androidDevice("testuser", "test1234", "Nexus");
        TestHost.loggedIn("testuser", "test1234");

        // resumed (after a dialog over it) and restarted (after the home screen) with auto-login off
        ActivityController<RestoreActivity> paused = screen("Nexus").setup().pause();
        ActivityController<RestoreActivity> stopped = screen("Nexus").setup().pause().stop();
        SettingManager.getInstance().setAutoLogin(false);
        paused.resume();
        stopped.restart().start().resume();
        assertTrue(paused.get().isFinishing() && stopped.get().isFinishing());
        assertEquals(NumberLoginActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
    }

    private static ActivityController<RestoreActivity> screen(String device) {
        return Robolectric.buildActivity(RestoreActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                RestoreActivity.class).putExtra("com.jotta.client.DEVICE_NAME", device));
    }
}
