package com.elnebex.android.client;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the app as a device would, from the Application and the
 * launcher activity of the manifest, with the stub server running and the device's storage mounted
 * and on Wi-Fi; then saves a picture of the window in front to target/start.png and prints which
 * activity it is. -Dstart.login=user:password stores a login first, as an earlier session that
 * logged in and passed the first-run wizard would have.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.stub();
        String login = System.getProperty("start.login", "");
        if (login.contains(":")) {
            String[] parts = login.split(":", 2);
            TestHost.loggedIn(parts[0], parts[1]);
        }
        Activity front = TestHost.follow(TestHost.launch());
        for (int i = 0; i < 100; i++) {
            TestHost.idleUntil(() -> true);
            Thread.sleep(30);
        }
        front = TestHost.follow(front);
        File png = new File("target/start.png");
        TestHost.picture(front, png);
        System.out.println("In front: " + front.getClass().getName() + " (picture: " + png + ")");
    }
}
