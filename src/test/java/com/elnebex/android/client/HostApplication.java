package com.elnebex.android.client;

import android.net.ConnectivityManager;

/**
 * The host's part: the device's state before the app starts, as on a phone. Robolectric creates
 * the Application before a test runs, so the storage is mounted and the Wi-Fi connected here, as a
 * phone has them at boot, before ElneBexApp's init looks at them (robolectric.properties names it).
 */
public class HostApplication extends ElneBexApp {

    @Override
    public void onCreate() {
        TestHost.device(this, ConnectivityManager.TYPE_WIFI);
        super.onCreate();
    }
}
